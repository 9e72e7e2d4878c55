/*
 * Picks a writable "morange" directory on a file system root with enough free space, then writes
 * one file at a time through it. directory, connection and outputStream are state shared across
 * calls, and close releases the last two.
 */
package j;

import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import unnamed.FileManager;

/**
 * FileManager on the file system. chooseDirectory chooses a directory, createFile creates a new file there and
 * opens its stream, writeBytes writes to that stream, and close closes it.
 */
public class FCMgrImpl implements FileManager
{
	/**
	 * Belongs to the file last created; close releases it together with outputStream.
	 */
	private FileConnection connection;
	private OutputStream outputStream;

	/**
	 * Set only by a successful chooseDirectory; createFile appends "/" to it.
	 */
	private String directory;

    private static boolean isEmpty(String str)
    {
		return str == null || "".equals(str);
    } 


    /**
     * Returns true when the directory already exists or mkdir succeeds; any exception yields
     * false.
     */
    private boolean ensureDirectory(String dirname)
    {
		try
		{
			FileConnection f = (FileConnection)Connector.open(dirname);
			
			if (f.exists())
            {
				f.close();
				return true;
            }
			
			f.mkdir();
			f.close();
            return true;
		}
        catch(Exception e)
        {
            return false;
        }
    }


	private String findWritableDirectory(String rootDir)
    {
        try
		{
			String appDir = rootDir + "morange";
			if (ensureDirectory(appDir)) return rootDir + "morange";

			FileConnection root = (FileConnection)Connector.open(rootDir, Connector.READ);
			Enumeration directories = root.list();

			String dir;
			while(directories.hasMoreElements())
			{
				dir = rootDir + ((String)directories.nextElement()) + "morange";
				
				if (ensureDirectory(dir))
                {
					root.close();
					return dir;
				}
			}
			
			root.close();
			return null;
		}
        catch(Exception e)
        {
            return null;
        }
    }


    public final String chooseDirectory(String dir, int neededMem)
    {
		try
		{
            boolean searchRoots = false;
			
			// check if already specified dir is available and meets memory needed
			if(isEmpty(dir))
			{
                searchRoots = true;
            }
			else
			{
				FileConnection f = (FileConnection)Connector.open(dir, Connector.READ);
                // The given dir is kept only if it exists and has more than neededMem bytes free;
                // with neededMem 1000 and exactly 1000 free, the roots are searched instead.
                if(!f.exists() || f.availableSize() <= neededMem)
                {
                    searchRoots = true;
                }
                f.close();
            }		


			if(searchRoots)  // not found
            {
                // find a file system root with enough free space
                dir = null;
                Enumeration roots = FileSystemRegistry.listRoots();
			
                while(roots.hasMoreElements())
                {					
			    	String root = (String)roots.nextElement();

			    	FileConnection fcRoot = (FileConnection)Connector.open("file:///" + root);
			    	long available = fcRoot.availableSize();
			    	fcRoot.close();

			    	// the root must have more than the needed space
			    	if(available > neededMem)
			    	{
			    		dir = findWritableDirectory("file:///" + root);
			    		if(!isEmpty(dir)) break;
			    	}
			    }

			    // A failed search returns null and leaves directory unchanged.
			    if(isEmpty(dir)) return null;
            }
		
			directory = dir;
			return directory;
        }
        catch(Exception fcex)
        {
			return null;
		}
    }


	public final String createFile(String name)
  {
  	try{
  		// chooseDirectory must have set directory first. A trailing "/" is added once and kept in the
  		// field.
  		if (!directory.endsWith("/")) directory += "/";
  		
  		connection = null;
  		
  		String prefix = name;
  		String suffix = "";

  		int extStart = -1;
  		// "photo.jpg" splits into "photo" and ".jpg". A name like ".profile" has its dot at index
  		// 0, so it is not split.
  		if ((extStart = name.lastIndexOf('.')) > 0)
  		{
  			suffix = name.substring(extStart, name.length());
  			prefix = name.substring(0, extStart);
  		}

  		for (int i = 0; i < 500; ++i)
  		{
  			// Tries "photo.jpg", then "photo(1).jpg" and so on up to "photo(499).jpg".
  			String fileName = prefix + (i > 0 ? ("(" + i + ")") : "") + suffix;
  			// Each candidate is opened read-only to test existence, then reopened for writing to
  			// create it.
  			connection = (FileConnection)Connector.open(directory + fileName, Connector.READ);
  			
  			if(!connection.exists())
  			{
  				connection.close();
  				connection = (FileConnection)Connector.open(directory + fileName, Connector.WRITE);
  				connection.create();
  				break;
  			}
  			else
  			{
  				connection.close();
  			}
  		}

  		if(connection != null) this.outputStream = connection.openOutputStream();

        // Returns the full path of the created file.
        return connection.getPath() + connection.getName();
    }
  	catch(Exception fexc){
  		connection = null;
  		outputStream = null;
  		return null;
  	}
  }


	public final boolean writeBytes(byte[] buf, int offset, int n)
	{
		// Returns false when no file is open, such as after close or a failed createFile.
		if(outputStream == null) return false;
		
		try
		{
			outputStream.write(buf, offset, n);
			return true;
		}
		catch(Exception fex)
		{
			return false;
		}
	}


	public final boolean close()
	{
		try
		{
			if(this.outputStream != null)
			{
				this.outputStream.close();
				// Nulled so that a later writeBytes returns false instead of writing to a closed
				// stream.
				outputStream = null;
			}

			if(connection != null)
			{
				connection.close();
				connection = null;
			}

			return true;
		}
		catch(Exception fex)
		{
			return false;
		}
	}
}
