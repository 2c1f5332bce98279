/*
 * Shows a login form in an applet and, on submit, proves the user's name and password to the host
 * the applet was loaded from, then opens a redirect page if the host answers with status 200. init
 * reads the page parameters and calls PasswordLogin, which builds the form, adding account and
 * new-password rows when QueryString is exactly ChangePassword=yes. The OK button, or Enter in the
 * last field, reaches ProcessLogin. ProcessLogin hashes "name:password" with MD5String, in change
 * mode chains a second hash and checksum through CreateHashCheckSum, and builds a cookie with
 * CreateSecurityCookie. LoginUser sends that cookie, and GetHttpStatus parses the reply. A failed
 * login empties the applet and rebuilds the whole form with an error prompt.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class CpqLogin extends Applet {
    Applet     javaApplet;
    String     systemName;
    String     redirectUrl;
    String     redirectQueryString;
    String     queryString;
    String     sessionKey;
    String     debugApplet;
    Frame      appletFrame;
    /**
     * 1 in change-password mode and 0 otherwise; it decides which rows PasswordLogin adds and
     * whether ProcessLogin chains the new-password hash.
     */
    int        changePassword;
    /**
     * Set to 1 by a failed login so that the next PasswordLogin rebuild shows the error prompt and
     * lays out the Erase row for it; PasswordLogin sets it back to 0 once used.
     */
    int        badUserPassword;
    /**
     * lastChecksum and lastHash are written as side effects of CreateHashCheckSum and MD5String;
     * ProcessLogin reads them right after those calls to chain the old-password result into the
     * new one.
     */
    int        lastChecksum;
    byte       lastHash[];
    TextField  usernameField;
    TextField  passwordField;
    TextField  userAccountField;
    TextField  newPasswordField;
    TextField  confirmPasswordField;
    ButtonListener handleButton;
    Button     okButton;
    Button     eraseButton;
    Socket     loginSocket;
    DataOutputStream loginOutput;
    DataInputStream loginInput;
    GridBagLayout layout;
    GridBagConstraints constraints;
    Insets     noInsets;
    Insets     fieldInsets;
    Color      backgroundColor;
    Font       plain12;
    Font       bold12;
    Font       plain14;
    Font       bold14;
    LoginText  userPrompt;

    /**
     * Label whose preferred size is exactly its text's width and its font's line height, so the
     * grid gives prompts no extra padding.
     */
    static class LoginText extends Label {
	FontMetrics    metrics;
	private CpqLogin owner;

	public LoginText( CpqLogin owner, String text ) {
	    super( text );
	    this.owner = owner;
	}

	public LoginText( CpqLogin owner, String text, Font font ) {
	    super( text );
	    this.owner = owner;
	    setFont (font);
	    metrics = getFontMetrics (font);
	}

	/**
	 * metrics is assigned only by the constructor that takes a font, and that is the constructor
	 * AddText uses.
	 */
	public Dimension getPreferredSize() {
	    return new Dimension (metrics.stringWidth(getText()), metrics.getHeight());
	}
    }

    /**
     * The id tells keyDown what Enter does: 1 is the name field, 2 or 3 the password field, 4 the
     * account field, 5 the new password and 6 the confirmation.
     */
    static class LoginField extends TextField {
	private CpqLogin owner;
	int  id;

	public LoginField( CpqLogin owner, int size, int id ) {
	    super( size );
	    this.owner = owner;
	    this.id = id;
	}

	public boolean keyDown( Event evt, int key ) {
	    if (key == Event.ENTER) {
		// Enter on id 2 (password in normal mode) or id 6 (last field in change mode) submits; id
		// 3 (password in change mode) moves on to the account field instead.
		if (id == 1)
		    owner.passwordField.requestFocus();
		if (id == 2 || id == 6)
		    owner.ProcessLogin("ok");
		if (id == 3)
		    owner.userAccountField.requestFocus();
		if (id == 4)
		    owner.newPasswordField.requestFocus();
		if (id == 5)
		    owner.confirmPasswordField.requestFocus();
	    }
	    // Returning false leaves every key event, Enter included, unconsumed, so the field's
	    // normal key handling still runs.
	    return false;
	}
    }

    /**
     * Both buttons share this listener.
     */
    class ButtonListener implements ActionListener {
	public void actionPerformed( ActionEvent evt ) {
	    // Erase empties name and password and refocuses the name; the following
	    // ProcessLogin("erase") call then only returns true.
	    if (evt.getActionCommand().equals("erase")) {
		usernameField.setText("");
		passwordField.setText("");
		usernameField.requestFocus();
	    }
	    if (evt.getActionCommand().equals("ok") || evt.getActionCommand().equals("erase"))
		ProcessLogin(evt.getActionCommand());
	}
    }

    public void init()
    {
	Component comp;

	javaApplet = this;
	systemName = getParameter( "SystemName" );
	redirectUrl = getParameter( "RedirectUrl" );
	redirectQueryString = getParameter( "RedirectQueryString" );
	queryString = getParameter( "QueryString" );
	sessionKey = getParameter( "SessionKey" );
	debugApplet = getParameter( "DebugAppletConsole" );

	// Only an empty parameter is replaced, so a page that passes no RedirectUrl gets the default
	// page relative to the code base.
	redirectUrl = redirectUrl.length() == 0 ? "default.htm" : redirectUrl;

	comp = javaApplet.getParent();

	// Walks up the container chain until it reaches the enclosing Frame.
	while (!(comp instanceof Frame))
	    comp = comp.getParent();
	appletFrame = (Frame) comp;

	PasswordLogin();
    }

    /**
     * Also called after removeAll when a login fails, so it must create and add every component
     * anew. Each row is a label with gridwidth 1, then a field with REMAINDER that ends the row.
     */
    public void PasswordLogin() {
	int passwordFocusId;

	if (debugApplet != null) {
	    System.out.println( "PasswordLogin: systemName " + systemName );
	    System.out.println( "               redirectUrl " + redirectUrl );
	    System.out.println( "               redirectQueryString " + redirectQueryString );
	    System.out.println( "               queryString " + queryString );
	    System.out.println( "               sessionKey " + sessionKey );
	}

	// Change mode needs an exact match of the whole QueryString parameter.
	if (queryString.equals("ChangePassword=yes")) {
	    changePassword = 1;
	    // The password field's id controls what Enter does there: 3 moves on to the account row,
	    // and 2 submits.
	    passwordFocusId = 3;
	}
	else {
	    changePassword = 0;
	    passwordFocusId = 2;
	}

	layout = new GridBagLayout();
	// One constraints object is mutated and reused for every component;
	// GridBagLayout.setConstraints stores a copy, so later changes don't alter components already
	// added.
	constraints = new GridBagConstraints();
	noInsets = new Insets( 0, 0, 0, 0 );
	fieldInsets = new Insets( 0, 0, 0, 8 );
	backgroundColor = Color.lightGray;
	plain12 = new Font( "Arial", Font.PLAIN, 12 );
	bold12 = new Font( "Arial", Font.BOLD, 12 );
	plain14 = new Font( "Arial", Font.PLAIN, 14 );
	bold14 = new Font( "Arial", Font.BOLD, 14 );
	setBackground( backgroundColor );
	setFont( plain12 );
	setLayout( layout );

	constraints.anchor = GridBagConstraints.CENTER;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = noInsets;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	if (changePassword != 0)
	    AddText( layout, constraints, bold14, " Account Administrator" );

	constraints.anchor = GridBagConstraints.EAST;
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridwidth = 1;
	constraints.insets = noInsets;
	constraints.weightx = 0;
	constraints.weighty = 0;
	AddText( layout, constraints, plain12, " Name: " );

	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = fieldInsets;
	constraints.weightx = 0;
	constraints.weighty = 1.0;
	usernameField = new LoginField( this, 16, 1 );
	layout.setConstraints(usernameField, constraints);
	add(usernameField);

	constraints.anchor = GridBagConstraints.EAST;
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridwidth = 1;
	constraints.insets = noInsets;
	constraints.weightx = 0;
	constraints.weighty = 0;
	AddText( layout, constraints, plain12, " Password: " );

	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = fieldInsets;
	constraints.weightx = 0;
	constraints.weighty = 1.0;
	passwordField = new LoginField( this, 16, passwordFocusId );
	passwordField.setEchoChar( '*' );
	layout.setConstraints(passwordField, constraints);
	add(passwordField);

	constraints.anchor = GridBagConstraints.CENTER;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = noInsets;
	constraints.weightx = 0;
	constraints.weighty = 0;
	if (changePassword != 0)
	    AddText( layout, constraints, bold14, " Change Account" );

	constraints.anchor = GridBagConstraints.EAST;
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridwidth = 1;
	constraints.insets = noInsets;
	constraints.weightx = 0;
	constraints.weighty = 0;
	if (changePassword != 0)
	    AddText( layout, constraints, plain12, " Name: " );

	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = fieldInsets;
	constraints.weightx = 0;
	constraints.weighty = 1.0;
	// The account, new-password and confirmation fields are always created so ProcessLogin can
	// read them, but they are added only in change mode; unadded fields stay empty and so compare
	// equal.
	userAccountField = new LoginField( this, 16, 4 );
	if (changePassword != 0) {
	    layout.setConstraints(userAccountField, constraints);
	    add(userAccountField);
	}

	constraints.anchor = GridBagConstraints.EAST;
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridwidth = 1;
	constraints.insets = noInsets;
	constraints.weightx = 0;
	constraints.weighty = 0;
	if (changePassword != 0)
	    AddText( layout, constraints, plain12, " New Password: " );

	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = fieldInsets;
	constraints.weightx = 0;
	constraints.weighty = 1.0;
	newPasswordField = new LoginField( this, 16, 5 );
	newPasswordField.setEchoChar( '*' );
	if (changePassword != 0) {
	    layout.setConstraints(newPasswordField, constraints);
	    add(newPasswordField);
	}

	constraints.anchor = GridBagConstraints.EAST;
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridwidth = 1;
	constraints.insets = noInsets;
	constraints.weightx = 0;
	constraints.weighty = 0;
	if (changePassword != 0)
	    AddText( layout, constraints, plain12, " Confirm Password: " );

	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = fieldInsets;
	constraints.weightx = 0;
	constraints.weighty = 1.0;
	confirmPasswordField = new LoginField( this, 16, 6 );
	confirmPasswordField.setEchoChar( '*' );
	if (changePassword != 0) {
	    layout.setConstraints(confirmPasswordField, constraints);
	    add(confirmPasswordField);
	}

	handleButton = new ButtonListener();
	constraints.anchor = GridBagConstraints.EAST;
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridwidth = 1;
	constraints.gridheight = 1;
	constraints.insets = noInsets;
	constraints.weightx = 0;
	constraints.weighty = 0;
	okButton = new Button("  OK  ");
	okButton.setActionCommand("ok");
	okButton.addActionListener(handleButton);
	layout.setConstraints(okButton, constraints);
	add(okButton);

	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.NONE;
	// With RELATIVE, Erase is next-to-last in its row, so the prompt label that follows shares the
	// row; with REMAINDER, Erase ends the row and the prompt starts a new one.
	if (badUserPassword != 0)
	    constraints.gridwidth = GridBagConstraints.RELATIVE;
	else
	    constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = noInsets;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	eraseButton = new Button(" Erase ");
	eraseButton.setActionCommand("erase");
	eraseButton.addActionListener(handleButton);
	layout.setConstraints(eraseButton, constraints);
	add(eraseButton);

	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	// A gridheight of 0 is GridBagConstraints.REMAINDER, so the prompt spans all remaining rows.
	constraints.gridheight = 0;
	constraints.insets = noInsets;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	if (badUserPassword != 0) {
	    userPrompt = AddText( layout, constraints, bold14, " Incorrect, try again..." );
	    // Reset so that any later rebuild shows the normal prompt unless another failure sets the
	    // flag again.
	    badUserPassword = 0;
	}
	else {
	    if (changePassword != 0)
		userPrompt = AddText( layout, constraints, bold14, " Complete change form." );
	    else
		userPrompt = AddText( layout, constraints, bold14, " Enter Name and Password." );
	}

	// Forces a new layout pass so the freshly added components get sizes and positions.
	invalidate();
	validate();
	usernameField.requestFocus();
    }

    /**
     * Adds a label sized to its text under the current constraints and returns it, so the caller
     * can keep the prompt label and change its text later.
     */
    LoginText AddText( GridBagLayout layout,
		   GridBagConstraints constraints,
		   Font font,
		   String text ) {
	LoginText label = new LoginText( this, text, font );

	layout.setConstraints(label, constraints);
	add(label);
	return label;
    }
			
    String MD5String( String password ) {
	return MD5String( password, null );
    }

    // Returns the upper-case hex MD5 of password, XORed with previousHash when given;
    // lastHash keeps the result bytes.
    String MD5String( String password, byte previousHash[] ) {
	int i;
	StringBuffer resultHex = new StringBuffer(),
	    digestHex = new StringBuffer(),
	    previousHex = new StringBuffer();
	MD5   md5 = new MD5();

	// getBytes uses the platform default charset, so names or passwords with non-ASCII characters
	// hash according to that charset.
	md5.update( password.getBytes() );
	byte hash[] = md5.digest();

	// lastHash refers to the same array that the loop below XORs in place, so after a call with
	// previousHash it holds the combined bytes, not the plain digest.
	lastHash = hash;
	for (i = 0; i < hash.length; i++) {
	    // A byte whose high nibble is zero gets a leading "0" so that every byte gives exactly two
	    // digits; for example, 0x0A becomes "0a", and "0A" after upper-casing.
	    if ((hash[i] & 0xF0) == 0)
		digestHex.append("0");
	    digestHex.append(Integer.toHexString(hash[i] & 0xFF));
	    // previousHash must have at least as many bytes as the new hash.
	    if (previousHash != null) {
		if ((previousHash[i] & 0xF0) == 0)
		    previousHex.append("0");
		previousHex.append(Integer.toHexString(previousHash[i] & 0xFF));
		// The XOR comes after digestHex has taken the plain byte, so digestHex logs the raw digest
		// and resultHex the combined value.
		hash[i] ^= previousHash[i];
	    }
	    if ((hash[i] & 0xF0) == 0)
		resultHex.append("0");
	    resultHex.append(Integer.toHexString(hash[i] & 0xFF));
	}

	if (debugApplet != null) {
	    if (previousHash != null) {
		System.out.println( "MD5String: LastHash     " + previousHex.toString().toUpperCase () );
		System.out.println( "           outputResult " + digestHex.toString().toUpperCase () );
	    }
	    System.out.println( "MD5String: asciiResult  " + resultHex.toString().toUpperCase () );
	}

	return resultHex.toString().toUpperCase();
    }

    /**
     * Returns seed plus the sum of each character's low byte times its 1-based position, as 8
     * upper-case hex digits; for example, seed 0 and "AB" give 65·1 + 66·2 = 197, which becomes
     * "000000C5". Int addition wraps on overflow.
     */
    String CreateHashCheckSum( int seed, String passwordHash ) {
	int accum = seed;
	int i;

	for (i = 0; i < passwordHash.length(); i++)
	    accum += (passwordHash.charAt(i) & 0xFF) * (i+1);

	// Kept so the caller can seed the next checksum with this sum.
	lastChecksum = accum;
	String sum = Integer.toHexString( accum );
	// Pads short values to 8 digits; a negative sum already gives 8 digits from toHexString.
	while (sum.length() < 8) {
	    StringBuffer sb = new StringBuffer( sum );
	    sb.insert(0, "0");
	    sum = sb.toString();
	}
	sum = sum.toUpperCase();

	return sum;
    }

    // The auth type replaces characters 32..35 of the session key.
    String CreateSecurityCookie( String sessionKey,
			         String username,
			         String passwd,
			         String authType,
			         String checkSum ) {
	String newSessionKey;
	String buffer;
	String hash;
	
	// The session key must have at least 36 characters or substring throws
	// StringIndexOutOfBoundsException. ProcessLogin passes only four-character auth types, so the
	// key keeps its length.
	newSessionKey = sessionKey.substring( 0, 32 );
	newSessionKey += authType + sessionKey.substring( 36 );

	buffer = newSessionKey + username + passwd;
	// This runs even for type "0004", where its result is discarded, and it still overwrites
	// lastHash.
	hash = MD5String(buffer);
	// In change mode the token is the XORed hash followed by its 8-digit checksum, not a digest of
	// key, name and hash.
	if (authType.equals("0004"))
	    hash = passwd + checkSum;

	if (debugApplet != null) {
	    System.out.println( "CreateSecurityCookie: newSessionKey " + newSessionKey );
	    if (!authType.equals("0004"))
	        System.out.println( "                      buffer " + buffer );
	    System.out.println( "                      token " + hash );
	}

	newSessionKey += hash;

	return newSessionKey;
    }

    /**
     * Reads reply lines up to the blank line that ends the headers and returns the status code, or
     * 0 if no status was found or reading failed.
     */
    int GetHttpStatus() {
	int httpStatusCode = 0;

	try {
	    String headerLine;
	    while (true) {
		headerLine = loginInput.readLine( );
	        if (debugApplet != null)
		    System.out.println( "GetHttpStatus: " + headerLine );
		// A null line means end of stream, and an empty line is the end of the header block.
		if (headerLine == null || headerLine.length() == 0)
		    break;
		else if (headerLine.charAt(0) == '\r' || headerLine.charAt(0) == '\n')
		    break;
		else {
		    StringTokenizer st = new StringTokenizer( headerLine );
		    String token = st.nextToken();
	            if (debugApplet != null)
		        System.out.println( "GetHttpStatus: token '" + token + "'" );
		    // A status line is recognised only when its first token is HTTP/1.0, for example
		    // "HTTP/1.0 200 OK", which yields 200; other lines are skipped.
		    if (token.equalsIgnoreCase("HTTP/1.0")) {
			token = st.nextToken();
	                if (debugApplet != null)
		            System.out.println( "GetHttpStatus: token '" + token + "'" );
			httpStatusCode = Integer.parseInt( token );
		        break;
		    }
		}
	    }
	}
	catch (IOException e) {
	    if (debugApplet != null)
		System.out.println( "GetHttpStatus: io exception" );
	}

	return httpStatusCode;
    }

    /**
     * Opens a raw socket to the code base host, sends one HTTP/1.0 GET that carries the cookie,
     * and returns the status from GetHttpStatus, or 0 if connecting or I/O fails.
     */
    public int LoginUser( URL codeBase,
		          String redirectUrl,
		          String username,
		          String sessionKey,
		          String securityCookie,
		          String wbemAccountName ) {
	int    httpStatusCode = 0;

	try {
	    String host = codeBase.getHost();
	    int port = codeBase.getPort();
	    // A code base URL without an explicit port uses its protocol default, for example 80 for
	    // http.
	    if (port == -1)
		port = codeBase.getDefaultPort();

    	    loginSocket = new Socket( host, port );
	    loginOutput = new DataOutputStream( loginSocket.getOutputStream() );
	    loginInput = new DataInputStream( loginSocket.getInputStream() );

	    // wbemAccountName is either empty or starts with CRLF, so in change mode it adds a second
	    // header line; the final blank line ends the request.
	    loginOutput.writeBytes( "GET /Proxy/LoginResponse HTTP/1.0\r\n" +
				    "Accept: */*\r\n" +
				    "Cookie: " + securityCookie + "\r\n" +
				    "Compaq-WBEM-UserName: " + username + wbemAccountName + "\r\n\r\n" );
	    httpStatusCode = GetHttpStatus();
	    if (debugApplet != null)
	        System.out.println( "LoginUser: status = " + httpStatusCode );
	    // Drains the rest of the reply until the server closes the stream, before the socket is
	    // closed.
	    while (loginInput.read() != -1)
		;
	} catch (UnknownHostException e) {
	    if (debugApplet != null)
	        System.out.println( "LoginUser: unknown host exception" );

	} catch (IOException e) {
	    if (debugApplet != null)
		System.out.println( "LoginUser: io exception" );
	} finally {
	    // The socket is closed on every path, including after exceptions.
	    try {
		if (loginSocket != null)
		    loginSocket.close();
	    } catch (IOException e) {
	    }
	}

	return httpStatusCode;
    }

    /**
     * Returns false only when an "ok" submission fails the field checks; every other path returns
     * true.
     */
    public boolean ProcessLogin( String command ) {
	boolean processed = false;
	URL   hostCodeBase = javaApplet.getCodeBase();
	URL   hostDocumentBase = javaApplet.getDocumentBase();
	// The configured redirect page resolved against the code base.
	String fullRedirectUrl = hostCodeBase.toString() + redirectUrl;
	String target = "_self";

	if (debugApplet != null) {
	    System.out.println( "ProcessLogin: Command " + command );
	    System.out.println( "              hostCodeBase " + hostCodeBase );
	    System.out.println( "              hostDocumentBase " + hostDocumentBase );
	    System.out.println( "              fullRedirectUrl: " + fullRedirectUrl );
	    System.out.println( "              username " + usernameField.getText() );
	    System.out.println( "              password " + "<hidden>" );
	    System.out.println( "              userAccount " + userAccountField.getText() );
	    System.out.println( "              newPassword " + "<hidden>" );
	    System.out.println( "              confirmPassword " + "<hidden>" );
	}

	if (command.equals("ok")) {
	    String authType = "0002";
	    String wbemAccountName = "";
	    // In normal mode the account and new-password fields are never added and stay empty, so
	    // the match test passes and only name and password are required.
	    if (usernameField.getText().length() == 0 ||
		passwordField.getText().length() == 0 ||
		(changePassword != 0 &&
		 (newPasswordField.getText().length() == 0 ||
		  confirmPasswordField.getText().length() == 0)) ||
		!newPasswordField.getText().equals(confirmPasswordField.getText())) {
		// The mismatch test is checked first, so its message wins even when other fields are also
		// empty.
		if (!newPasswordField.getText().equals(confirmPasswordField.getText())) {
		    newPasswordField.setText("");
		    confirmPasswordField.setText("");
		    userPrompt.setText( "Passwords do not match!" );
		    invalidate();
		    validate();
		    newPasswordField.requestFocus();
		}
		else {
		    userPrompt.setText( "Please complete all fields!" );
		    invalidate();
		    validate();
		    if (usernameField.getText().length() == 0)
			usernameField.requestFocus();
		    else
			passwordField.requestFocus();
		}
	    }
	    else {
	        String passwd = "";
		String checkSum = "";
		javaApplet.getAppletContext().showStatus("processing login!");
	        processed = true;
		// The first hash is always of "name:password" from the visible login fields.
		passwd = usernameField.getText() + ":" + passwordField.getText();
	        passwd = MD5String(passwd);
	        if (debugApplet != null)
		    System.out.println( "ProcessLogin: passwordHash " + passwd );
	        // Change mode: checksum the old hash with seed 0, hash "account:newpassword" XORed
	        // with the old digest bytes, then checksum that result seeded with the first sum.
	        if (changePassword != 0) {
		    // The returned string is overwritten below; only lastChecksum carries this sum
		    // forward.
		    checkSum = CreateHashCheckSum( 0, passwd );
		    passwd = userAccountField.getText() + ":" + newPasswordField.getText();
		    // At this point lastHash still holds the old-password digest from the call two lines
		    // up.
		    passwd = MD5String(passwd, lastHash);
		    checkSum = CreateHashCheckSum( lastChecksum, passwd );
		    if (debugApplet != null)
		        System.out.println( "ProcessLogin: passwordHash(XOR) " + passwd );
		    authType = "0004";
		    wbemAccountName = "\r\nCompaq-WBEM-AccountName: " + userAccountField.getText();
	        }
	        String securityCookie = CreateSecurityCookie( sessionKey,
	        				          usernameField.getText(),
	        				          passwd,
	        				          authType,
	        				          checkSum);
	        if (debugApplet != null)
		    System.out.println( "ProcessLogin: securityCookie " + securityCookie );
		int loginStatusCode = LoginUser( hostCodeBase,
	        			         redirectUrl,
	        			         usernameField.getText(),
	        			         sessionKey,
	        			         securityCookie,
	        			         wbemAccountName );
		// HTTP_OK is status 200; a 0 from a failed connection counts as a failed login.
		if (loginStatusCode == HttpURLConnection.HTTP_OK) {
		    if (fullRedirectUrl.regionMatches(0, hostDocumentBase.toString (), 0, fullRedirectUrl.length()))
			fullRedirectUrl = hostCodeBase.toString();
	            try {
	                if (redirectQueryString != null && !redirectQueryString.equals(""))
		            fullRedirectUrl += "?" + redirectQueryString;
		        if (debugApplet != null)
	                    System.out.println( "ProcessLogin: showDocument " + fullRedirectUrl);
	                // The "_self" target replaces the page that holds the applet.
	                javaApplet.getAppletContext().showDocument(new URL(fullRedirectUrl), target);
	            } catch (MalformedURLException e) {
		        if (debugApplet != null)
	 		    System.out.println( "ProcessLogin: bad url exception" );
		    }
		}
		else {
		    // Failure clears every component and rebuilds the form, which then shows "Incorrect,
		    // try again..." with empty fields.
		    badUserPassword = 1;
		    removeAll();
		    PasswordLogin();
	 	    processed = true;
		}
	    }
	}
	else
	    processed = true;

	return processed;
    }
}
