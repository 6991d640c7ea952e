/*
 * Carries a login failure as a ProvisioningException. It keeps the Intent handed to the superclass
 * together with a Reason that callers read through getReason to tell an undetermined failure, an
 * invalid user and an invalid password apart.
 */
package be.mt.corelib.provisioning.exception;

import android.content.Intent;

import be.mt.corelib.provisioning.ProvisioningException;

public class LoginException extends ProvisioningException {
  public enum Reason {
    UNDETERMINED,
    INVALID_USER,
    INVALID_PASSWORD
  }

  private final Reason mReason;

  public LoginException(Intent action, Reason reason) {
    super(action);
    mReason = reason;
  }

  public LoginException(Intent action, Throwable cause, Reason reason) {
    super(action, cause);
    mReason = reason;
  }

  public Reason getReason() {
    return mReason;
  }
}
