package be.mt.corelib.provisioning.auth.token;

import be.mt.corelib.util.CryptoUtil;

/**
 * Type of {@link AuthToken} representing a SOFT or HARD black-tag credentials pair to the HTTPS Osprey provider.
 */
public class OspreyToken extends AuthToken {

    private final String mUsername;
    private final String mPasswordHash;
    private final String mPasswordRaw;

    /**
     * Both the hash and the raw password are kept; callers in the change-number flow send only the
     * hash.
     */
    public OspreyToken(String username, String passwordRaw) {
        mUsername = username;
        // The hash covers username, a fixed realm and the raw password joined by colons, so a
        // change to any of them needs a new token.
        mPasswordHash = CryptoUtil.md5Hash(username + ":" + "realm.example" + ":" + passwordRaw);
        mPasswordRaw = passwordRaw;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPasswordHash() {
        return mPasswordHash;
    }

    public String getPasswordRaw() {
        return mPasswordRaw;
    }

}
