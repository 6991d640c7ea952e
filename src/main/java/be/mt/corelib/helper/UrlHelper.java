/*
 * Builds one URL per known Osprey server for a chosen purpose. It reads the server list from the
 * application's data provider on every call. The public methods only pick a purpose, and for terms
 * and conditions add the query values, then delegate to the shared getUrls loop. The returned list
 * therefore follows the provider's server order, and it is empty when no servers are stored.
 */
package be.mt.corelib.helper;

import android.content.Context;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.DataListProvider;
import be.mt.corelib.model.OspreyServer;

import java.util.ArrayList;
import java.util.List;

public class UrlHelper {

    public static List<String> getUrlsTermsAndConditions(final String username, final String flavour) {
        return getUrls(OspreyUrlType.TERMS_AND_CONDITIONS, username, flavour);
    }

    public static List<String> getUrlsSupport() {
        return getUrls(OspreyUrlType.SUPPORT);
    }

    public static List<String> getUrlsInviteFriend() {
        return getUrls(OspreyUrlType.INVITE_FRIEND);
    }

    /**
     * Fills the terms query with the provisioning manager's current username and the app flavour.
     */
    public static List<String> getUrlTermsAndConditions(final Context context) {
        return getUrlsTermsAndConditions(BaseApplication.App.ProvisioningManager.getUsername(),
                BaseApplication.App.AppInfo.flavour);
    }

    /**
     * Purposes other than terms and conditions take no query parameters, so both are passed as
     * null.
     */
    private static List<String> getUrls(OspreyUrlType type) {
        return getUrls(type, null, null);
    }

    private static List<String> getUrls(OspreyUrlType type, String username, String flavour) {
        DataListProvider<OspreyServer> ospreyProvider = BaseApplication.App.Data.getListProviderForData(OspreyServer.class);

        List<OspreyServer> servers = ospreyProvider.getData();
        // Sized to the server count because every handled purpose adds exactly one entry per
        // server.
        List<String> result = new ArrayList<String>(servers.size());

        for (OspreyServer s : servers) {
            switch (type) {
                case CLIENT_API:
                    result.add(s.getClientApiUrl());
                    break;
                case TERMS_AND_CONDITIONS:
                    // Adds plain query text: a TCS URL /tc with user u1 and flavour x yields
                    // /tc?userid=u1&flavour=x, and a null username appears as the text null.
                    result.add(s.getUrlTCS() +
                            "?userid=" + username +
                            "&flavour=" + flavour
                    );
                    break;
                case SUPPORT:
                    result.add(s.getUrlSupport());
                    break;
                case INVITE_FRIEND:
                    result.add(s.getUrlInviteFriend());
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    private enum OspreyUrlType {
        CLIENT_API,
        TERMS_AND_CONDITIONS,
        SUPPORT,
        INVITE_FRIEND
    }
}
