package be.mt.corelib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import be.mt.cherry.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle logging
 */
public class DebugLog {
    /**
     * Selection of categories used in the app.
     */
    public static enum LogCategory {
        Default,
        Audio,
        Call,
        CallService,
        CallActivity,
        NativeSIP,
        Handover,
        SIP,
        XMPP,
        PRESENCING,
        C2DM,
        Native,
        Testing,
        JsonRPCHttpClient,
        Main, 
        NetworkManager;
    }
    
    private static final String LOG_TAG = "DebugLog";

    public static final LogCategory CATEGORY_DEFAULT = LogCategory.Default;
    public static final LogCategory CATEGORY_AUDIO = LogCategory.Audio;
    public static final LogCategory CATEGORY_CALL = LogCategory.Call;
    public static final LogCategory CATEGORY_MAINACTIVITY = LogCategory.Main;
    public static final LogCategory CATEGORY_CALLACTIVITY = LogCategory.CallActivity;
    public static final LogCategory CATEGORY_CALLSERVICE = LogCategory.CallService;
    public static final LogCategory CATEGORY_HANDOVER = LogCategory.Handover;
    public static final LogCategory CATEGORY_NATIVESIP = LogCategory.NativeSIP;
    public static final LogCategory CATEGORY_SIP = LogCategory.SIP;
    public static final LogCategory CATEGORY_XMPP = LogCategory.XMPP;
    public static final LogCategory CATEGORY_PRESENCING = LogCategory.PRESENCING;
    public static final LogCategory CATEGORY_C2DM = LogCategory.C2DM;
    public static final LogCategory CATEGORY_NATIVE = LogCategory.Native;
    public static final LogCategory CATEGORY_TESTING = LogCategory.Testing;
    public static final LogCategory CATEGORY_NETWORK_MANAGER = LogCategory.NetworkManager;
    public static final LogCategory CATEGORY_JSONRPCHTTPCLIENT = LogCategory.JsonRPCHttpClient;

    private static final String EXT_STORAGE_WILDCARD = "%EXT_STORAGE%";

    /**
     * Read on every file write. Set only when initialize has writeToFile on.
     */
    private static File outputFile;
    private static List<LogCategory> selectedCategories;
    /**
     * Turned off if the log file cannot be opened.
     */
    private static boolean writeToFile = false;
    /**
     * False until initialize or toggleAndroidLogs runs, so nothing is logged before then.
     */
    private static boolean loggingEnabled = false;
    
    private static final String KEY_DEBUG_LOG_NAME = "DebugLog.PREFERENCES";
    private static final String KEY_DEBUG_LOG_NATIVE_LOG = "DebugLog.PREFERENCE_NATIVE_LOG";
    private static final String KEY_DEBUG_LOG_ANDROID_LOG = "DebugLog.PREFERENCE_ANDROID_LOG";
    
