package be.mt.corelib.provisioning.auth.token;

/**
 * Token output type of an {@link AuthenticationStrategy}.
 */
public abstract class AuthToken {

}
