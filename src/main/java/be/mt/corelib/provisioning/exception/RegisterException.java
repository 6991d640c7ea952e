/*
 * Carries a registration failure as a ProvisioningException. It keeps the superclass Intent
 * together with a Reason, EMAIL_EXISTS or PHONE_EXISTS, that callers read back through getReason.
 */
package be.mt.corelib.provisioning.exception;

import android.content.Intent;

import be.mt.corelib.provisioning.ProvisioningException;

public class RegisterException extends ProvisioningException {
  public enum Reason {
    EMAIL_EXISTS,
    PHONE_EXISTS
  }

  private final Reason mReason;

  public RegisterException(Intent action, Reason reason) {
    super(action);
    mReason = reason;
  }

  public RegisterException(Intent action, Throwable cause, Reason reason) {
    super(action, cause);
    mReason = reason;
  }

  public Reason getReason() {
    return mReason;
  }
}
