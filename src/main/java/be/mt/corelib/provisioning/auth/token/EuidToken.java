package be.mt.corelib.provisioning.auth.token;

/**
 * Type of {@link AuthToken} representing the URI prefix for the HTTPS provider.
 */
public class EuidToken extends AuthToken {

    private final String mEuid;

    /**
     * Holds only the prefix string; no check is made on its form.
     */
    public EuidToken(String euid) {
        mEuid = euid;
    }

    public String getEuid() {
        return mEuid;
    }

}
