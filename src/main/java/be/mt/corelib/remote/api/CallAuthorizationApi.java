/*
 * Asks the server whether a call from the given source may go ahead. It returns a Decision that
 * holds a friendly name and a name, or fails with CallNotPossibleException.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.remote.exception.CallNotPossibleException;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

public interface CallAuthorizationApi {

  /**
   * Immutable pair of names: both fields are final and set only in the constructor.
   */
  class Decision {
    private final String mFriendlyName;
    private final String mName;

    public Decision(String friendlyName, String name) {
      mFriendlyName = friendlyName;
      mName = name;
    }

    public String getFriendlyName() {
      return mFriendlyName;
    }

    public String getName() {
      return mName;
    }
  }

  Decision getAuthorizationResponseDecision(String username, String passwordHash, String source) throws CredentialsException, CallNotPossibleException, IOException;

}
