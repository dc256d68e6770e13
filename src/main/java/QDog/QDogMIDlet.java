/*
 * Sets up the application and sends its network requests. The constructor records the single
 * instance, loads the menu arrow image that MenuCanvas draws, and resets saved HighScoreStore
 * slots when the stored dog type or game type differs from the built-in defaults. It then shows
 * screen 8. The static helpers post a form-encoded body to a server page, first directly and then
 * through a gateway addressed by IP. Suite attributes can override either address. The constructor
 * must run before any helper, because setting() and exitApp() go through instance.
 */
package QDog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.HighScoreStore;

public class QDogMIDlet extends MIDlet	{
    
    private boolean firstRun = true;
    
    /**
     * Shared with MenuCanvas.paint; stays null if the image fails to load, since the exception is
     * swallowed.
     */
    public static Image arrowImage;
					  
	
	public QDogMIDlet(){
		// Assigned first so that setting(), exitApp() and the Display lookup below can reach this
		// MIDlet.
		instance=this;
		try{arrowImage = Image.createImage("/images/ui/menuarrow.png");}catch(Exception e){}
		if (firstRun){
			firstRun = false;
			// Reset the stored dog data when it was saved for another dog type
			if (HighScoreStore.getScore(25) != defaultDogType){
				HighScoreStore.recordScore(25, defaultDogType, "dogtype");
				// Slots 13 to 16 get starting values (20, 15, 15, 10) and slots 39 to 42 get 200,
				// 150, 150 and 100; every other dog slot listed here is zeroed.
				HighScoreStore.recordScore(13, 20, "str");
				HighScoreStore.recordScore(14, 15, "val");
				HighScoreStore.recordScore(15, 15, "dex");
				HighScoreStore.recordScore(16, 10, "itl");	
				HighScoreStore.recordScore(39, 200, "maxstr");	
				HighScoreStore.recordScore(40, 150, "maxval");	
				HighScoreStore.recordScore(41, 150, "maxdex");	
				HighScoreStore.recordScore(42, 100, "maxitl");	
				HighScoreStore.recordScore(36, 0, "");
				HighScoreStore.recordScore(37, 0, "dogsex");
				HighScoreStore.recordScore(38, 0, "dogid");
				HighScoreStore.recordScore(8, 0, "skill0");
				HighScoreStore.recordScore(9, 0, "skill1");
				HighScoreStore.recordScore(10, 0, "skill2");
				HighScoreStore.recordScore(11, 0, "skill3");
				HighScoreStore.recordScore(12, 0, "skill4");
				HighScoreStore.recordScore(26, 0, "exp0");
				HighScoreStore.recordScore(27, 0, "exp1");
				HighScoreStore.recordScore(28, 0, "exp2");
				HighScoreStore.recordScore(29, 0, "exp3");
				HighScoreStore.recordScore(30, 0, "exp4");
				HighScoreStore.recordScore(31, 0, "exp0add");
				HighScoreStore.recordScore(32, 0, "exp1add");
				HighScoreStore.recordScore(33, 0, "exp2add");
				HighScoreStore.recordScore(34, 0, "exp3add");
				HighScoreStore.recordScore(35, 0, "exp4add");
			}
			// Reset the stored game scores when they were saved for another game type
			if (HighScoreStore.getScore(43) != defaultGameType){
				HighScoreStore.recordScore(43, defaultGameType, "gametype");
				HighScoreStore.recordScore(0, 0, "game0");
				HighScoreStore.recordScore(1, 0, "game1");
				HighScoreStore.recordScore(2, 0, "game2");
				HighScoreStore.recordScore(3, 0, "game3");
				HighScoreStore.recordScore(4, 0, "game4");
				HighScoreStore.recordScore(5, 0, "game5");
				HighScoreStore.recordScore(6, 0, "game6");	
			}			
			// The first screen is shown only from this branch; startApp does nothing.
			Display.getDisplay(instance).setCurrent(GameScreen.getScreen(8));
		}
	}
	public final void startApp(){
    }
    public final void pauseApp(){
    }

    public final void destroyApp( boolean unconditional ){
    }

    /**
     * After this call instance is null, so setting() and any Display lookup through instance must
     * not run again.
     */
    public static void exitApp(){
		instance.notifyDestroyed();
		instance = null;
    }
	
