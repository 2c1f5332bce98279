import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// The MD5 digest that CpqLogin hashes with; java.security.MessageDigest does the work.
public class MD5 {
    MessageDigest digest;

    public MD5() {
	try {
	    digest = MessageDigest.getInstance( "MD5" );
	}
	catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException( e );
	}
    }

    public void update( byte b[] ) {
	digest.update( b );
    }

    public byte[] digest() {
	return digest.digest();
    }
}
