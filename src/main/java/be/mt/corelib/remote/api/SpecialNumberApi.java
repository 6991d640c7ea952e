/*
 * Fetches special numbers for a country code, which takes no credentials, and handover numbers for
 * a user, which takes username and password.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SpecialNumber;

import java.io.IOException;
import java.util.List;

public interface SpecialNumberApi {

  List<SpecialNumber> getSpecialNumbers(String countryCode) throws IOException;

  List<ServiceHandoverNumber> getHandoverNumbers(String username, String password) throws IOException;

}
