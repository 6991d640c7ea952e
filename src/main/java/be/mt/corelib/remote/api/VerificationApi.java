/*
 * Handles code verification for the user's phone number and for extra identities. The number uses
 * requestVerificationSms and verifyNumber, and isNumberVerified reports its state. Identities use
 * requestVerificationSmsForIdentity and verifyIdentityWithCode with the same identity id and type.
 * Every call takes the credentials and may throw CredentialsException.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.IdentityVerificationExpiredException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import java.io.IOException;

public interface VerificationApi {

  boolean isNumberVerified(String username, String passwordHash) throws CredentialsException, IOException;

  /**
   * simSwap and the short country code are sent with the request, and an already verified identity
   * is reported as IdentityAreadyVerifiedException.
   */
  void requestVerificationSms(String username, String passwordHash, boolean simSwap, String shortCountryCode) throws CredentialsException, IdentityAreadyVerifiedException, IOException;

  void requestVerificationSmsForIdentity(String token, String hashedPassword, String identityId, String type, String country) throws CredentialsException, IdentityAreadyVerifiedException, IdentityNotFoundException, IdentityExistsException, WrongFixedCliException, IOException;

  void verifyNumber(String username, String passwordHash, String verificationCode) throws CredentialsException, InvalidParametersException, IOException;

  /**
   * Each failure of the code check has its own exception: wrong code, unknown identity, already
   * verified, expired, too many attempts or a wrong fixed number.
   */
  void verifyIdentityWithCode(String token, String hashedPassword, String identityId, String type, String verificationCode) throws CredentialsException, WrongCodeException, IdentityNotFoundException, IdentityAreadyVerifiedException,
          IdentityVerificationExpiredException, MaxAttemptsException, WrongFixedCliException, IOException;

}
