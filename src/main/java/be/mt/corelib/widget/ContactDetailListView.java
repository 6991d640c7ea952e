/*
 * A vertical block made of a header text and an inner list of contact detail rows, both inflated
 * from one layout. The header comes from the optional header XML attribute or from setHeader.
 * addLine inflates a two-text row, attaches the click listener and tags the row with its first
 * text. Its overload also wires and shows the row's action button. clear() empties the rows, but
 * the hasLines flag stays true once any row has been added.
 */
package be.mt.corelib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.mt.cherry.R;

public class ContactDetailListView extends LinearLayout {

    private TextView mHeader;
    private String title;
    private LinearLayout mList;
    private LayoutParams mLayoutParams;
    /**
     * Set to true by addLine and never set back to false, so clear() does not reset it.
     */
    private boolean hasLines = false;
    private Context mContext;

    public ContactDetailListView(Context context) {
        super(context);
        mContext = context;
        initUI(context);
    }

    public ContactDetailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI(context);

        // Only this two-argument constructor reads XML attributes; a view built in code keeps the
        // header text from the layout until setHeader is called.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ContactDetailListView, 0, 0);

        if (typedArray != null) {

            title = typedArray.getString(R.styleable.ContactDetailListView_header);
            // initUI has already run, so mHeader is available when the attribute value is applied.
            setHeader(title);
            typedArray.recycle();
        }



    }

    /**
     * Stores the title and updates the header view whenever that view is present.
     */
    public void setHeader(String header) {
        title = header;
        if (mHeader != null) {
            mHeader.setText(header);
        }
    }

    private void initUI(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.widget_contact_detail_list, this);
        mHeader = (TextView) findViewById(R.id.widget_contact_detail_header);
        mList = (LinearLayout) findViewById(R.id.widget_contact_detail_list);

        // One params object is shared by every row, giving each full width and wrap-content
        // height.
        mLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public RelativeLayout addLine(String info1, String info2, View.OnClickListener listener) {
        // Passing mList with attachToRoot false makes the row's layout params resolve against the
        // list without adding it; the row is added explicitly further down.
        RelativeLayout lineLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.contact_detail_item, mList, false);
        TextView line1 = (TextView) lineLayout.findViewById(R.id.contact_detail_line_1);
        TextView line2 = (TextView) lineLayout.findViewById(R.id.contact_detail_line_2);
        line1.setText(info1);
        line2.setText(info2);
        lineLayout.setClickable(true);
        lineLayout.setOnClickListener(listener);
        // Both the row and its action button carry info1 as the tag, so one shared click listener
        // can tell from v.getTag() which entry was tapped.
        lineLayout.setTag(info1);
        mList.addView(lineLayout, mLayoutParams);
        hasLines = true;
        return lineLayout;
    }

    /**
     * Builds the row through the three-argument addLine, then sets the action button's listener,
     * icon and tag, and makes the button visible.
     */
    public RelativeLayout addLine(String info1, String info2, View.OnClickListener listener, final int actionIconResId, final View.OnClickListener actionListener) {
        RelativeLayout lineLayout = addLine(info1, info2, listener);
        ImageButton actionButton = (ImageButton) lineLayout.findViewById(R.id.contact_detail_action_button);

        if (actionButton != null) {
            actionButton.setOnClickListener(actionListener);

        } else {
            actionButton.setClickable(false);
        }
        actionButton.setImageResource(actionIconResId);
        actionButton.setTag(info1);
        actionButton.setVisibility(View.VISIBLE);
        return lineLayout;
    }

    public void clear() {
        // Only the rows are removed; the header text and hasLines are left as they are.
        mList.removeAllViews();
    }

    public boolean hasLines() {
        return hasLines;
    }
}
