/*
 * Reads and changes the end user's service preferences on the server: promo codes, call
 * forwarding, incoming calls, voicemail and the cabal log flag. Every call takes the token and
 * password hash and may throw CredentialsException.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.EnduserPreference;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.NoSuchPromoCodeException;
import be.mt.corelib.remote.exception.PromoCodeAlreadyUsedException;

import java.io.IOException;

public interface PreferenceApi {

  /**
   * An unknown code and one already used raise different exceptions, so callers can react to each
   * case separately.
   */
  void activatePromoCode (String token, String hashedPassword, String promoCode) throws NoSuchPromoCodeException, PromoCodeAlreadyUsedException, CredentialsException, IOException;

  /**
   * Disabling takes no number, while enableCallForwarding needs the target number.
   */
  void disableCallForwarding (String token, String hashedPassword) throws CredentialsException, IOException;

  void enableCallForwarding (String token, String hashedPassword, String forwardNumber) throws CredentialsException, IOException;

  void setIncomingCalls(String token, String hashedPassword, boolean incomingToggle) throws CredentialsException, IOException;

  void setVoiceMail(String token, String hashedPassword, boolean voiceMailToggle) throws CredentialsException, IOException;

  EnduserPreference getEnduserPreferences(final String token, final String hashedPassword) throws CredentialsException, IOException;

  /**
   * Only showCabalLog is sent through this call; the other settings have their own setters above.
   */
  void updateEnduserPreferences(String token, String hashedPassword, boolean showCabalLog) throws CredentialsException, IOException;

}
