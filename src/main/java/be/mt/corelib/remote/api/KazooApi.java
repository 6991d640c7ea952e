/*
 * Asks the server, with the user's credentials, whether Kazoo must be used for this user.
 */
package be.mt.corelib.remote.api;

import java.io.IOException;

public interface KazooApi {

  boolean isNeedUseKazoo(String token, String hashedPassword) throws IOException;

}
