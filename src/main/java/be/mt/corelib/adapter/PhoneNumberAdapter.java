/*
 * Lists a contact's phone numbers from a Phone data cursor, each with its number stripped of
 * separators, its type label and, for numbers found in the tagged identity map, a presence icon
 * chosen by ContactsWithIndexHeaderAdapter. newView inflates and fills a row, and bindView refills
 * recycled rows through the same fillView.
 */
package be.mt.corelib.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.cherry.contacts.ContactsUtil;

import java.util.HashMap;

public class PhoneNumberAdapter extends CursorAdapter
{
    private HashMap<String, Long> mTaggedIdentities;

    public PhoneNumberAdapter(Context context, Cursor c)
    {
        super(context, c);
        // Loaded only once, so numbers tagged later are not shown as tagged until a new adapter is
        // created.
        mTaggedIdentities = ContactsUtil.getTaggedIdentityValues(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        fillView(context, cursor, view);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.phone_number_dialog_list_item, parent, false);
        fillView(context, cursor, view);
        return view;
    }

    private void fillView(Context context, Cursor cursor, View view)
    {
        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        TextView tvNumber = (TextView)view.findViewById(R.id.phone_number);
        // Separators are stripped only for display; the raw cursor value is still the map key
        // below.
        tvNumber.setText(PhoneNumberUtils.stripSeparators(number));

        // The lookup uses the number exactly as stored, so a number formatted differently from the
        // tagged value does not match.
        if(mTaggedIdentities.containsKey(number))
        {
            ImageView ivTagged = (ImageView)view.findViewById(R.id.iv_tagged);
            int drawableId = ContactsWithIndexHeaderAdapter.getIconDrawableId(String.valueOf(mTaggedIdentities.get(number)));
            ivTagged.setImageResource(drawableId);
            ivTagged.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hidden explicitly so a recycled row does not keep an earlier number's icon.
            view.findViewById(R.id.iv_tagged).setVisibility(View.GONE);
        }

        TextView type = (TextView)view.findViewById(R.id.phone_number_type);
        // An empty custom label is passed, so the label comes from the numeric type alone.
        type.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), ""));
    }
}
