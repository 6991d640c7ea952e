/*
 * Checked exception whose message is fixed to say that the requested account is missing from the
 * AccountManager.
 */
package be.mt.cherry.contacts;

public class AccountNotFoundException extends Exception {

    private static final long serialVersionUID = 1001178683608069896L;

    @Override
    public String getMessage() {
        return "The requested account is not found in the AccountManager";
    }

}
