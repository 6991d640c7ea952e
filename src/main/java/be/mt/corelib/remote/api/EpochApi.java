/*
 * Fetches one epoch value from the server and may fail only with IOException.
 */
package be.mt.corelib.remote.api;

import java.io.IOException;

public interface EpochApi {

  long getEpoch() throws IOException;

}