    public enum PreferenceState { 
        /**
         * toString gives the lowercase text, but the preferences store and parse name(). Only the
         * uppercase names round-trip through valueOf.
         */
        DEFAULT("default"), ENABLED("enabled"), DISABLED("disabled");
        private final String text;
        private PreferenceState(String name) {
            text = name;
        }
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Initialize {@link DebugLog} for use in the app. Needs to be called before used.
     * The best place to call is in {@link android.app.Application#onCreate()}
     * 
     * @param context
     */
    public static void initialize(Context context) {
        Resources resources = context.getResources();

        // Set before the category list is filled. Every log method checks this flag first.
        loggingEnabled = DebugLog.androidLogsEnabled(context);
        // fill the list of selected categories
        selectedCategories = new ArrayList<LogCategory>();

        if (resources.getBoolean(R.bool.config_log_show_default)) {
            selectedCategories.add(CATEGORY_DEFAULT);
        }

        if (resources.getBoolean(R.bool.config_log_show_native)) {
            selectedCategories.add(CATEGORY_NATIVE);
        }

        if (resources.getBoolean(R.bool.config_log_show_audio)) {
            selectedCategories.add(CATEGORY_AUDIO);
        }

        // One flag turns on all five call-related categories.
        if (resources.getBoolean(R.bool.config_log_show_call)) {
            selectedCategories.add(CATEGORY_CALLACTIVITY);
            selectedCategories.add(CATEGORY_CALLSERVICE);
            selectedCategories.add(CATEGORY_HANDOVER);
            selectedCategories.add(CATEGORY_NATIVESIP);
            selectedCategories.add(CATEGORY_CALL);
        }

        if (resources.getBoolean(R.bool.config_log_show_sip)) {
            selectedCategories.add(CATEGORY_SIP);
        }

        if (resources.getBoolean(R.bool.config_log_show_xmpp)) {
            selectedCategories.add(CATEGORY_XMPP);
        }

        if (resources.getBoolean(R.bool.config_log_show_presencing)) {
            selectedCategories.add(CATEGORY_PRESENCING);
        }

        if (resources.getBoolean(R.bool.config_log_show_c2dm)) {
            selectedCategories.add(CATEGORY_C2DM);
        }

        if (resources.getBoolean(R.bool.config_log_show_testing)) {
            selectedCategories.add(CATEGORY_TESTING);
        }

        if (resources.getBoolean(R.bool.config_log_show_jsonrpc)) {
            selectedCategories.add(CATEGORY_JSONRPCHTTPCLIENT);
        }

        if (resources.getBoolean(R.bool.config_log_show_network_manager)) {
            selectedCategories.add(CATEGORY_NETWORK_MANAGER);
        }

        writeToFile = resources.getBoolean(R.bool.config_log_write_to_file);
        if (writeToFile) {
            String path = resources.getString(R.string.config_log_file_directory);
            // Lets the configured directory start at external storage, whatever its path is on the
            // device.
            path = path.replace(EXT_STORAGE_WILDCARD, Environment.getExternalStorageDirectory().getPath());

            File logsDirectory = new File(path);
            // The result is ignored. A directory that cannot be made shows up as the IOException
            // below.
            logsDirectory.mkdirs();

            String fileName = resources.getString(R.string.config_log_file_name);

            outputFile = new File(logsDirectory, fileName);
            try {
                // Opens in append mode only to check that the file can be written. This creates
                // the file without truncating it.
                FileOutputStream fileOutputStream = new FileOutputStream(outputFile, true);
                OutputStreamWriter streamWritter = new OutputStreamWriter(fileOutputStream);
                streamWritter.close();
            } catch (IOException e) {
                // File output is turned off for good; logcat output continues.
                writeToFile = false;
            }
        }
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     * 
     * @param msg log message
     */
    public static void i(String msg) {
        i(CATEGORY_DEFAULT, msg, null);
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     *  
     * @param msg log message
     * @param tr An exception to log
     */
    public static void i(String msg, Throwable tr) {
        i(CATEGORY_DEFAULT, msg, tr);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     */
    public static void i(LogCategory category, String msg) {
        i(category, msg, null);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     * @param tr An exception to log
     */
    public static void i(LogCategory category, String msg, Throwable tr) {
        if (loggingEnabled) {
            // A null list, before initialize fills it, lets every category through.
            if (selectedCategories == null || selectedCategories.contains(category)) {
                if (tr == null) {
                    Log.i(LOG_TAG, String.format("I[#DebugLog.%s]: %s\n", category, msg));
                } else {
                    Log.i(LOG_TAG, String.format("I[#DebugLog.%s]: %s\n", category, msg), tr);
                }
                if (writeToFile) {
                    writeToFile(String.format("I[%s]: %s\n", CATEGORY_DEFAULT, msg), tr);
                }
            }
        }
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     * 
     * @param msg log message
     */
    public static void e(String msg) {
        e(CATEGORY_DEFAULT, msg, null);
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     *  
     * @param msg log message
     * @param tr An exception to log
     */
    public static void e(String msg, Throwable tr) {
        e(CATEGORY_DEFAULT, msg, tr);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     */
    public static void e(LogCategory category, String msg) {
        e(category, msg, null);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     * @param tr An exception to log
     */
    public static void e(LogCategory category, String msg, Throwable tr) {
        if (loggingEnabled) {
            if (selectedCategories == null || selectedCategories.contains(category)) {
                if (tr == null) {
                    Log.e(LOG_TAG, String.format("E[#DebugLog.%s]: %s\n", category, msg));
                } else {
                    Log.e(LOG_TAG, String.format("E[#DebugLog.%s]: %s\n", category, msg), tr);
                }
                if (writeToFile) {
                    writeToFile(String.format("E[%s]: %s\n", CATEGORY_DEFAULT, msg), tr);
                }
            }
        }
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     * 
     * @param msg log message
     */
    public static void d(String msg) {
        d(CATEGORY_DEFAULT, msg, null);
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     *  
     * @param msg log message
     * @param tr An exception to log
     */
    public static void d(String msg, Throwable tr) {
        d(CATEGORY_DEFAULT, msg, tr);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     */
    public static void d(LogCategory category, String msg) {
        d(category, msg, null);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     * @param tr An exception to log
     */
    public static void d(LogCategory category, String msg, Throwable tr) {
        if (loggingEnabled) {
            if (selectedCategories == null || selectedCategories.contains(category)) {
                if (tr == null) {
                    Log.d(LOG_TAG, String.format("D[#DebugLog.%s]: %s\n", category, msg));
                } else {
                    Log.d(LOG_TAG, String.format("D[#DebugLog.%s]: %s\n", category, msg), tr);
                }
                if (writeToFile) {
                    writeToFile(String.format("D[%s]: %s\n", CATEGORY_DEFAULT, msg), tr);
                }
            }
        }
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     * 
     * @param msg log message
     */
    public static void w(String msg) {
        w(CATEGORY_DEFAULT, msg, null);
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     *  
     * @param msg log message
     * @param tr An exception to log
     */
    public static void w(String msg, Throwable tr) {
        w(CATEGORY_DEFAULT, msg, tr);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     */
    public static void w(LogCategory category, String msg) {
        w(category, msg, null);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     * @param tr An exception to log
     */
    public static void w(LogCategory category, String msg, Throwable tr) {
        if (loggingEnabled) {
            if (selectedCategories == null || selectedCategories.contains(category)) {
                if (tr == null) {
                    Log.w(LOG_TAG, String.format("W[#DebugLog.%s]: %s\n", category, msg));
                } else {
                    Log.w(LOG_TAG, String.format("W[#DebugLog.%s]: %s\n", category, msg), tr);
                }
                if (writeToFile) {
                    writeToFile(String.format("W[%s]: %s\n", CATEGORY_DEFAULT, msg), tr);
                }
            }
        }
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     * 
     * @param msg log message
     */
    public static void v(String msg) {
        v(CATEGORY_DEFAULT, msg, null);
    }

    /**
     * Write message to the {@link #CATEGORY_DEFAULT} log 
     *  
     * @param msg log message
     * @param tr An exception to log
     */
    public static void v(String msg, Throwable tr) {
        v(CATEGORY_DEFAULT, msg, tr);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     */
    public static void v(LogCategory category, String msg) {
        v(category, msg, null);
    }

    /**
     * Write message to the given category 
     * 
     * @param category Category used for logging
     * @param msg log message
     * @param tr An exception to log
     */
    public static void v(LogCategory category, String msg, Throwable tr) {
        if (loggingEnabled) {
            if (selectedCategories == null || selectedCategories.contains(category)) {
                if (tr == null) {
                    Log.v(LOG_TAG, String.format("V[#DebugLog.%s]: %s\n", category, msg));
                } else {
                    Log.v(LOG_TAG, String.format("V[#DebugLog.%s]: %s\n", category, msg), tr);
                }
                if (writeToFile) {
                    writeToFile(String.format("V[%s]: %s\n", CATEGORY_DEFAULT, msg), tr);
                }
            }
        }
    }

    /**
     * Dump the log lines to the log file
     * 
     * @param line
     */
    private static void writeToFile(String line, Throwable tr) {
        try {
            // The file is opened and closed for each line. That keeps nothing open between calls,
            // but costs one open per message.
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile, true);
            OutputStreamWriter streamWritter = new OutputStreamWriter(fileOutputStream);
            streamWritter.write(line);
            if (tr != null) {
                // getMessage may be null, and then the text "null" is written.
                streamWritter.write(tr.getMessage() + "\n");
                streamWritter.write(Log.getStackTraceString(tr) + "\n");
            }
            streamWritter.close();
        } catch (IOException e) {
            // ignore, the line is not written to the file
        }
    }

    /**
     * Check if the preferences determine that the native logs should be enabled.
     * If there is no stored value, the default value from the resources
     * will enable or disable the native logs.
     * 
     * @return true if native logs are enabled
     */
    public static boolean nativeLogsEnabled(Context context) {
        PreferenceState mPrefState = getLoggingState(context, KEY_DEBUG_LOG_NATIVE_LOG);
        boolean nativeLogsEnabled;
        
        // DEFAULT means nothing is stored, so the resource default applies.
        if (mPrefState.equals(PreferenceState.DEFAULT)) {
            nativeLogsEnabled = context.getResources().getBoolean(R.bool.config_log_enable_native);
        } else {
            nativeLogsEnabled = (mPrefState.equals(PreferenceState.ENABLED)) ? true : false;
        }
        return nativeLogsEnabled;
    }
    
    /**
     * Add or update the native logging preference
     * 
     * @param context
     * @param mEnable
     */
    public static void toggleNativeLogs(Context context, boolean mEnable) {
        SharedPreferences mSharedPrefs  = context.getSharedPreferences(KEY_DEBUG_LOG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPrefs.edit();
        // Only the preference is written here; no in-memory state changes.
        mEditor.putString(KEY_DEBUG_LOG_NATIVE_LOG, (mEnable) ? PreferenceState.ENABLED.name() : PreferenceState.DISABLED.name()); 
        mEditor.commit();
    }

    
    /**
     * Check if the preferences determine that the Android logs should be enabled.
     * If there is no stored value, the default value from the resources
     * will enable or disable the Android logs.
     * 
     * @return true if Android logs are enabled
     */
    public static boolean androidLogsEnabled(Context context) {
        PreferenceState mPrefState = getLoggingState(context, KEY_DEBUG_LOG_ANDROID_LOG);
        boolean androidLogsEnabled;
        
        if (mPrefState.equals(PreferenceState.DEFAULT)) {
            androidLogsEnabled = context.getResources().getBoolean(R.bool.config_log_enable_android);
        } else {
            androidLogsEnabled = (mPrefState.equals(PreferenceState.ENABLED)) ? true : false;
        }
        return androidLogsEnabled;
    }
    
    /**
     * Add or update the Android logging preference
     * 
     * @param context
     * @param mEnable
     */
    public static void toggleAndroidLogs(Context context, boolean mEnable) {
        // Takes effect at once for this process, unlike the native toggle, which is only read
        // through nativeLogsEnabled.
        loggingEnabled = mEnable;
        SharedPreferences mSharedPrefs  = context.getSharedPreferences(KEY_DEBUG_LOG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPrefs.edit();
        mEditor.putString(KEY_DEBUG_LOG_ANDROID_LOG, (mEnable) ? PreferenceState.ENABLED.name() : PreferenceState.DISABLED.name());
        mEditor.commit();
    }
    
    /**
     * Get the logging state based on preference
     * If Stored in the prefs it will be retrieved,
     * Otherwise the default value is returned
     * 
     * @param context 
     * @param s
     * @return
     */
    private static PreferenceState getLoggingState(Context context, String s) {
        SharedPreferences mSharedPrefs = context.getSharedPreferences(KEY_DEBUG_LOG_NAME, Context.MODE_PRIVATE);
        String prefSate = mSharedPrefs.getString(s, PreferenceState.DEFAULT.name());
        // valueOf throws IllegalArgumentException for any stored string that is not an exact enum
        // name.
        return PreferenceState.valueOf(prefSate);
    }
}
