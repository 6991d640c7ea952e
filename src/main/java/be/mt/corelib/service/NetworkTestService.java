/*
 * Runs WiFi-only network checks and reports each result as a local ACTION_RESULT broadcast
 * carrying a boolean extra. After each run it schedules the next ACTION_RUN through AlarmManager,
 * with delays read from the udp_test_interval array. Each scheduled intent carries its step index,
 * and steps stop once the array is used up. ACTION_CANCEL sets the static cancelled flag, cancels
 * every pending step alarm and stops the service.
 */
package be.mt.corelib.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import be.mt.cherry.R;
import be.mt.corelib.activity.NetworkCheckTask;

public class NetworkTestService extends IntentService {

    private static final String TAG = "NetworkTestService";

    public static final String ACTION_CANCEL = "be.mt.corelib.ACTION_CANCEL";
    public static final String ACTION_RUN = "be.mt.corelib.ACTION_RUN";
    public static final String ACTION_RESULT = "be.mt.corelib.ACTION_RESULT";
    public static final String EXTRA_RESULT_NETWORK_OK = "be.mt.corelib.RESULT_NETWORK_OK";

    /**
     * Step index carried by each scheduled intent; an intent without it counts as step 0.
     */
    private static final String EXTRA_NUM_TEST = "be.mt.corelib.EXTRA_NUM_TEST";

    private AlarmManager alarmManager;
    /**
     * Delays in seconds, one per step, loaded in onCreate before any start command arrives.
     */
    private int[] intervals;

    /**
     * Static, so its value is kept across service instances; cancel sets it and every RUN clears
     * it before testing.
     */
    private static boolean cancelled = false;

    public NetworkTestService() {
        super(NetworkTestService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        intervals = getResources().getIntArray(R.array.udp_test_interval);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // A cancel does not return early: the intent still falls through to onStart below.
        if(ACTION_CANCEL.equals(action)) {
            cancel();
        }

        if(ACTION_RUN.equals(action)) {
            cancelled = false;
            run();

            if(!cancelled) {
                scheduleNextTest(intent);
            }
        }

        // onStart passes the intent to the IntentService worker queue, so onHandleIntent also
        // receives every intent handled here.
        onStart(intent, startId);
        // Not sticky, so the service is not restarted after being killed; alarms already set still
        // fire and start it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Here a null action is checked before comparing, so an intent without an action does
        // nothing.
        if(action != null && action.equals(ACTION_RUN)) {
            cancelled = false;
            run();

            if(!cancelled) {
                scheduleNextTest(intent);
            }
        }
    }

    private void run() {
        // The result goes through LocalBroadcastManager, so only receivers in this app process see
        // it.
        NetworkCheckTask.NetworkCheckListener listener = new NetworkCheckTask.NetworkCheckListener() {
            @Override
            public void onResult(boolean hasNetworkConntection) {
                Intent result = new Intent(ACTION_RESULT);
                result.putExtra(EXTRA_RESULT_NETWORK_OK, hasNetworkConntection);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(result);
            }
        };

        NetworkCheckTask task = new NetworkCheckTask(getApplicationContext(), listener);
        task.setCheckOnlyWifi(true);
        task.execute();
    }

    private void scheduleNextTest(Intent currentIntent) {
        // Example with three intervals: an intent without the extra gives step 0, a delay of
        // intervals[0] * 1000 ms and a next intent carrying 1. Step 2 schedules step 3, and step 3
        // schedules nothing because 3 is not below 3.
        int numTest = currentIntent.getIntExtra(EXTRA_NUM_TEST, 0);
        int nextTest = numTest + 1;

        if(numTest < intervals.length) {
            int delay = intervals[numTest] * 1000;

            Intent intent = new Intent(getApplicationContext(), NetworkTestService.class);
            intent.setAction(ACTION_RUN);
            intent.putExtra(EXTRA_NUM_TEST, nextTest);
            // The request code is the next step number, from 1 to the array length, so each step
            // has its own PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getService(this, nextTest, intent, 0);
            // ELAPSED_REALTIME counts time since boot and does not wake the device; the alarm
            // fires when the device is next awake.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
        }
    }

    /**
     * PendingIntent matching ignores extras, so an intent with the same component and action plus
     * each step's request code matches the alarm scheduled for that step.
     */
    private void cancel() {
        cancelled = true;
        Intent intent = new Intent(this, NetworkTestService.class);
        intent.setAction(ACTION_RUN);

        // Scheduled alarms use request codes 1 through length (see scheduleNextTest).
        for(int i = 1; i <= intervals.length; i++) {
            PendingIntent pendingIntent = PendingIntent.getService(this, i, intent, 0);
            alarmManager.cancel(pendingIntent);
        }

        stopSelf();
    }
}
