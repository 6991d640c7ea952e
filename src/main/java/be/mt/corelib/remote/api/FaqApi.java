/*
 * Fetches the FAQ for a language and platform. Only the overload that takes lastModified may throw
 * FaqUpToDateException instead of returning a Faq.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.Faq;
import be.mt.corelib.remote.exception.FaqUpToDateException;

import java.io.IOException;

public interface FaqApi {

  Faq getFaq(String username, String passwordHash, String language, String platform, long lastModified) throws FaqUpToDateException, IOException;

  Faq getFaq(String username, String passwordHash, String language, String platform) throws IOException;

}
