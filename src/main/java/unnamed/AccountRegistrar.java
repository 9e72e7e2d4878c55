/*
 * Registers an account with the server over HTTP, or asks it for a generated one, in three
 * exchanges. run first GETs the registration URL from port 8080 of the SERVER app property. It
 * then POSTs a dummy body to that URL and keeps the "sc" response header. Last, it POSTs the
 * URL-encoded form with that value in a "c" request header. The reply gives a result code and the
 * final username and password, which are saved to ConfigStore on success. Dialogs appear only when
 * MORANGE.isOfflineUser(email) is false.
 */
package unnamed;

import Main.MORANGE;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class AccountRegistrar implements Runnable
{
    public MORANGE app;
    public String email;
    public String password;
    public String altEmail;// Alternative email

	/**
	 * Both email values are lowercased here, so a null username or alternativeEmail throws
	 * NullPointerException at construction.
	 */
	public AccountRegistrar(MORANGE mainMidlet, String username, String password, String alternativeEmail) 
	{
		this.app = mainMidlet;
		this.email = username.toLowerCase();
		this.password = password;
		this.altEmail = alternativeEmail.toLowerCase();
	}

    /**
     * Clears the progress display and shows an information dialog. When isImportant is true, the
     * calling thread then polls every 100 ms until app.mainMenu.current is null, so run waits
     * there before its next step.
     */
    private void showMessage(String message, boolean isImportant) 
    {
        MainMenu controller = app.mainMenu;
        controller.clearProgress();
        controller.showDialog(LocalizedStrings.getString("INFORMATION"), message, 1);
        if(isImportant) 
        {
            while(app.mainMenu.current != null)
            {
                try 
                {
                    Thread.sleep(100);//100ms
                }
                catch(Exception e) 
                {
                }
            }
        }
    }	

    /**
     * "Connection: Close" goes with the close of the connection in httpRequest's finally block.
     */
    private void setCommonHeaders(HttpConnection connection) throws IOException
    {
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Connection", "Close");   
    }        

    /**
     * Sends one request and returns the whole body. requestHeaders are set after the common ones,
     * so a key of the same name replaces a common header. Content-Length is always set, and is 0
     * when requestData is null. The body is written before any response header is read.
     * responseHeaders, when given, is filled by index until getHeaderField returns null.
     */
    private byte[] httpRequest(String pageUrl, String requestMethod, Hashtable requestHeaders, byte[] requestData, Hashtable responseHeaders) throws IOException 
	{
        HttpConnection connection = (HttpConnection)Connector.open(pageUrl);
        OutputStream os = null;
        DataInputStream is = null;
        // The streams and the connection are closed however the request ends.
        try
        {
            connection.setRequestMethod(requestMethod);
            setCommonHeaders(connection);
            if(requestHeaders != null)
            {
                for(Enumeration keys = requestHeaders.keys(); keys.hasMoreElements(); ) 
                {
                    String key = (String)keys.nextElement();
                    connection.setRequestProperty(key, (String)requestHeaders.get(key));
                }
            }
            connection.setRequestProperty("Content-Length", String.valueOf(requestData == null ? 0 : requestData.length));
            if(requestData != null)
            {
                os = connection.openOutputStream();
                os.write(requestData);
            }        
            
            if(responseHeaders != null) 
            {
                String value;
                for(int i = 0; (value = connection.getHeaderField(i)) != null; i++)
                {
                    responseHeaders.put(connection.getHeaderFieldKey(i), value);
                }
            }
            
            // The buffer size comes from the response's Content-Length. Without that header,
            // Integer.parseInt gets null and throws NumberFormatException. readFully throws
            // EOFException if the stream ends early.
            byte bytes[] = new byte[Integer.parseInt(connection.getHeaderField("Content-Length"))];        
            is = connection.openDataInputStream();
            is.readFully(bytes);
            return bytes;
        }
        finally
        {
            if(os != null)
            {
                os.close();
            }
            if(is != null)
            {
                is.close();
            }
            connection.close();
        }
    }	

    // Form values go URL-encoded: letters and digits as they are, every other UTF-8 byte as %XX.
    private static String urlEncode(String value)
    {
        byte[] bytes = StringUtil.toUtf8Bytes(value);
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < bytes.length; i++)
        {
            if(StringUtil.isAlphanumeric((char)bytes[i]))
            {
                sb.append((char)bytes[i]);
            }
            else
            {
                // The & 0x0F keeps one nibble even when >> 4 sign-extends a negative byte. A space
                // (0x20) picks indexes 2 and 0 of LoginEncoder.HEX, and 0xC3 picks 12 and 3.
                sb.append('%').append(LoginEncoder.HEX.charAt(bytes[i] >> 4 & 0x0F)).append(LoginEncoder.HEX.charAt(bytes[i] & 0x0F));
            }
        }
        return sb.toString();
    }
        
	/**
	 * Polls every 500 ms until the main menu is on screen, so run may start before the menu
	 * appears.
	 */
	public final void run() 
    {
        while(!app.mainMenu.isShown()) 
        {
            try 
            {
                Thread.sleep(500);
            }
            catch(Exception e) 
            {
                // Do nothing
            }
        }
        BaseScreen.disableBackground();
        BaseScreen.canvas.currentScreen.repaint();
        if(!MORANGE.isOfflineUser(email))
        {
            app.mainMenu.showProgress(LocalizedStrings.getString("REGISTERING"));
        }
        // Set action based on the login mode
        String action = (MORANGE.isOfflineUser(email) ? "gen" : "reg");
        try 
        {
            String serverUrl = "http://" + app.getAppProperty("SERVER") + ":8080/r";
            // The GET's UTF-8 body becomes the URL for every later request in this method.
            serverUrl = StringUtil.decodeUtf8(httpRequest(serverUrl, "GET", null, null, null));
            Hashtable responseHeaders = new Hashtable();
            // This reply's body is discarded; only its headers are used. A missing or empty "sc"
            // header aborts through the catch block below.
            httpRequest(serverUrl, "POST", null, "rand=test".getBytes(), responseHeaders);
            String cookie;
            if(StringUtil.isEmpty(cookie = (String)responseHeaders.get("sc"))) 
            {
                throw new Exception("Registration error");
            }
            // The form is built as a=action&l=language, followed by either the encoded e, p and ae
            // fields or the fixed d and p values. The last field gets no trailing &.
            StringBuffer sb = new StringBuffer();
            sb.append("a=").append(action).append("&");
            sb.append("l=").append(StringUtil.language).append("&");
            if(!MORANGE.isOfflineUser(this.email)) 
            {
                sb.append("e=").append(urlEncode(this.email)).append("&");
                sb.append("p=").append(urlEncode(this.password)).append("&");
                sb.append("ae=").append(urlEncode(this.altEmail));
            } 
            else 
            {
                sb.append("d=").append("@unreg.example").append("&");
                sb.append("p=").append("!");
            }
            
            Hashtable head = new Hashtable();
            head.put("c", cookie);                
            byte[] data = StringUtil.toUtf8Bytes(sb.toString());
            byte[] response = httpRequest(serverUrl, "POST", head, data, null);
            // Lines are split on CR/LF, and lines other than r=, e= and p= are ignored. A later
            // duplicate overwrites an earlier one. e= and p= replace the fields, so the saved
            // login and a reopened form use the server's values.
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(StringUtil.decodeUtf8(response), "\r\n");
            // The value stays -1 if no r= line arrives, which selects the default failure branch.
            // A non-numeric r= value throws and is reported as a connection failure.
            int resultCode = -1;
            String line;
            while(tokenizer.hasMoreElements())
            {
                line = tokenizer.nextToken();
                if(line.startsWith("r=")) 
                {
                    resultCode = Integer.parseInt(line.substring(2));
                }
                else if(line.startsWith("e=")) 
                {
                    this.email = line.substring(2);
                }                    
                else if(line.startsWith("p=")) 
                {
                    this.password = line.substring(2);
                }
            }
            
            switch (resultCode) 
            {
                // On success the credentials become the app's login, and the password is stored
                // under "PASSWORD_" plus the username. An offline user is saved as
                // UNREGISTERED_USERNAME. Any other user is saved as DEFAULT_USER and LAST_USER
                // after a non-blocking message.
                case 0:
                {
                    MORANGE.instance.username = this.email;
                    MORANGE.instance.password = this.password;
                    if(MORANGE.isOfflineUser(this.email))
                    {
                        ConfigStore.saveValue("UNREGISTERED_USERNAME", this.email);
                    }
                    else
                    {
                        showMessage(LocalizedStrings.getString("REGISTRATION_SUCCEEDED"), false);
                        ConfigStore.saveValue("DEFAULT_USER", this.email);
                        ConfigStore.saveValue("LAST_USER", this.email);
                    }
                    ConfigStore.saveValue("PASSWORD_" + this.email, this.password);
                    MORANGE.instance.loginSaved();
                    break;
                }
                case 1: // Username exists.
                {
                    if(!MORANGE.isOfflineUser(this.email))
                    {
                        showMessage(LocalizedStrings.getString("USERNAME_EXISTS"), true);
                        this.app.showRegistrationForm(this.email, this.password, this.altEmail);
                    }
                    break;
                }
                default:
                {
                    if(!MORANGE.isOfflineUser(this.email)) 
                    {
                        showMessage(LocalizedStrings.getString("REGISTRATION_FAILED") + " " + LocalizedStrings.getString("TRY_AGAIN_LATER"), true);
                        app.mainMenu.showWelcome();
                    }
                    break;
                }
            }
            // Re-enabled on every outcome, here or in the catch block, undoing the
            // disableBackground at the start of run.
            BaseScreen.enableBackground();
        }
        catch(Exception e) 
        {
            BaseScreen.enableBackground();
            // Any exception is logged. A non-offline user then gets a blocking connection-failure
            // dialog and returns to the welcome screen.
            app.logScreen.logException(e);
            if(!MORANGE.isOfflineUser(email))
            {
                showMessage(LocalizedStrings.getString("UANBLE_TO_CONNECT_TO_SERVER"), true);
                app.mainMenu.showWelcome();
            }
        }
    }    
}
