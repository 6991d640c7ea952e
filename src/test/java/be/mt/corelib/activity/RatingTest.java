/*
 * Robolectric tests that place calls through CallManager against Host's backend, drive the rating
 * screens by hand and check what the backend stored. call() returns the rating screen's intent or
 * null. waitForReasons waits until that screen has its reasons, and summaryOf polls the backend
 * until the user's summary carries a rating. Started intents are read from the shadow and then
 * launched through Host.
 */
package be.mt.corelib.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import de.greenrobot.event.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.State;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating a call after it ends, through the app's own rating screens. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @Test
    public void aCallLongerThanTheThresholdIsRatedWithStarsAndACommentAndBothReachTheBackend() throws Exception {
        // Sticky events on the default EventBus outlive a test, so they are cleared before the
        // call flow starts.
        EventBus.getDefault().removeAllStickyEvents();
        Host.grantCallAndContactPermissions();
        Host.registerToMainScreen("rater@example.org", "32470000801");

        // A 6500 ms call gets a rating screen, while the second test's 1000 ms call gets none, so
        // the threshold lies between the two.
        Intent summaryIntent = call("+3224000123", 6500);
        assertEquals(be.mt.fourtalk.activity.CallSummaryActivity.class.getName(), summaryIntent.getComponent().getClassName());
        be.mt.fourtalk.activity.CallSummaryActivity rating = (be.mt.fourtalk.activity.CallSummaryActivity) Host.start(summaryIntent);
        // The rating screen is only used once its ratingReasons field is set.
        waitForReasons(rating);

        RatingBar stars = (RatingBar) rating.findViewById(R.id.cs_ratingbar);
        // Two stars lead to the comment screen, started for result, rather than straight to the
        // feedback screen.
        stars.setRating(2);
        Host.click(rating, R.id.button_done);
        Intent commentIntent = shadowOf(rating).getNextStartedActivityForResult().intent;
        assertEquals(be.mt.fourtalk.activity.CallSummaryCommentActivity.class.getName(), commentIntent.getComponent().getClassName());
        Activity comment = Host.start(commentIntent);
        Host.idle(50);
        String shown = Host.screen(comment);
        // The reasons depend on the stars: at two, this reason is listed and the cut-off reason is
        // not.
        assertTrue(shown, shown.contains("Only one side could hear"));
        assertFalse(shown, shown.contains("The call was cut off"));

        ListView reasons = (ListView) comment.findViewById(R.id.listView);
        // The last row, which reaches the backend as "other", opens a dialog asking for free text.
        reasons.performItemClick(null, reasons.getCount() - 1, reasons.getCount() - 1);
        Host.dialog(2000);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("crackling on my side");
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the text finishes the comment screen and starts the feedback screen directly.
        assertTrue(comment.isFinishing());
        Intent feedbackIntent = shadowOf(comment).getNextStartedActivity();
        assertEquals(be.mt.fourtalk.activity.CallSummaryFeedback.class.getName(), feedbackIntent.getComponent().getClassName());
        // Results are not delivered automatically here, so the comment's result is handed back to
        // the rating screen, which must then finish too.
        shadowOf(rating).receiveResult(commentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        assertTrue(rating.isFinishing());

        Activity feedback = Host.start(feedbackIntent);
        assertEquals(2f, ((RatingBar) feedback.findViewById(R.id.cs_ratingbar)).getRating(), 0f);
        // The feedback screen must close by itself within 2100 ms.
        Host.idle(2100);
        assertTrue(feedback.isFinishing());

        // The backend record must hold the direction, the stars, the reason and the comment text.
        Map<String, Object> summary = summaryOf("rater@example.org", 1);
        assertEquals("outgoing", summary.get("direction"));
        assertEquals(2, ((com.fasterxml.jackson.databind.JsonNode) summary.get("quality_rating")).asInt());
        assertEquals("other", ((com.fasterxml.jackson.databind.JsonNode) summary.get("rating_reasons")).asText());
        assertEquals("crackling on my side", ((com.fasterxml.jackson.databind.JsonNode) summary.get("comment")).asText());
    }

    @Test
    public void aShortCallShowsNoRatingScreenAHighRatingSkipsTheReasonsAndAskMeAgainOffStopsTheScreen() throws Exception {
        EventBus.getDefault().removeAllStickyEvents();
        Host.grantCallAndContactPermissions();
        Host.registerToMainScreen("quick.rater@example.org", "32470000802");

        assertEquals(null, call("+3224000124", 1000));

        be.mt.fourtalk.activity.CallSummaryActivity rating =
                (be.mt.fourtalk.activity.CallSummaryActivity) Host.start(call("+3224000125", 6500));
        waitForReasons(rating);
        // "Ask me again" switched off: no rating screen after the next calls.
        rating.mAskMe.setChecked(false);
        ((RatingBar) rating.findViewById(R.id.cs_ratingbar)).setRating(5);
        Host.click(rating, R.id.button_done);
        assertTrue(rating.isFinishing());
        assertEquals(be.mt.fourtalk.activity.CallSummaryFeedback.class.getName(),
                shadowOf(rating).getNextStartedActivity().getComponent().getClassName());
        // The done button must stay disabled after the press.
        assertFalse(rating.findViewById(R.id.button_done).isEnabled());
        Map<String, Object> summary = summaryOf("quick.rater@example.org", 1);
        assertEquals(5, ((com.fasterxml.jackson.databind.JsonNode) summary.get("quality_rating")).asInt());

        // With "ask me again" off, even a call past the threshold gets no rating screen.
        assertEquals(null, call("+3224000127", 6500));
    }

    /** Places a call to a number that answers, hangs up after holdMillis and returns the rating screen's intent, if any. */
    private static Intent call(String number, long holdMillis) throws Exception {
        // Clears the queue so only activities started by this call are scanned below.
        shadowOf(Host.app()).clearNextStartedActivities();
        BaseApplication.App.CallManager.makeCall(number);
        Call call = BaseApplication.App.CallManager.getCurrentCall();
        long end = System.currentTimeMillis() + 10000;
        while (call.getState() != Call.State.INCALL && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        assertEquals(Call.State.INCALL, call.getState());
        Host.idle(holdMillis);
        call.stopAsync();
        end = System.currentTimeMillis() + 10000;
        while (call.getState() != Call.State.FINISHED && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        assertEquals(Call.State.FINISHED, call.getState());
        Host.idle(200);
        Intent next;
        // Drains the started activities in order and returns the first whose class name contains
        // CallSummary; other screens are skipped, and null means none was started.
        while ((next = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().contains("CallSummary")) {
                return next;
            }
        }
        return null;
    }

    private static void waitForReasons(CallSummaryBaseActivity rating) {
        long end = System.currentTimeMillis() + 10000;
        while (rating.ratingReasons == null && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        assertNotNull(rating.ratingReasons);
    }

    /** The backend's record of the user's n-th call summary, once it holds a rating. */
    private static Map<String, Object> summaryOf(String login, int n) {
        // The summary list is read under the backend state's lock, and n = 1 takes the first value
        // in callSummaries' iteration order. A summary counts only once quality_rating holds a
        // JsonNode, so one stored before its rating arrives is waited past.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            State.User user = Host.backend().state.byLogin(login);
            synchronized (Host.backend().state) {
                if (user.callSummaries.size() >= n) {
                    Map<String, Object> summary = (Map<String, Object>) user.callSummaries.values().toArray()[n - 1];
                    if (summary.containsKey("quality_rating") && summary.get("quality_rating") instanceof com.fasterxml.jackson.databind.JsonNode) {
                        return summary;
                    }
                }
            }
            Host.idle(50);
        }
        throw new AssertionError("no rated call summary for " + login);
    }
}
