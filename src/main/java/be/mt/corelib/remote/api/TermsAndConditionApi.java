/*
 * Accepts the terms for a user at a given timestamp and fetches the current terms in a language.
 * The fetch may throw TermsAndConditionUpToDateException instead of returning terms.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.TermsAndCondition;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;

import java.io.IOException;

public interface TermsAndConditionApi {

  boolean acceptTerms(String username, String password, long timestamp) throws IOException;

  TermsAndCondition getCurrentTerms(String username, String password, String language) throws IOException, TermsAndConditionUpToDateException;
}
