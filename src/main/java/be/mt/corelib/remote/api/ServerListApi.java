/*
 * Fetches lists of server addresses of four kinds for a region. Each call takes the user's
 * credentials and a forceRefresh flag.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;
import java.util.List;

public interface ServerListApi {

  /**
   * All four methods share this signature and differ only in the kind of server list requested.
   */
  List<String> getKeyholeServers(String token, String hashedPassword, String region, boolean forceRefresh) throws CredentialsException, IOException;

  List<String> getSapperServers(String token, String hashedPassword, String region, boolean forceRefresh) throws CredentialsException, IOException;

  List<String> getSonarServers(String token, String hashedPassword, String region, boolean forceRefresh) throws CredentialsException, IOException;

  List<String> getSpearServers(String token, String hashedPassword, String region, boolean forceRefresh) throws CredentialsException, IOException;
}
