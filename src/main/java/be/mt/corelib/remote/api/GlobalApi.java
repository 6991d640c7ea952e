/*
 * Groups server calls about the end user and the app as a whole: user data and id, handover
 * numbers, organization and partner endpoints, client version reports and support wizard
 * summaries. ClientVersionReporter calls reportClientVersionEx, and on a CredentialsException it
 * resets provisioning or drops the cached token.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.EndUser;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.model.PartnersApi;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.UnknownUserException;

import java.io.IOException;
import java.util.List;

public interface GlobalApi {

  /**
   * UnknownUserException is declared apart from CredentialsException, so callers can tell an
   * unknown user from rejected credentials.
   */
  EndUser getEnduserData(String username, String passwordHash, long keyholeVersion) throws CredentialsException, UnknownUserException, IOException;

  String getEnduserId(String username, String passwordHash) throws CredentialsException, IOException;

  List<ServiceHandoverNumber> getHandoverNumbers(String username, String passwordHash) throws CredentialsException, IOException;

  /**
   * Unlike the other calls here, this one and getPartnersApiEndpoint declare no
   * CredentialsException.
   */
  OrganizationUrls getOrganizationUrls(String username, String passwordHash) throws IOException;

  PartnersApi getPartnersApiEndpoint(String username, String passwordHash) throws IOException;

  void reportClientVersionEx(String username, String passwordHash, String platform, String appVersion, String manufacturer, String deviceModel, String platformVersion, String locale) throws CredentialsException, IOException;
  boolean supportWizardSummary(String token, String hashedPassword, SupportWizardSummary supportWizardSummary) throws CredentialsException, IOException;

}
