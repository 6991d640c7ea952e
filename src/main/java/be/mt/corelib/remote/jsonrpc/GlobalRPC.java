/*
 * Wraps a set of account and client-information server calls as JSON-RPC requests on the client
 * inherited from BaseRpcCaller. Each method sends its arguments positionally and, where the reply
 * is structured, parses the returned JSON string with JacksonUtils. On JSONRPCException each
 * method runs ExceptionChecker checks in a fixed order, transport errors first, then the server
 * codes that method declares, and hands anything left to RemoteHelper. A private helper turns a
 * JSON object of end users and their identities into CherryContact entries that carry a phone
 * number.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.cherry.contacts.CherryContact;
import be.mt.cherry.contacts.ContactsUtil;
import be.mt.cherry.contacts.EnduserInvalidException;
import be.mt.corelib.model.EndUser;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.model.PartnersApi;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.remote.api.GlobalApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.UnknownUserException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalRPC extends BaseRpcCaller implements GlobalApi {

    /**
     * Identity type tag compared against index 0 of each identity array in getContactsFromObject.
     */
    private static final String PHONE_NUMBER_KEY = "TEL";

    public GlobalRPC(JSONRPCClient client) {
        super(client);
    }

    @Override
    public List<ServiceHandoverNumber> getHandoverNumbers(String username, String passHash)
            throws CredentialsException, IOException {
        // org.json's JSONException is a RuntimeException, so the first catch below takes any such
        // error raised inside this block without a throws clause.
        try {
            // The reply is a JSON string parsed into a list of ServiceHandoverNumber.
            String hoNumbers = mClient.callString("whl.getHandoverNumbers", username, passHash);
            return JacksonUtils.toList(hoNumbers, ServiceHandoverNumber.class);
        } catch (JSONException e) {
            // Invalid response return value
            RemoteHelper.handleUnexpectedException("whl.getHandoverNumbers", e);
            throw new RuntimeException(e); // Never reached;
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            // The IO and credential checks cannot overlap, because the first needs an IOException
            // cause and the second needs no cause at all. A fault with any other cause skips both
            // and reaches the generic handler.
            ExceptionChecker.checkCredentialsException(e);
            RemoteHelper.handleUnexpectedException("whl.getHandoverNumbers", e);
            throw new RuntimeException(e); // Never reached;
        }
    }

    @Override
    public boolean supportWizardSummary(String username, String passHash, SupportWizardSummary summary)
            throws CredentialsException, IOException {
        // Element order is the server's positional parameter order, so a new summary field must be
        // inserted at its matching position; indices 0 and 1 hold the credentials.
        Object[] params = new Object[] {
                username,
                passHash,
                summary.timestamp,
                summary.failedTestName,
                summary.extraFailedInfo,
                summary.wifiEssid,
                summary.wifiBssid,
                summary.wifiSignalStrength,
                summary.localIp,
                summary.remoteIp,
                summary.usedPort,
                summary.settingsHoEnabled,
                summary.settingsAutoStart,
                summary.settingsWifiDirect
        };
        // Replace missing summary values with empty strings
        for (int i = 2; i < params.length; i++) { // Start at index 2 (skip credentials)
            // Example: a summary whose wifiBssid is null sends "" in that slot instead of a JSON
            // null.
            if (params[i] == null) {
                params[i] = "";
            }
        }

        try {
            // Returns the server's boolean reply directly; no parsing step is involved.
            return mClient.callBoolean("tgp.supportWizardSummary", params);
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            ExceptionChecker.checkCredentialsException(e);
            RemoteHelper.handleUnexpectedException("tgp.supportWizardSummary", e);
            throw new RuntimeException(e); // Never reached;
        }
    }

    @Override
    public PartnersApi getPartnersApiEndpoint(String appName, String version) throws IOException {
        try {
            // The third argument is always a literal false. A null parse result is reported
            // through handleInvalidResponse, and if that returns, null is passed back to the
            // caller.
            String jsonString = mClient.callString("whl.getPartnersAPIEndpoint", appName, version, false);
            PartnersApi result = JacksonUtils.toObject(jsonString, PartnersApi.class);
            if (result == null) {
                RemoteHelper.handleInvalidResponse("whl.getPartnersAPIEndpoint");
            }
            return result;
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            RemoteHelper.handleUnexpectedException("whl.getPartnersAPIEndpoint", e);
            throw new RuntimeException(e); // Never reached;
        }
    }

    @Override
    public EndUser getEnduserData(String username, String passHash, long enduserId)
            throws CredentialsException, UnknownUserException, IOException {
        try {
            String jsonString = mClient.callString("whl.getEnduserData", username, passHash, enduserId);
            EndUser result = JacksonUtils.toObject(jsonString, EndUser.class);
            if (result == null) {
                RemoteHelper.handleInvalidResponse("whl.getEnduserData");
            }
            return result;
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            ExceptionChecker.checkCredentialsException(e);
            // Credentials are checked before the unknown-user code, so a message containing both
            // codes is reported as CredentialsException.
            ExceptionChecker.checkUnknownUserException(e);
            RemoteHelper.handleUnexpectedException("whl.getEnduserData", e);
            throw new RuntimeException(e); // Never reached;
        }
    }

    @Override
    public String getEnduserId(String username, String passHash) throws CredentialsException, IOException {
        try {
            // The server's string is returned unparsed, so the id keeps whatever format the server
            // sends.
            return mClient.callString("whl.requestEndUserId", username, passHash);
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            ExceptionChecker.checkCredentialsException(e);
            RemoteHelper.handleUnexpectedException("whl.requestEndUserId", e);
            throw new RuntimeException(e); // Never reached;
        }
    }

    @Override
    public void reportClientVersionEx(String username, String passHash, String platform,
                                      String appVersion, String manufacturer, String model,
                                      String osVersion, String language)
            throws CredentialsException, IOException {
        try {
            // The reply string is discarded; only a failure reaches the caller.
            mClient.callString("whl.reportClientVersionEx", username, passHash,
                    platform, appVersion, manufacturer, model, osVersion, language);
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            ExceptionChecker.checkCredentialsException(e);
            RemoteHelper.handleUnexpectedException("whl.reportClientVersionEx", e);
            throw new RuntimeException(e); // Never reached;
        }
    }

    @Override
    public OrganizationUrls getOrganizationUrls(String flavour, String locale) throws IOException {
        try {
            String jsonString = mClient.callString("whl.getOrganizationUrls", flavour, locale);
            OrganizationUrls result = JacksonUtils.toObject(jsonString, OrganizationUrls.class);
            if (result == null) {
                RemoteHelper.handleInvalidResponse("whl.getOrganizationUrls");
            }
            return result;
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            RemoteHelper.handleUnexpectedException("whl.getOrganizationUrls", e);
            throw new RuntimeException(e); // Never reached;
        }
    }

    /**
     * Expects each key of users to name an end user and map to an array of identities. Each
     * identity is itself an array with the type at index 0 and the value at index 1.
     */
    private ArrayList<CherryContact> getContactsFromObject(JSONObject users) throws JSONException {
        ArrayList<CherryContact> result = new ArrayList<>();
        // org.json returns null from names() for an object with no keys, so an empty input yields
        // an empty list.
        JSONArray names = users.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                String endUser = names.getString(i);
                JSONArray identities = users.getJSONArray(endUser);
                for (int j=0; j < identities.length(); j++) {
                    JSONArray identity = identities.getJSONArray(j);
                    // A new contact is made for each identity, so an end user with two TEL
                    // identities yields two contacts with the same end-user id.
                    CherryContact contact= new CherryContact();
                    try {
                        // A key that ContactsUtil rejects only skips the current identity. The
                        // same key is parsed, and rejected, again for each of its other
                        // identities.
                        contact.setEnduserId(ContactsUtil.parseIdFromEnduser(endUser));
                    } catch (EnduserInvalidException e) {
                        continue;
                    }
                    // Only TEL identities set a phone number. identity.get(1) is cast to String,
                    // so a non-string value there raises ClassCastException.
                    if (identity.get(0).equals(PHONE_NUMBER_KEY)) {
                        contact.setPhoneNumber((String) identity.get(1));
                    }
                    if (!contact.getPhoneNumber().equals("")) {
                        // Only contacts with a phone number are kept
                        result.add(contact);
                    }
                }
            }
        }
        return result;
    }
}
