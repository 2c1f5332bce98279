/*
 * Runs the CpqLogin applet against an in-process LoginServer, with no browser or javaws involved.
 * Start fetches login.jnlp and pulls out the applet parameters, code base and document base. It
 * then hands the applet one dynamic proxy that serves as both its AppletStub and AppletContext and
 * records every showStatus and showDocument call. Each test fills the text fields, fires the
 * buttons or Enter key as AWT events, and checks the prompt text and the recorded calls. The
 * server, with its session key and account map, lives for the whole class, so a password changed
 * by one test stays changed for later tests.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Plays the applet host's part: a Frame holding the applet, and the parameters, code base and
// document base of the stand-in server's page, as javaws hands them.
public class CpqLoginTest {
    static LoginServer server;
    /**
     * The host proxy reads codeBase and documentBase on every call, so reassigning codeBase after
     * Start, as NoServerIsRefused does, changes where the applet is sent.
     */
    URL        codeBase;
    URL        documentBase;
    Frame      frame;
    /**
     * JUnit makes a new instance per test, so these lists start empty in each test but grow across
     * several Start calls within one; hence shown.get(1) after a second Start.
     */
    List<String> status = new ArrayList<String>();
    List<String> shown = new ArrayList<String>();

    @BeforeClass
    public static void StartServer() throws Exception {
	// Port 0 lets the OS pick a free port, read back with server.server.getLocalPort(). Each
	// account is stored as the hex MD5 of its "name:password" text.
	server = new LoginServer( 0, new String[] { "admin:secret", "bob:old" } );
	// Daemon, so the endless accept loop doesn't keep the JVM alive after the tests end.
	server.setDaemon( true );
	server.start();
    }

    @After
    public void Close() {
	// LoginServer reads these properties while writing each JNLP, so clearing them keeps one
	// test's redirect settings out of the next test's page.
	System.clearProperty( "RedirectUrl" );
	System.clearProperty( "RedirectQueryString" );
	// Only the last frame is disposed here; tests that call Start twice dispose the earlier frame
	// themselves.
	frame.dispose();
    }

    CpqLogin Start( String query ) throws Exception {
	// Everything after '?' reaches the applet as the QueryString parameter; "?ChangePassword=yes"
	// gives "ChangePassword=yes".
	URL page = new URL( "http://127.0.0.1:" + server.server.getLocalPort() + "/login.jnlp" + query );
	InputStream in = page.openStream();
	// "\\A" matches only at the start of input, so next() returns the whole document as one token.
	String jnlp = new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next();
	in.close();

	final Map<String, String> params = new HashMap<String, String>();
	Matcher m = Pattern.compile( "<param name=\"(\\w+)\" value=\"([^\"]*)\"/>" ).matcher( jnlp );
	while (m.find())
	    params.put( m.group(1), m.group(2) );
	m = Pattern.compile( "codebase=\"([^\"]*)\"[\\s\\S]*documentbase=\"([^\"]*)\"" ).matcher( jnlp );
	assertTrue( m.find() );
	codeBase = new URL( m.group(1) );
	documentBase = new URL( codeBase, m.group(2) );

	InvocationHandler host = (proxy, method, args) -> {
	    switch (method.getName()) {
	    case "getParameter":	return params.get( args[0] );
	    case "getCodeBase":		return codeBase;
	    case "getDocumentBase":	return documentBase;
	    // Returning the proxy itself works because it also implements AppletContext, so status and
	    // document calls reach this same handler.
	    case "getAppletContext":	return proxy;
	    case "isActive":		return true;
	    case "showStatus":		status.add( (String) args[0] ); return null;
	    // Stored as "URL target", for example codeBase + "default.htm?Page=1 _self".
	    case "showDocument":	shown.add( args[0] + " " + args[1] ); return null;
	    }
	    return null;
	};
	CpqLogin applet = new CpqLogin();
	applet.setStub( (AppletStub) Proxy.newProxyInstance( getClass().getClassLoader(),
			new Class<?>[] { AppletStub.class, AppletContext.class }, host ) );
	frame = new Frame();
	// The null layout plus explicit bounds pins the applet to 400x300, the rectangle
	// PromptShowsInsideApplet checks against.
	frame.setLayout( null );
	frame.add( applet );
	applet.setBounds( 0, 0, 400, 300 );
	frame.setSize( 420, 340 );
	frame.setVisible( true );
	// No browser drives the life cycle, so init is called directly and start is never called.
	applet.init();
	return applet;
    }

    /**
     * Texts go to the fields in this order; fewer texts leave the later fields untouched.
     */
    void Fill( CpqLogin applet, String... texts ) {
	TextField fields[] = { applet.usernameField, applet.passwordField, applet.userAccountField,
			       applet.newPasswordField, applet.confirmPasswordField };
	for (int i = 0; i < texts.length; i++)
	    fields[i].setText( texts[i] );
    }

    void Press( Button button ) {
	// Component.dispatchEvent delivers on the calling thread, so the assertions after Press see
	// the listeners' effects.
	button.dispatchEvent( new ActionEvent( button, ActionEvent.ACTION_PERFORMED, button.getActionCommand() ) );
    }

    void AssertRefused( CpqLogin applet ) {
	assertEquals( 0, shown.size() );
	assertEquals( " Incorrect, try again...", applet.userPrompt.getText() );
	assertEquals( "", applet.usernameField.getText() );
    }

    @Test
    public void MD5StringIsUpperHexDigestXoredWithGivenBytes() throws Exception {
	CpqLogin applet = Start( "" );
	byte digest[] = MessageDigest.getInstance( "MD5" ).digest( "admin:secret".getBytes() );
	byte other[] = MessageDigest.getInstance( "MD5" ).digest( "bob:old".getBytes() );
	StringBuffer hex = new StringBuffer(), xor = new StringBuffer();
	for (int i = 0; i < 16; i++) {
	    // The & 0xFF keeps negative bytes to two digits: byte -1 gives "FF" rather than
	    // "FFFFFFFF".
	    hex.append( String.format( "%02X", digest[i] & 0xFF ) );
	    xor.append( String.format( "%02X", (digest[i] ^ other[i]) & 0xFF ) );
	}

	assertEquals( hex.toString(), applet.MD5String( "admin:secret" ) );
	assertTrue( MessageDigest.isEqual( digest, applet.lastHash ) );
	assertEquals( xor.toString(), applet.MD5String( "admin:secret", other ) );
    }

    @Test
    public void RightLoginGoesToRedirectPage() throws Exception {
	// This has to be set before Start, because the server writes it into the JNLP that Start
	// fetches.
	System.setProperty( "RedirectQueryString", "Page=1" );
	CpqLogin applet = Start( "" );
	Fill( applet, "admin", "secret" );
	Press( applet.okButton );
	assertEquals( "processing login!", status.get(0) );
	assertEquals( codeBase + "default.htm?Page=1 _self", shown.get(0) );

	// A redirect to the page itself goes to the code base instead.
	frame.dispose();
	// A redirect equal to the document base, "login.jnlp", is expected to fall back to the code
	// base plus the query string.
	System.setProperty( "RedirectUrl", "login.jnlp" );
	applet = Start( "" );
	Fill( applet, "admin", "secret" );
	Press( applet.okButton );
	assertEquals( codeBase + "?Page=1 _self", shown.get(1) );
    }

    @Test
    public void WrongPasswordIsRefused() throws Exception {
	CpqLogin applet = Start( "" );
	Fill( applet, "admin", "wrong" );
	Press( applet.okButton );
	AssertRefused( applet );
    }

    @Test
    public void NoServerIsRefused() throws Exception {
	CpqLogin applet = Start( "" );
	// Binding and then closing a socket yields a port where nothing listens. codeBase is
	// reassigned after Start, which set it from the JNLP.
	ServerSocket closed = new ServerSocket( 0 );
	codeBase = new URL( "http://127.0.0.1:" + closed.getLocalPort() + "/" );
	closed.close();
	Fill( applet, "admin", "secret" );
	Press( applet.okButton );
	AssertRefused( applet );
    }

    @Test
    public void EnterInPasswordFieldSubmits() throws Exception {
	CpqLogin applet = Start( "" );
	Fill( applet, "admin", "secret" );
	// The Enter key alone, with no button press, is expected to submit the login.
	applet.passwordField.dispatchEvent( new KeyEvent( applet.passwordField, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n' ) );
	assertEquals( codeBase + "default.htm _self", shown.get(0) );
    }

    @Test
    public void EraseEmptiesNameAndPassword() throws Exception {
	CpqLogin applet = Start( "" );
	Fill( applet, "admin", "secret" );
	Press( applet.eraseButton );
	assertEquals( "", applet.usernameField.getText() );
	assertEquals( "", applet.passwordField.getText() );
	// An empty status list shows that no login was started.
	assertEquals( 0, status.size() );
    }

    @Test
    public void ChangedPasswordLogsIn() throws Exception {
	CpqLogin applet = Start( "?ChangePassword=yes" );
	// In ChangePassword mode, admin authenticates with "secret" and sets bob's password to "new".
	// LoginServer stores the new hash under bob.
	Fill( applet, "admin", "secret", "bob", "new", "new" );
	Press( applet.okButton );
	assertEquals( codeBase + "default.htm _self", shown.get(0) );

	frame.dispose();
	applet = Start( "" );
	Fill( applet, "bob", "new" );
	Press( applet.okButton );
	// A count that rises to 2 means bob's new password worked. That it stays at 2 on the next
	// press means the old password is refused.
	assertEquals( 2, shown.size() );
	Fill( applet, "bob", "old" );
	Press( applet.okButton );
	assertEquals( 2, shown.size() );
	assertEquals( " Incorrect, try again...", applet.userPrompt.getText() );
    }

    @Test
    public void IncompleteOrUnmatchedFormIsNotSent() throws Exception {
	CpqLogin applet = Start( "?ChangePassword=yes" );
	// Empty new-password fields must be caught before anything is sent.
	Fill( applet, "admin", "secret", "bob", "", "" );
	Press( applet.okButton );
	assertEquals( "Please complete all fields!", applet.userPrompt.getText() );

	Fill( applet, "admin", "secret", "bob", "one", "two" );
	Press( applet.okButton );
	assertEquals( "Passwords do not match!", applet.userPrompt.getText() );
	// A mismatch clears both new-password fields. The empty status list below shows nothing went
	// to the server.
	assertEquals( "", applet.newPasswordField.getText() );
	assertEquals( "", applet.confirmPasswordField.getText() );
	assertEquals( 0, status.size() );
    }

    @Test
    public void PromptShowsInsideApplet() throws Exception {
	String queries[] = { "", "?ChangePassword=yes" };
	for (int i = 0; i < queries.length; i++) {
	    CpqLogin applet = Start( queries[i] );
	    // Checks the prompt before any refusal and again after one, in both modes, since the
	    // refusal text may change its size.
	    for (int refused = 0; refused < 2; refused++) {
		Rectangle prompt = applet.userPrompt.getBounds();
		assertTrue( queries[i] + " " + refused + " " + prompt, new Rectangle( 0, 0, 400, 300 ).contains( prompt ) );
		Fill( applet, "admin", "wrong", "bob", "x", "x" );
		Press( applet.okButton );
	    }
	    // Disposed before the next Start replaces frame, since Close only reaches the last one.
	    frame.dispose();
	}
    }
}
