/*
 * Holds one email account as a list item whose values live in SelectableItem's string and byte
 * slots, and serializes it in a tagged format. A record is string slot 0 written by
 * Util.writeShortBytes, then a one-byte field count, then each field as a tag byte plus its value.
 * Tag 1 is byte slot 0, tags 2 to 4 are string slots 1 to 3, and tag 5 is byte slot 1.
 * getHeaderBytes writes all five tags, and setHeaderBytes reads them back through fromBytes.
 * String slot 0 drives display, sorting, matching and search.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class EmailAccount extends SelectableItem implements DataBuffer
{
    public static final String[] serverTypeLabels = 
    {
        LocalizedStrings.getString("SERVER_TYPE"),
        LocalizedStrings.getString("POP3"),
        LocalizedStrings.getString("IMAP"),
        LocalizedStrings.getString("SPOP3"),
        LocalizedStrings.getString("SIMAP"),
     };     
    
     /**
      * Indexed by byte slot 1 in getStatusName.
      */
     public static final String[] statusLabels = 
     {
        LocalizedStrings.getString("STATUS_OK"),
        LocalizedStrings.getString("EMAIL_SERVER_NOT_REACHABLE"),
        LocalizedStrings.getString("LOGIN_NOT_OK"),
        LocalizedStrings.getString("WAITING_FOR_VERIFICATION"),
     LocalizedStrings.getString("CANNOT_DETECT_EMAIL_SETTINGS"),
    };    
    
    /**
     * Four string slots and two byte slots, matching the indexes 0 to 3 and 0 to 1 used below.
     */
    public final byte stringCount() 
    {
        return 4;
    }

    public final byte byteCount() 
    {
        return 2;
    }   
    public int id = -1;
    private int dataId = -1;
    
    public EmailAccount(int position)
    {        
        this.id = position;
    }    

    public EmailAccount(InputStream bis)
    {
        fromBytes(bis);
    }

    /**
     * Reads one tag byte and its value. A tag outside 1 to 5, including the -1 that read returns
     * at end of stream, reads nothing more.
     */
    private void readField(InputStream bis) throws Exception
    {
        byte fieldId = (byte)bis.read();
        switch(fieldId)
        {
            case 0x01: 
            {
                setByte((byte)0, (byte)bis.read());
                break;
            }
            case 0x02: 
            {
                setString((byte)1, StringUtil.decodeUtf8(Util.readShortBytes(bis)));
                break;
            }
            case 0x03: 
            {
                setString((byte)2, StringUtil.decodeUtf8(Util.readShortBytes(bis)));
                break;
            }
            case 0x04: 
            {
                setString((byte)3, StringUtil.decodeUtf8(Util.readShortBytes(bis)));
                break;
            }
            case 0x05: 
            {
                setByte((byte)1, (byte)bis.read());
                break;
            }
                        
        }        
    }
    
    /**
     * The tag byte is written even when no case matches, leaving a field with no value.
     */
    private void writeField(OutputStream bos, byte field) throws Exception
    {
        bos.write(field);
        switch(field)
        {
            case 0x01: 
            {
                bos.write(getByte((byte)0));
                break;
            }
            case 0x02: 
            {
                Util.writeShortBytes(bos, StringUtil.toUtf8Bytes(getString((byte)1)));
                break;
            }
            case 0x03: 
            {
                Util.writeShortBytes(bos, StringUtil.toUtf8Bytes(getString((byte)2)));
                break;
            }
            case 0x04: 
            {
                Util.writeShortBytes(bos, StringUtil.toUtf8Bytes(getString((byte)3)));
                break;
            }
            case 0x05: 
            {
                bos.write(getByte((byte)1));
                break;
            }
        }
    }
    
    /**
     * The count is read as a byte, so at end of stream -1 gives a negative count and no fields are
     * read. An exception is logged, and the slots set before it stay set.
     */
    public final void fromBytes(InputStream bis)
    {
        try
        {
            setString((byte)0, StringUtil.decodeUtf8(Util.readShortBytes(bis)));       
            byte fieldCount = (byte)bis.read();
            for(byte b = 0; b < fieldCount; b++)
            {
                readField(bis);
            }
        }
        catch(Exception ex)
        {
            MORANGE.instance.logScreen.log("EmailAccount.fromBytes: " + ex);
        }
    }

    /**
     * A null writtenFields writes a count of 0, so only slot 0 is saved. The count is one byte, so
     * fromBytes reads back up to 127 tags.
     */
    public final void toBytes(OutputStream bos, byte[] writtenFields)
    {
        try
        {
            Util.writeShortBytes(bos, StringUtil.toUtf8Bytes(getString((byte)0)));       
            
            if(writtenFields == null)
            {
                bos.write(0);
            }
            else
            {
                bos.write(writtenFields.length);
                for(int i = 0; i < writtenFields.length; i++)
                {
                    writeField(bos, writtenFields[i]);
                }
            }
        }
        catch(Exception ex)
        {
            MORANGE.instance.logScreen.log("EmailAccount.toBytes: " + ex);
        }
    }

    public final String getStatusName() 
    {
        return Util.getStringAt(statusLabels, getByte((byte)1));
    }

    public final void setHeaderId(int pos)
    {
        id = pos;
    }
    public final int getHeaderId()
    {
        return id;
    }
    public final void setDataId(int dataId)
    {
        this.dataId = dataId;
    }
    /**
     * Falls back to the header id until a data id is set. With id 7 and dataId -1 it returns 7;
     * after setDataId(3) it returns 3.
     */
    public final int getDataId()
    {
        return dataId == -1 ? id : dataId;
    }
    public static final byte[] headerFields = new byte[]
    {
        1, 
        2,
        3,
        4,
        5,
    };
    /**
     * A null buffer leaves the account unchanged.
     */
    public final void setHeaderBytes(byte[] buffer) 
    {
        if(buffer == null)
        {
            return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        try
        {            
            fromBytes(bis);
        }
        catch(Exception ex)
        {
            MORANGE.instance.logScreen.log("EmailAccount.setHeaderBytes: " + ex);
        }
    }    
    public final byte[] getHeaderBytes()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            toBytes(bos, headerFields);
            dos.flush();
            dos.close();
        }
        catch(Exception ex)
        {
            MORANGE.instance.logScreen.log("EmailAccount.getHeaderBytes: " + ex);
        }
        return bos.toByteArray();
    }    
    /**
     * There is no separate data record: setting does nothing, and getting returns the shared
     * DataBuffer.scratch.
     */
    public final void setDataBytes(byte[] value) 
    {
    }
    public final byte[] getDataBytes()
    {
        return DataBuffer.scratch;
    }
    
    public final int getPriority() 
    {
        return 0;
    }

    public final Image getIcon() 
    {
        return Resources.blankImage;
    }

    public final int getBadgeCount(int columnIndex) 
    {
        return 0;
    }

    /**
     * Column 1 shows slot 0, column 2 the status label, and every other column is empty.
     */
    public final String getText(int columnIndex) 
    {
        if(columnIndex == 1) 
        {
            return getString((byte)0);
        }
        else if(columnIndex == 2) 
        {
            return getStatusName();
        }
        else if(columnIndex == 3) 
        {
            return "";
        }
        else
        {
            return "";
        }
    }

    /**
     * Orders accounts by slot 0 text, ignoring case; getPriority plays no part.
     */
    public final int compareByPriority(SelectableItem other)
    {
        EmailAccount b = (EmailAccount)other;
        return StringUtil.compareIgnoreCase(getString((byte)0), b.getString((byte)0));
    }

    /**
     * Only action type 2 with another EmailAccount can return true, when StringUtil.equalsNonEmpty
     * accepts both slot 0 texts.
     */
    public final boolean handleAction(SelectableItem newItem, int actionType) 
    {
        if(!(newItem instanceof EmailAccount)) 
        {
            return false;
        }
        EmailAccount newAccount = (EmailAccount)newItem;
        switch(actionType)
        {
            case 2:
            {
                return StringUtil.equalsNonEmpty(newAccount.getString((byte)0), this.getString((byte)0));
            }
            default:
            
                return false;
            
        } 
    }

    /**
     * An empty query matches every account. Otherwise slot 0 is lowercased and searched for
     * textValue as given.
     */
    public final boolean visit(SearchQuery query) 
    {
        if(SearchQuery.isEmpty(query)) 
        {
            return true;
        }
        String textValue = query.textValue;
        String text = getText(1);
        if(text.toLowerCase().indexOf(textValue) >= 0) 
        {
            return true;
        }
        return false;
    }
}
