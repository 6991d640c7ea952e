/*
 * Wraps a glow-pad control and turns its gestures into in-call accept or reject callbacks. When a
 * target is triggered, it reports true to the IncallAction.Listener only for target 0 and false
 * for any other target. While the view is attached and visible, a self-rescheduling runnable pings
 * the pad every 1500 ms, but skips the ping while the user holds the handle. The grab flag is the
 * state shared between the trigger callbacks and the ping loop. The loop starts in
 * onAttachedToWindow and is cancelled in onDetachedFromWindow.
 */
package be.mt.corelib.view.incallaction;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import be.mt.cherry.R;

import net.frakbot.glowpadbackport.GlowPadView;

public class GlowpadIncallAction extends FrameLayout implements IncallAction {

    /**
     * onTrigger compares the triggered index only against this value, so every other index,
     * including 2, reports a rejection.
     */
    private static final int TARGET_ACCEPT = 0;
    private static final int TARGET_REJECT = 2;
    /**
     * Used both as the delay before the first ping after attach and as the gap between later
     * pings.
     */
    private static final long PING_INTERVAL_MILLIS = 1500;

    private GlowPadView mGlowPad;
    private Handler mHandler;
    /**
     * Written by onGrabbed and onReleased and read by the ping runnable, so the pad is not pinged
     * while the user is dragging it.
     */
    private boolean mIsGrabbed = false;
    private Listener mIncallActionListener;

    public GlowpadIncallAction(Context context) {
        super(context);
        initialize(context);
    }

    public GlowpadIncallAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public GlowpadIncallAction(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Inflates the layout into this view so the glow pad is found as a child. The Handler is bound
     * to the looper of the thread that constructs the view.
     */
    private void initialize(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.incall_action_glowpad, this);
        //Glowpad
        mGlowPad = (GlowPadView) findViewById(R.id.glowpad);
        // mListener is a field initializer, and those run before the constructor body, so it is
        // already non-null when this line runs.
        mGlowPad.setOnTriggerListener(mListener);
        mHandler = new Handler();
    }

    @Override
    public void setIncallActionListener(Listener listener) {
        this.mIncallActionListener = listener;
    }

    private GlowPadView.OnTriggerListener mListener = new GlowPadView.OnTriggerListener() {

        public void onGrabbed(View v, int handle) {
            mIsGrabbed = true;
        }

        public void onReleased(View v, int handle) {
            mIsGrabbed = false;
        }

        public void onTrigger(View v, int target) {
            // Reports whether the accept target was the one triggered
            if (mIncallActionListener != null) {
                // For example, target 0 sends onAction(true) and target 2 sends onAction(false);
                // with no listener set, the trigger is dropped.
                mIncallActionListener.onAction(target == TARGET_ACCEPT);
            }
        }

        public void onGrabbedStateChange(View v, int handle) {}

        public void onFinishFinalAnimation() {}

    };


    /**
     * The runnable re-posts itself only while the view is visible. Once the view is hidden the
     * chain stops and only restarts on the next attach.
     */
    private Runnable mPingRunnable = new Runnable() {

        public void run() {

            if (getVisibility() == VISIBLE) {
                if (!mIsGrabbed) {
                    mGlowPad.ping();
                }
                // It still reschedules while the handle is grabbed, so pinging resumes by itself
                // after release.
                mHandler.postDelayed(mPingRunnable, PING_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        mHandler.postDelayed(mPingRunnable, PING_INTERVAL_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending ping so the runnable does not keep firing after the view leaves the
        // window.
        mHandler.removeCallbacks(mPingRunnable);
    }

}
