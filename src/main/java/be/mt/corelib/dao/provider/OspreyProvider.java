/*
 * Downloads a JSON document that maps app version names to platform names, and platform names to
 * lists of server URLs. It tries each URL in the osprey_list_server resource array until one
 * answers, then keeps only the servers for this app's version. The chosen servers replace every
 * stored OspreyServer row and become the in-memory list, and a PlatformChangedEvent is posted on
 * the default EventBus. Provisioning check and provisioning both end in checkDeprecated, which
 * turns an empty server list into a VersionDeprecatedException. Sync fetches only when the
 * DataPullHelper says a pull is due, while app launch always fetches.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import be.mt.cherry.R;
import be.mt.corelib.dao.BaseDataListProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.model.OspreyServerList;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.activity.VersionDeprecatedActivity;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OspreyProvider extends BaseDataListProvider<OspreyServer>
        implements Provisionable, Syncable {
    private static final String PULL_ID = "OspreyProvider";
    private static final long PULL_INTERVAL = 48000000L;
    private static final String DEFAULT_ENCODING = "UTF-8";

    private final Context mContext;
    private final String mPrefixedVersion;
    private final DataPullHelper mPullHelper;
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * In-memory server list, null until getData loads it from the database or saveServers sets it;
     * checkDeprecated reads it.
     */
    private List<OspreyServer> mOspreyServerList;
    /**
     * Platform name found by findServerForVersion. It keeps its earlier value when no version
     * prefix matches, and saveServers posts whatever it holds, possibly null.
     */
    private String mPlatform;

    public OspreyProvider(Context context, String appPrefixVersionName) {
        super(OspreyServer.class);
        mContext = context;
        mPrefixedVersion = appPrefixVersionName;
        mPullHelper = new DataPullHelper(context, PULL_ID, PULL_INTERVAL);
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager pm) throws ProvisioningException {
        // Reads the stored list instead of the network, so the deprecation check can run offline
        // once servers have been saved.
        mOspreyServerList = getData();
        checkDeprecated();
    }

    @Override
    public void onProvisioning(ProvisioningManager pm) throws ProvisioningException, IOException {
        // fetchAndCacheOspreys updates mOspreyServerList through saveServers; if every source URL
        // fails, it throws before the check runs.
        fetchAndCacheOspreys();
        checkDeprecated();
    }

    @Override
    public void onReset(ProvisioningManager pm) {
    }

    private List<OspreyServer> getOspreysFromDb() {
        DatabaseAccess<OspreyServer> repo = new DatabaseAccess<>(mContext, OspreyServer.class);
        return repo.getAll();
    }

    @Override
    public List<OspreyServer> getData() {
        if (mOspreyServerList == null) {
            mOspreyServerList = getOspreysFromDb();
        }

        return mOspreyServerList;
    }

    @Override
    public void refresh() throws IOException {
        fetchAndCacheOspreys();
    }

    /**
     * Tries the configured URLs in order and stops at the first one that downloads and parses.
     * Only the last failure is rethrown once all have failed, and an empty array returns without
     * changing anything.
     */
    private void fetchAndCacheOspreys() throws IOException {
        IOException ioException = null;
        String[] urlList  = mContext.getResources().getStringArray(R.array.osprey_list_server);
        for (String url : urlList) {
            try {
                OspreyServerList serverList = getOspreyListFromServer(url);
                // A successful download is saved even when no servers match, which empties the
                // table and makes checkDeprecated throw.
                List<OspreyServer> servers = findServerForVersion(serverList, mPrefixedVersion);
                saveServers(servers);
                return;
            } catch (IOException e) {
                ioException = e;
            }
        }

        if (ioException != null) {
            throw ioException;
        }
    }

    /**
     * Replaces all stored rows first and only then posts the event and swaps the cached list, so
     * listeners run after the database already holds the new servers.
     */
    public void saveServers(List<OspreyServer> servers) {
        DatabaseAccess<OspreyServer> repo = new DatabaseAccess<>(mContext, OspreyServer.class);
        repo.deleteAll();
        for (OspreyServer server : servers) {
            repo.create(server);
        }

        mEventBus.post(new PlatformChangedEvent(mPlatform));

        mOspreyServerList = servers;
    }

    public static class PlatformChangedEvent {
        public String value;

        public PlatformChangedEvent(String s) {
            this.value = s;
        }
    }

    /**
     * Looks up the platform for the version and builds one OspreyServer with priority 1 per URL.
     * When the version is absent, it retries with the last segment cut off, for example app-1.2.3,
     * then app-1.2, app-1, app, and returns an empty list once no separator is left. A matched
     * platform with no server entry also yields an empty list.
     */
    private List<OspreyServer> findServerForVersion(OspreyServerList ospreyServerList,
            String prefixedVersion) {
        List<OspreyServer> serverList;
        if (ospreyServerList != null && ospreyServerList.getVersions() != null
                && !ospreyServerList.getVersions().isEmpty()
                && ospreyServerList.getVersions().get(prefixedVersion) != null) {
            serverList = new ArrayList<>();
            mPlatform = ospreyServerList.getVersions().get(prefixedVersion);

            List<String> serverUrls = ospreyServerList.getServers().get(mPlatform);
            if (serverUrls != null) {
                for (String url : serverUrls) {
                    OspreyServer ospreyServer = new OspreyServer();
                    ospreyServer.url = url;
                    ospreyServer.priority = 1;
                    serverList.add(ospreyServer);
                }
            }
        } else {
            String stripedPrefixedVersion = stripLastPart(prefixedVersion);
            if (stripedPrefixedVersion != null) {
                serverList = findServerForVersion(ospreyServerList, stripedPrefixedVersion);
            } else {
                serverList = new ArrayList<>(0);
            }
        }

        return serverList;
    }

    /**
     * Cuts at whichever of the last dot or last dash comes later. For 1.2-beta the dot is at 1 and
     * the dash at 3, giving 1.2; a name with neither returns null.
     */
    private static String stripLastPart(String versionName) {
        int lastIndexDot = versionName.lastIndexOf(".");
        int lastIndexDash = versionName.lastIndexOf("-");
        int dotIndex = lastIndexDot > lastIndexDash ? lastIndexDot : lastIndexDash;
        if (dotIndex < 0) {
            return null;
        }
        return versionName.substring(0, dotIndex);
    }

    /**
     * Any failure, whether from the network, a body that is not a JSON object, or parsing, becomes
     * an IOException naming the URL, which lets fetchAndCacheOspreys move on to the next source.
     */
    private OspreyServerList getOspreyListFromServer(String url) throws IOException {
        OspreyServerList ospreyServerList;
        try {
            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject
                    = (JSONObject) new JSONTokener(response.body().string()).nextValue();
            ospreyServerList = parseOspreyList(jsonObject);
        } catch (Exception e) {
            throw new IOException("Couldn't fetch Ospreys from: " + url);
        }

        return ospreyServerList;
    }


    /**
     * Requires a versions object with string values and a servers object with string-array values;
     * a missing object or a non-array value throws JSONException.
     */
    private OspreyServerList parseOspreyList(JSONObject jsonObject) throws JSONException {
        OspreyServerList ospreyServerList = new OspreyServerList();
        JSONObject jsonVersions = jsonObject.getJSONObject("versions");
        Iterator<String> iteratorVersions = jsonVersions.keys();
        while (iteratorVersions.hasNext()) {
            String key = iteratorVersions.next();
            ospreyServerList.getVersions().put(key, jsonVersions.getString(key));
        }
        JSONObject jsonServers = jsonObject.getJSONObject("servers");
        Iterator<String> iteratorServers = jsonServers.keys();
        while (iteratorServers.hasNext()) {
            String key = iteratorServers.next();
            JSONArray urlsJson = jsonServers.getJSONArray(key);
            // Platforms with an empty name or no URLs are dropped, so findServerForVersion treats
            // them as having no server list.
            if (TextUtils.isEmpty(key) || urlsJson.length() <= 0) {
                continue;
            }
            ArrayList<String> urls = new ArrayList<>();
            for (int i = 0; i < urlsJson.length(); i++) {
                urls.add(urlsJson.getString(i));
            }
            ospreyServerList.getServers().put(key, urls);
        }
        return ospreyServerList;
    }

    @Override
    public void sync(AuthManager authManager) throws ProvisioningException, IOException {
        refreshIfRequired();
    }

    @Override
    public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
        // Fetches unconditionally and restarts the pull interval, unlike sync, which waits for the
        // interval.
        refresh();
        mPullHelper.notifyPulled();
    }

    private void refreshIfRequired() throws IOException {
        if (mPullHelper.shouldPull()) {
            refresh();
            mPullHelper.notifyPulled();
        }
    }

    /**
     * Null and empty both count as a version that is no longer served.
     */
    private void checkDeprecated() throws ProvisioningException {
        if (mOspreyServerList == null || mOspreyServerList.isEmpty()) {
            throw new VersionDeprecatedException(mContext);
        }
    }

    /**
     * Carries an intent that opens VersionDeprecatedActivity, handed to ProvisioningException.
     */
    public class VersionDeprecatedException extends ProvisioningException {
        public VersionDeprecatedException(Context context) {
            super(new Intent(context, VersionDeprecatedActivity.class));
        }
    }
}
