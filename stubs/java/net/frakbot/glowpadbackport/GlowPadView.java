// A stand-in for the GlowPadBackport library's GlowPadView, written from its callers here: instead
// of the swipe pad it shows an answer half (left) and a decline half (right) and reports a tap.
package net.frakbot.glowpadbackport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class GlowPadView extends View {

    private static final int TARGET_ANSWER = 0;
    private static final int TARGET_DECLINE = 2;

    private final Paint mAnswerPaint = new Paint();
    private final Paint mDeclinePaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTriggerListener mOnTriggerListener;

    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    public GlowPadView(Context context) {
        this(context, null);
    }

    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnswerPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        mDeclinePaint.setColor(Color.rgb(0xC6, 0x28, 0x28));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    public void ping() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int half = getWidth() / 2;
        int height = getHeight();
        canvas.drawRect(0, 0, half, height, mAnswerPaint);
        canvas.drawRect(half, 0, getWidth(), height, mDeclinePaint);
        float textY = (height - mTextPaint.ascent() - mTextPaint.descent()) / 2;
        canvas.drawText("Answer", half / 2f, textY, mTextPaint);
        canvas.drawText("Decline", half + (getWidth() - half) / 2f, textY, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mOnTriggerListener != null) {
            mOnTriggerListener.onTrigger(this, event.getX() < getWidth() / 2f ? TARGET_ANSWER : TARGET_DECLINE);
        }
        return true;
    }
}
