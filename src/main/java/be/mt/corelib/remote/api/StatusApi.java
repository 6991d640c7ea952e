/*
 * Fetches the user's Status for one device and language, failing with CredentialsException or
 * IOException.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.Status;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

public interface StatusApi {

  Status getStatus(String username, String passwordHash, String deviceId, String language) throws CredentialsException, IOException;

}
