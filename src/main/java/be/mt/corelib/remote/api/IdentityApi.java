/*
 * Manages a user's identities on the server: adding one, switching the identity used as the
 * calling identity, and listing them as a ServiceIdentity. Each call takes the user's token and
 * password hash.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.Identity;
import be.mt.corelib.model.ServiceIdentity;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityRejectedException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.NackException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import java.io.IOException;

public interface IdentityApi {

  /**
   * identityType and isCallId describe the new identity. An existing identity, an already verified
   * one and a wrong fixed number each raise their own exception.
   */
  void addIdentity(String token, String hashedPassword, String identity, String identityType, boolean isCallId, String fixedCli, String shortCountryCode) throws CredentialsException, IdentityExistsException, IdentityAreadyVerifiedException, WrongFixedCliException, NackException, IOException;

  boolean changeMyCallingIdentity(String username, String passwordHash, Identity callingId) throws CredentialsException, InvalidParametersException, NackException, IdentityRejectedException, IOException;

  ServiceIdentity myIdentities(String token, String hashedPassword) throws CredentialsException, IOException;
}
