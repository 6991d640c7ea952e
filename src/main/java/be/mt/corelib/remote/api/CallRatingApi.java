/*
 * Fetches rating reasons for the user, passing the timestamp of the last cached copy.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.RatingReasonStructure;

import java.io.IOException;

public interface CallRatingApi {
  
  RatingReasonStructure getRatingReasons(String username, String passwordHash, long lastTimestamp) throws IOException;

}
