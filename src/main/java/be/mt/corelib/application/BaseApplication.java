/*
 * Abstract application base that prepares shared process-wide state when the app starts and gives
 * subclasses hooks to customise behaviour. onCreate sets up crash reporting, relaxed StrictMode,
 * logging and Stetho, and resets the call counters. It creates AppInfo and calls the subclass's
 * initManagers to fill the static App registry. It then refreshes the Osprey, Spear and Sonar
 * server lists and starts a background fetch of per-device audio settings. Other code reads the
 * managers through App, and subclasses can override the home activity, database classes,
 * strategies, VQI notification, preferences intent and dialog style.
 */
package be.mt.corelib.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import be.mt.cherry.R;
import be.mt.corelib.activity.MainActivityCore;
import be.mt.corelib.activity.PreferencesActivity;
import be.mt.corelib.call.CallManager;
import be.mt.corelib.dao.DAO;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.dao.provider.SonarProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.manager.CallSummaryManager;
import be.mt.corelib.manager.GlobalManager;
import be.mt.corelib.manager.NetworkManager;
import be.mt.corelib.manager.ServicePreferenceManager;
import be.mt.corelib.manager.SpecialNumberManager;
import be.mt.corelib.manager.StatusManager;
import be.mt.corelib.manager.SupportWizzardSummaryManager;
import be.mt.corelib.manager.TaggingManager;
import be.mt.corelib.messaging.MessageManager;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.Entry;
import be.mt.corelib.model.FaqItem;
import be.mt.corelib.model.KeyholeServer;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.model.RatingReason;
import be.mt.corelib.model.RecentCallOrigin;
import be.mt.corelib.model.SapperServer;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.model.SonarServer;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.notification.vqi.VqiNotification;
import be.mt.corelib.notification.vqi.VqiNotificationLoop;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.strategy.DialerNumberDefaultStategy;
import be.mt.corelib.strategy.DialerNumberStategy;
import be.mt.corelib.strategy.DialogDefaultStrategy;
import be.mt.corelib.strategy.DialogStrategy;
import be.mt.corelib.strategy.SipErrorDefaultStrategy;
import be.mt.corelib.strategy.SipErrorStrategy;
import be.mt.corelib.sync.SyncManager;
import be.mt.corelib.util.DebugLog;

import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class BaseApplication extends Application {

	/**
	 * Preference keys for call counters. Both counters are reset to 0 on every process start, so
	 * they count only since the latest start.
	 */
	public static String KEY_CALL_COUNT_ALL = "global.callCountSinceStart.all";
	public static String KEY_CALL_COUNT_CONNECTED = "global.callCountSinceStart.connected";

    /**
     * Computed once in onCreate from the screen-size class, so a later configuration change does
     * not update it.
     */
    private boolean mIsRunningOnTablet = false;

    public boolean isRunningOnTablet() {
        return mIsRunningOnTablet;
    }

    /**
     * Works only when the manifest names a BaseApplication subclass as the application. Any
     * exception from the lookup or the cast, including a ClassCastException for another
     * Application type, is rethrown as a RuntimeException with a setup message.
     */
    public static final BaseApplication getInstance(Context c) {
        try {
            return (BaseApplication) c.getApplicationContext();
        } catch (Exception e) {
            throw new RuntimeException("A custom class of type BaseApplication must be specified in AndroidManifest.xml");
        }
    }

    /**
     * Returns null until initManagers or other code assigns App.ProvisioningManager.
     */
    public static ProvisioningManager getProvisioningManager() {
        return App.ProvisioningManager;
    }

    /**
     * Subclasses override this to choose the home activity; CallManager uses it as the activity to
     * open after the audio-permission dialog.
     */
    public Class getHomeActivityClass() {
        return MainActivityCore.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Reads the tablet flag from the application context's configuration at start-up.
        mIsRunningOnTablet = isTablet(getApplicationContext());

        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);

        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);

        DebugLog.initialize(getApplicationContext());
        // Uses synchronous commits, so both counters are already 0 before any manager created
        // below can read them.
        setCallCount(this, 0);
        setConnectedCallCount(this, 0);
        App.AppInfo = new AppInfo(this);
        // Must run after App.AppInfo is set and before the provider lookup below, which
        // dereferences App.Data and fails if initManagers left it null.
        initManagers();
        // A new empty list is made on each onCreate, so SIP codes from an earlier process are not
        // kept.
        mLastSipCodes = new ArrayList<>();

