// A stand-in for the management web server that serves the login applet and checks its login
// requests; the real server can't be had. It serves login.jnlp and target/login.jar, and answers
// /Proxy/LoginResponse as CpqLogin expects. Run from the project root:
//     java stubs/LoginServer.java PORT NAME:PASSWORD...
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LoginServer extends Thread {
    ServerSocket server;
    String     sessionKey;
    Map<String, String> accounts = new HashMap<String, String>();

    public static void main( String args[] ) throws Exception {
	LoginServer loginServer = new LoginServer( Integer.parseInt( args[0] ), Arrays.copyOfRange( args, 1, args.length ) );

	System.out.println( "LoginServer: http://127.0.0.1:" + loginServer.server.getLocalPort() + "/login.jnlp" );
	loginServer.run();
    }

    // Each account is NAME:PASSWORD, held as the upper-case hex MD5 of it, as CpqLogin hashes it.
    public LoginServer( int port, String accounts[] ) throws Exception {
	byte key[] = new byte[20];

	server = new ServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) );
	new SecureRandom().nextBytes( key );
	sessionKey = Hex( key );
	for (int i = 0; i < accounts.length; i++)
	    this.accounts.put( accounts[i].substring( 0, accounts[i].indexOf(':') ), MD5String( accounts[i] ) );
    }

    static String Hex( byte b[] ) {
	StringBuffer sb = new StringBuffer();

	for (int i = 0; i < b.length; i++)
	    sb.append( String.format( "%02X", b[i] & 0xFF ) );
	return sb.toString();
    }

    static String MD5String( String text ) throws Exception {
	return Hex( MessageDigest.getInstance( "MD5" ).digest( text.getBytes() ) );
    }

    // The check sum of CpqLogin.CreateHashCheckSum, as a number.
    static int CheckSum( int accum, String hash ) {
	for (int i = 0; i < hash.length(); i++)
	    accum += (hash.charAt(i) & 0xFF) * (i+1);
	return accum;
    }

    public void run() {
	while (true) {
	    try (Socket client = server.accept()) {
		Answer( client );
	    }
	    catch (Exception e) {
		System.out.println( "LoginServer: " + e );
	    }
	}
    }

    void Answer( Socket client ) throws Exception {
	BufferedReader in = new BufferedReader( new InputStreamReader( client.getInputStream(), "ISO-8859-1" ) );
	Map<String, String> headers = new HashMap<String, String>();
	String line = in.readLine();

	if (line == null)
	    return;
	String request[] = line.split( " " );
	while ((line = in.readLine()) != null && line.length() > 0)
	    headers.put( line.substring( 0, line.indexOf(':') ).toLowerCase(), line.substring( line.indexOf(':') + 1 ).trim() );

	String path = request[1];
	String query = "";
	if (path.indexOf('?') >= 0) {
	    query = path.substring( path.indexOf('?') + 1 );
	    path = path.substring( 0, path.indexOf('?') );
	}

	String status = "200 OK";
	String type = "text/plain";
	byte body[] = new byte[0];
	if (path.equals("/login.jnlp")) {
	    type = "application/x-java-jnlp-file";
	    body = Jnlp( query ).getBytes( "UTF-8" );
	}
	else if (path.equals("/login.jar")) {
	    type = "application/java-archive";
	    body = Files.readAllBytes( Paths.get( "target", "login.jar" ) );
	}
	else if (path.equals("/Proxy/LoginResponse")) {
	    if (!LoginResponse( headers.get("cookie"), headers.get("compaq-wbem-username"), headers.get("compaq-wbem-accountname") ))
		status = "401 Unauthorized";
	}
	else
	    status = "404 Not Found";

	System.out.println( "LoginServer: " + request[0] + " " + request[1] + " " + status );
	OutputStream out = client.getOutputStream();
	out.write( ("HTTP/1.0 " + status + "\r\n" +
		    "Content-Type: " + type + "\r\n" +
		    "Content-Length: " + body.length + "\r\n\r\n").getBytes( "ISO-8859-1" ) );
	if (!request[0].equals("HEAD"))
	    out.write( body );
	out.flush();
    }

    String Param( String name, String value ) {
	value = value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" );
	return "    <param name=\"" + name + "\" value=\"" + value + "\"/>\n";
    }

    String Jnlp( String query ) {
	String debug = System.getProperty( "DebugAppletConsole" );

	return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	    "<jnlp spec=\"1.0+\" codebase=\"http://127.0.0.1:" + server.getLocalPort() + "/\">\n" +
	    "  <information><title>Login</title><vendor>LoginServer stand-in</vendor></information>\n" +
	    "  <resources><j2se version=\"1.8+\"/><jar href=\"login.jar\" main=\"true\"/></resources>\n" +
	    "  <applet-desc name=\"Login\" main-class=\"CpqLogin\" documentbase=\"login.jnlp\" width=\"400\" height=\"320\">\n" +
	    Param( "SessionKey", sessionKey ) +
	    Param( "QueryString", query ) +
	    Param( "SystemName", System.getProperty( "SystemName", "localhost" ) ) +
	    Param( "RedirectUrl", System.getProperty( "RedirectUrl", "" ) ) +
	    Param( "RedirectQueryString", System.getProperty( "RedirectQueryString", "" ) ) +
	    (debug != null ? Param( "DebugAppletConsole", debug ) : "") +
	    "  </applet-desc>\n" +
	    "</jnlp>\n";
    }

    // The cookie is the session key with characters 32..35 replaced by the auth type, then the token.
    boolean LoginResponse( String cookie, String username, String accountName ) throws Exception {
	String storedHash = accounts.get( username );

	if (cookie == null || storedHash == null || cookie.length() < sessionKey.length())
	    return false;
	String authType = cookie.substring( 32, 36 );
	String newSessionKey = sessionKey.substring( 0, 32 ) + authType + sessionKey.substring( 36 );
	if (!cookie.startsWith( newSessionKey ))
	    return false;
	String token = cookie.substring( newSessionKey.length() );

	if (authType.equals("0002"))
	    return token.equals( MD5String( newSessionKey + username + storedHash ) );
	if (!authType.equals("0004") || accountName == null || !token.matches( "[0-9A-Fa-f]{40}" ))
	    return false;

	// The new hash comes XORed with the administrator's, then the check sum chained over both.
	String xorHash = token.substring( 0, 32 );
	if ((int) Long.parseLong( token.substring( 32 ), 16 ) != CheckSum( CheckSum( 0, storedHash ), xorHash ))
	    return false;
	byte newHash[] = new byte[16];
	for (int i = 0; i < 16; i++)
	    newHash[i] = (byte) (Integer.parseInt( xorHash.substring( 2*i, 2*i+2 ), 16 ) ^
				 Integer.parseInt( storedHash.substring( 2*i, 2*i+2 ), 16 ));
	accounts.put( accountName, Hex( newHash ) );
	return true;
    }
}
