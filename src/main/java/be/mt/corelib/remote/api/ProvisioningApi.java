/*
 * Covers account setup before a login exists: logging in with username, phone number and password
 * to get a UsernamePasswordCombo, creating an end user with email, phone and country code, and
 * fetching an ALR password. None of these calls takes a password hash; they take the plain
 * password parameter instead.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.UsernamePasswordCombo;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.MaxDevicesException;
import be.mt.corelib.remote.exception.TelNotAcceptableException;
import be.mt.corelib.remote.exception.UnknownUserException;
import be.mt.corelib.remote.exception.UserAlreadyExistsException;

import java.io.IOException;

public interface ProvisioningApi {

  String getAlrPassword(String username, String password) throws IOException;

  /**
   * Separate exceptions distinguish an unknown user, rejected credentials and a reached device
   * limit.
   */
  UsernamePasswordCombo requestUsernameAndPasswordWithLogin(String username, String phoneNumber, String password) throws UnknownUserException, CredentialsException, MaxDevicesException, IOException;

  UsernamePasswordCombo createEnduser(String email, String phoneNumber, String password, String shortCountryCode) throws IOException, UserAlreadyExistsException, TelNotAcceptableException;

  /**
   * Each constant keeps its text value in the public field string.
   */
  enum ExternalPartnerType {
    MV("MV");

    public String string;
    ExternalPartnerType(String string) {
      this.string = string;
    }
  }
}