	// Posts through the gateway proxy, naming the real host in X-Online-Host
	private static InputStream postToIp(String cmd) throws Exception{
		InputStream is = null;
		HttpConnection conn = null;
		DataOutputStream dos = null;
    	try	{
    		String hostName = "www.petgame.example";
    		String SERVERIP = "10.0.0.172";
    		String SERVERPORT = "80";
    		conn = (HttpConnection) Connector.open("http://" + setting("QDog-Gateway", SERVERIP+":"+SERVERPORT)
                    	 + "/" + "mobileserve/usermobile9.aspx",
							 Connector.READ_WRITE, true);
    		conn.setRequestMethod(HttpConnection.POST);
    		// The request goes to the gateway address, so this header carries the real server
    		// name.
    		conn.setRequestProperty("X-Online-Host", hostName);
    		conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
    		conn.setRequestProperty("Content-Language", "en-US");
    		
    		// Content-Length counts bytes in the platform's default encoding, not characters; an
    		// ASCII body of 10 characters gives "10".
    		byte[] request_body = cmd.getBytes();
    		conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
    		conn.setRequestProperty("Content-Length",
    							Integer.toString(request_body.length));

    		dos = conn.openDataOutputStream();
    		dos.write(request_body, 0, request_body.length);
    		// The output side is closed before the response is opened, which completes the POST
    		// body.
    		dos.close();
    		is = response(conn);
        					
    	} catch (Exception ex) { is = null; close(dos, conn); }
    	// Null means failure of any step, since every exception is caught above; postRequest
    	// relies on this to fall back.
    	return is;
	}
	/**
	 * Sends the same request as postToIp, but directly to the QDog-Server attribute or the
	 * built-in host name, without the timeout flag or the X-Online-Host header; returns null on
	 * any failure.
	 */
	private static InputStream postToDomain(String cmd) throws Exception{
    	InputStream is = null;
		HttpConnection conn = null;
		DataOutputStream dos = null;
    	try	{
    		conn = (HttpConnection) Connector.open("http://" + setting("QDog-Server", "www.petgame.example")
                    	 + "/" + "mobileserve/usermobile9.aspx",
							 Connector.READ_WRITE);
    		conn.setRequestMethod(HttpConnection.POST);
    		conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
    		conn.setRequestProperty("Content-Language", "en-US");
    		
    		byte[] request_body = cmd.getBytes();
    		conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
    		conn.setRequestProperty("Content-Length",
    							Integer.toString(request_body.length));

    		dos = conn.openDataOutputStream();
    		dos.write(request_body, 0, request_body.length);
    		dos.close();
    		is = response(conn);
        					
    	} catch (Exception ex) { is = null; close(dos, conn); }
    	return is;
	}
	
	// The response; closing it, as every caller does, closes its connection as well
	private static InputStream response(final HttpConnection conn) throws IOException{
		// The finally clause closes the connection even when closing the stream throws.
		return new DataInputStream(conn.openInputStream()){
			public void close() throws IOException{
				try{ super.close(); } finally { conn.close(); }
			}
		};
	}
	
	// Closes what a failed post opened
	private static void close(DataOutputStream dos, HttpConnection conn){
		// Each close has its own try, so a failure closing the stream still lets the connection
		// close.
		try{ if (dos != null) dos.close(); }catch(IOException e){}
		try{ if (conn != null) conn.close(); }catch(IOException e){}
	}
	
	// The suite's attribute of that name, or the code's own value where the attribute is absent
	private static String setting(String name, String value){
		// getAppProperty reads the suite's descriptor or manifest attributes; for example, if
		// QDog-Server is unset, the built-in host is used.
		String set = instance.getAppProperty(name);
		return set != null ? set : value;
	}
	
	// Tries the direct connection first and falls back to the proxy
	public static InputStream postRequest(String cmd) throws Exception{
		// Returns an open stream that the caller must close, or null when both the direct and
		// gateway attempts fail.
		InputStream is = null;
		is = postToDomain(cmd);
		if(is != null)
			return is;
		return postToIp(cmd);
	}
	
	public static QDogMIDlet instance;
	/**
	 * Changing either default makes the constructor wipe the matching stored slots on the next
	 * start.
	 */
	public static int defaultDogType = 3;
	public static int defaultGameType = 12;
}
