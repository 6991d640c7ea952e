package be.mt.corelib.provisioning.auth.token;

/**
 * Type of {@link AuthToken} representing a SOFT or HARD black-tag credentials pair to the XMPP provider
 * and a SOAP credential to the Keyhole provider.
 */
public class KeyholeToken extends AuthToken {

    private final String mUsername;
    private final String mXmppPassword;
    private final String mPassword;
    private final String mResource;

    /**
     * Two separate secrets are held: the XMPP password and the SOAP password are not
     * interchangeable.
     */
    public KeyholeToken(String username, String xmppPassword, String password, String resource) {
        mUsername = username;
        mXmppPassword = xmppPassword;
        mPassword = password;
        mResource = resource;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getResource() {
        return mResource;
    }

    public String getXmppPassword() {
        return mXmppPassword;
    }

}