//Stetho -- (debugging and inspecting database)
        Stetho.InitializerBuilder initializerBuilder = Stetho.newInitializerBuilder(this)
                .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this));
        Stetho.initialize(initializerBuilder.build());

        //refresh servers on cold start
        OspreyProvider ospreyProvider = BaseApplication.App.Data.getListProvider(OspreyProvider.class);
        SpearProvider spearProvider = BaseApplication.App.Data.getListProvider(SpearProvider.class);
        SonarProvider sonarProvider = BaseApplication.App.Data.getListProvider(SonarProvider.class);
        // All three refreshes share one try block, so an IOException from the Osprey refresh also
        // skips Spear and Sonar. Each provider is null-checked because getListProvider may return
        // none for that type.
        try {
            DebugLog.d(DebugLog.LogCategory.Testing, "Starting refresh servers");
            if(ospreyProvider != null) {
                ospreyProvider.refresh();
            }
            if(spearProvider != null) {
                spearProvider.refresh();
            }
            if(sonarProvider != null) {
                sonarProvider.refresh();
            }
        } catch (IOException e) {
            DebugLog.e("Exception while trying to refresh servers on cold start");
        }


        // Runs last and returns at once; the HTTP work happens on its own thread.
        refreshDeviceSettings();
    }

    private void refreshDeviceSettings() {
        // Does nothing when the preference is off, so the stored AEC and BraroLor values keep
        // their current state.
        if (Prefs.isFetchDeviceSettingsEnabled(this)) {
            final Context application = this;
            // Runs on a plain background thread because OkHttp's execute() blocks until the
            // response arrives.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url("https://api.example/DeviceSettings/" + Build.MANUFACTURER + ":" + Build.MODEL).build();
                    try {
                        Response response = client.newCall(request).execute();
                        String result = response.body().string();
                        // If the body is not a JSON object, the cast or the parse throws. The
                        // outer catch handles this, so neither preference is changed.
                        JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
                        DebugLog.d("DeviceSettings from the server: " + result);
                        // Each key is handled separately: a missing or non-boolean "aec" resets
                        // only AEC and still lets "brarolor" be applied.
                        try {
                            Prefs.setAEC(application, json.getBoolean("aec"));
                        } catch (JSONException e) {
                            Prefs.resetAEC(application);
                        }

                        try {
                            Prefs.setBraroLor(application, json.getBoolean("brarolor"));
                        } catch (JSONException e) {
                            Prefs.resetBraroLor(application);
                        }
                    } catch (Exception e) {
                        // Any network or parse failure leaves the preferences as they were; the
                        // fetch is tried again on the next onCreate.
                        DebugLog.i("Cannot fetch device settings... will refresh next time");
                    }
                }
            });
            thread.start();
        }
    }

    private boolean isTablet(Context context) {
        // The masked bits give the size class, and the size constants rise from small to xlarge.
        // Large (3) and xlarge (4) therefore count as tablet, and normal (2) does not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Called once from onCreate; implementations are expected to assign the App managers that the
     * rest of the code reads.
     */
    protected abstract void initManagers();

    public Class<? extends DatabaseAccess.DatabaseHelper> getDatabaseHelperClass() {
        return DatabaseAccess.DatabaseHelper.class;
    }
    
    /**
     * Builds a new array on each call. Subclasses override it to add or remove model classes.
     */
    public Class<?>[] getDatabaseClasses() {
    	Class<?>[] classes = {
    			RatingReason.class, FaqItem.class, 		// lists
    			Entry.class, 									// remote directory listings
    			
    			SipServer.class, SonarServer.class, 			// servers
    			SapperServer.class, OspreyServer.class,
    			KeyholeServer.class, 

                OrganizationUrls.class,

    			SpecialNumber.class, 							// special numbers
    			
    			CallSummary.class, 								// call summary
    			
    			SupportWizardSummary.class,						// support wizard summary
    			
    			RecentCallOrigin.class							// recent call origins
    	};
    	return classes;
    }

    /**
     * The strategy and notification getters return a new default instance on each call; subclasses
     * override them to supply their own variants.
     */
    public DialerNumberStategy getDialerNumberStategy() {
        return new DialerNumberDefaultStategy();
    }
    
    public SipErrorStrategy getSipErrorStrategy() {
        return new SipErrorDefaultStrategy();
    }
    
    public DialogStrategy getDialogStrategy() {
        return new DialogDefaultStrategy();
    }

    public VqiNotification getVqiNotification() {
        return new VqiNotificationLoop(getApplicationContext());
    }

    public static void setCallCount(Context context, int intValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit() writes synchronously, so the value is stored before this method returns.
        editor.putInt(KEY_CALL_COUNT_ALL, intValue).commit();
    }
    
    public static void setConnectedCallCount(Context context, int intValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(KEY_CALL_COUNT_CONNECTED, intValue).commit();
    }
    
    /**
     * Public static list that onCreate replaces with a new empty list.
     */
    public static List<String> mLastSipCodes;

	/**
	 * Static registry of shared managers. Only AppInfo is assigned in this class; every other
	 * field stays null until assigned elsewhere.
	 */
	public static class App {
        public static AppInfo AppInfo;
        public static DAO Data;
        public static CallManager CallManager;
        public static CallSummaryManager CallSummaryManager;
        public static SpecialNumberManager SpecialNumberManager;
        public static NetworkManager ConnectivityManager;
        public static GlobalManager GlobalManager;
        public static MessageManager MessageManager;
        public static TaggingManager TaggingManager;
        public static ProvisioningManager ProvisioningManager;
        public static SyncManager SyncManager;
        public static ServicePreferenceManager ServicePreferenceManager;
        public static SupportWizzardSummaryManager SupportSummaryManager;
        public static StatusManager StatusManager;
    }
    
	public Intent getPreferencesIntent() {
		return new Intent(getApplicationContext(), PreferencesActivity.class);
	}

    public int getDialogStyleId() {
        return R.style.Theme_Cherry_Dialog;
    }
}
