/*
 * An on-screen keypad: it inflates a layout, collects every ImageButton under its container and
 * forwards each button's String tag to the registered click or long-click listener. The handlers
 * read the listener fields when an event fires, so listeners can be set at any time after
 * construction. Buttons are collected and wired only outside the layout editor.
 * setButtonsBackground applies one background resource to all collected buttons.
 */
package be.mt.corelib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TableLayout;

import be.mt.cherry.R;

import java.util.ArrayList;
import java.util.List;

public class KeypadView extends FrameLayout {
    private OnClickKeypadListener mOnClickKeypadListener;
    private OnLongClickKeypadListener mOnLongClickKeypadListener;
    /**
     * Filled only when not in edit mode; setButtonsBackground iterates it.
     */
    private List<ImageButton> mImageButtons;

    /**
     * Receives the pressed key's tag string. Returning true consumes the long press.
     */
    public interface OnLongClickKeypadListener {

        public boolean onLongClick(String character);

    }

    public interface OnClickKeypadListener {

        public void onClick(String character);

    }

    public KeypadView(Context context) {
        super(context);
        initView();
    }

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public KeypadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    private void initView() {
        View.inflate(getContext(), R.layout.keypad_widget, this);


        // Button listeners are only wired up outside the layout editor
        if (!isInEditMode()) {

            // The search starts from this container, so buttons outside it are not wired.
            TableLayout container = (TableLayout) findViewById(R.id.container);
            mImageButtons = findImageButtons(container);
            for (ImageButton button : mImageButtons) {
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOnClickKeypadListener != null) {
                            // Each button's tag must be a String naming its key, since it is cast
                            // here and passed on as the character.
                            mOnClickKeypadListener.onClick((String) v.getTag());
                        }

                    }

                });

                button.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        // With no listener registered, the long press is left unconsumed.
                        return mOnLongClickKeypadListener != null ? mOnLongClickKeypadListener.onLongClick((String) v.getTag()) : false;
                    }
                });
            }


        }
    }

    public void setOnClickKeypadListener(OnClickKeypadListener mOnClickListener) {
        this.mOnClickKeypadListener = mOnClickListener;
    }

    public void setOnLongClickKeypadListener(OnLongClickKeypadListener mOnLongClickListener) {
        this.mOnLongClickKeypadListener = mOnLongClickListener;
    }

    /**
     * Walks the tree depth-first in child order and flattens nested groups, so a table of rows
     * yields buttons row by row. An ImageButton is added as found, and its own children are not
     * searched.
     */
    private static List<ImageButton> findImageButtons(ViewGroup container) {
        List<ImageButton> imageButtons = new ArrayList<ImageButton>();
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageButton) {
                imageButtons.add((ImageButton) child);
            } else if (child instanceof ViewGroup) {
                imageButtons.addAll(findImageButtons((ViewGroup) child));
            }
        }
        return imageButtons;
    }

    /**
     * The same resource goes to every button; with id 0, the backgrounds are cleared.
     */
    public void setButtonsBackground(int keypadButtonBackgroundId) {
        for (ImageButton button : mImageButtons) {
            button.setBackgroundResource(keypadButtonBackgroundId);
        }

    }

}
