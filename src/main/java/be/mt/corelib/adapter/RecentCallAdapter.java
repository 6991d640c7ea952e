/*
 * Binds call log cursor rows to list item views that show the caller's name, number, number type,
 * a relative date, a call-type icon and the call duration. Each row is first bound from the call
 * log's cached columns. A background task then looks the number up in the contacts provider,
 * stores the result in a map shared by all tasks and rows, and updates the row only if that task
 * is still the row's latest one. Before any row is bound, the caller must supply the map of call
 * IDs through the two-argument changeCursor. Contact photos are requested through an image loader
 * held in a static field.
 */
package be.mt.corelib.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.MultiThreadUriImageLoader;
import be.mt.corelib.util.NumberFormater;
import be.mt.corelib.widget.SimpleQuickContactBadge;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The adapter reuses row views: newView builds a ContactHolder once per view, and bindView resets
 * it and fills it again for each cursor row.
 */
public class RecentCallAdapter extends SimpleCursorAdapter{
	
	private Calendar mCalendar;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private long mTodayInMillis;
	private long mYesterdayInMillis;
	private String mUnknownLabel;
	/**
	 * Maps call log _ID values to strings. Only whether a key is present is read, which marks the
	 * call as Ip2Ip.
	 */
	private HashMap<Long, String> mRecentCallOrigin;
	/**
	 * Keyed by the raw number string, and holds misses as entries with id -1, so a number is
	 * queried at most once per adapter. Pool threads and the UI thread both read it, so each
	 * access synchronizes on the map itself.
	 */
	private final HashMap<String,ContactInfo> mContactIdCache;
	/**
	 * Static, so it is shared by all instances, and each new adapter replaces it with a loader
	 * built from its own context.
	 */
	private static MultiThreadUriImageLoader mMultiThreadUriImageLoader;
	
	private class ContactHolder{
		private SimpleQuickContactBadge badge;
		private TextView callInfoName;
		private TextView callInfoDate;
		private TextView callInfoNumber;
		private TextView callInfoType;
		private TextView callInfoDuration;
		private ImageView callIcon;
		/**
		 * The task started by the most recent bind of this row. onPostExecute compares against it
		 * to reject stale results.
		 */
		private ContactIdAsyncLoad loadTask;
		public ContactHolder(View listItem) {
			badge = (SimpleQuickContactBadge) listItem.findViewById(R.id.quickContactBadge);
			callInfoName = (TextView) listItem.findViewById(R.id.call_info_name);
			callInfoDate = (TextView) listItem.findViewById(R.id.call_info_date);
			callInfoNumber = (TextView) listItem.findViewById(R.id.call_info_number);
			callInfoType = (TextView) listItem.findViewById(R.id.call_info_type);
			callInfoDuration = (TextView) listItem.findViewById(R.id.call_info_duration);
			callIcon = (ImageView) listItem.findViewById(R.id.call_icon);
		}
	}
	
	private class ContactInfo {
		private long id;
		private String name;
		private int type;
		
		public ContactInfo(long id, String name,int type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}
	}
	
	//Constants to value the cursor.
	private static final int INCOMING_CALL 	= 1;
	private static final int OUTGOING_CALL  = 2;
	private static final int MISSED_CALL 	= 3;
	private static final int VOICE_MAIL 	= 4;
	private static final int REJECTED 		= 5;
	private static final int REFUSED_LIST 	= 6;
	
	private class ContactIdAsyncLoad extends AsyncTask<String, Void, ContactInfo>{

		private String number;
		private boolean from_platform;
		/**
		 * Held weakly so that a pending lookup does not keep a discarded row holder reachable.
		 */
		private final WeakReference<ContactHolder> contactViewReference;
		private Context context;
		
		public ContactIdAsyncLoad(Context context, String number, boolean from_platform, ContactHolder holder) {
			this.context = context;
			this.number = number;
			this.from_platform = from_platform;
			contactViewReference = new WeakReference<ContactHolder>(holder);
		}
		
		@Override
		protected ContactInfo doInBackground(String... params) {
			
			ContactInfo contactInfo = null;
			
			synchronized (mContactIdCache) 
			{
				// An empty number skips the lookup, and the task returns null, which onPostExecute
				// ignores.
				if(number.length() > 0)
				{
					contactInfo = mContactIdCache.get(number);
					if(contactInfo == null)
					{
						try {
							Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
							Cursor contactLookupCursor = context.getContentResolver().query(uri, 
									new String[] {
											PhoneLookup._ID,
											PhoneLookup.DISPLAY_NAME,
											PhoneLookup.TYPE},null, null, null);
							
							
							if(contactLookupCursor != null)
							{
								long phoneContactID = -1;
								String phoneContactName = null;
								int phoneContactType = -1;
								
								// When several contacts match, the last row's values win. When
								// none match, the defaults stay, so a miss is cached as id -1 with
								// a null name.
								while(contactLookupCursor.moveToNext())
								{
									phoneContactID = contactLookupCursor.getLong(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup._ID));
									phoneContactName = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
									phoneContactType = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.TYPE));
								}
								contactLookupCursor.close();
								
								contactInfo = new ContactInfo(phoneContactID, phoneContactName, phoneContactType);
								try{
									mContactIdCache.put(number, contactInfo );
								}catch(Exception e){
									DebugLog.e(DebugLog.CATEGORY_MAINACTIVITY, "a problem occured while loading '" + number + "' infos...");
								}
							}
						} catch (Exception e) {
							DebugLog.e(DebugLog.CATEGORY_MAINACTIVITY, "a problem occured while loading '" + number + "' infos...");
						}
					}
				}
			}
			
			return contactInfo;
		}
		
		@Override
		protected void onPostExecute(ContactInfo contactInfo) {
			// Misses and failed queries stop here, and the row keeps the text that bindView gave
			// it from the call log.
			if(contactInfo != null && contactInfo.id != -1){
				final long cId = contactInfo.id;
				ContactHolder holder = contactViewReference.get();
				// The holder may belong to a recycled row that now shows another call. Its view is
				// then left alone, since a newer task owns it.
				if(holder != null && holder.loadTask == this){
					holder.badge.setEnabled(true);
					
					// The empty string is the label used when the type is custom.
					CharSequence nType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), contactInfo.type, "");

					setCallInfo(holder, contactInfo.name, number, nType, from_platform);

					if (mContext.getResources().getBoolean(R.bool.config_feature_contact_badge_enabled)) {
					    //Launch quickcontactsbadge
					    holder.badge.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
					                      | Intent.FLAG_ACTIVITY_NO_HISTORY
					                      | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					            
					            intent.setData(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(cId)));
					            mContext.startActivity(intent);
							}
						});
					} else {
						//Disable quick contact
						holder.badge.setClickable(false);
					}

					try{
						Uri u = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,String.valueOf(cId));
						holder.badge.setTag(u.toString());
						mMultiThreadUriImageLoader.loadImage(u, holder.badge);
					}
					catch (SecurityException ex) {
						DebugLog.e("SecurityException in RecentCallAdapter", ex);
					}
				}
			}
		}
	};
	
	public RecentCallAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		
		mContext = context;
		// Replaces the static loader for every adapter, including ones already built.
		mMultiThreadUriImageLoader = new MultiThreadUriImageLoader(mContext.getContentResolver());
		
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mCalendar = Calendar.getInstance();
        // The day start is found by dropping the remainder of the local epoch milliseconds modulo
        // one day. This gives a boundary at local midnight. For example, in UTC, 90,000,000
        // ms leaves 3,600,000 ms, so today starts at 86,400,000.
        long msPassedToday = (mCalendar.getTimeInMillis() + mCalendar.get(Calendar.ZONE_OFFSET)
        		+ mCalendar.get(Calendar.DST_OFFSET)) % DateUtils.DAY_IN_MILLIS;
        mTodayInMillis = new Date(mCalendar
        		.getTimeInMillis() - msPassedToday).getTime();
        // The boundaries are computed once, here, so rows bound after midnight still use the day
        // on which the adapter was created.
        mYesterdayInMillis = mTodayInMillis - DateUtils.DAY_IN_MILLIS;

        mContactIdCache = new HashMap<String, ContactInfo>();
        
		mUnknownLabel = context.getResources().getString(R.string.unknown);
	}
	
	/**
	 * Must be used instead of the one-argument form. bindView reads mRecentCallOrigin without a
	 * null check, so the map has to be set before rows bind.
	 */
	public void changeCursor(Cursor cursor, HashMap<Long, String> origin) {
		super.changeCursor(cursor);
		mRecentCallOrigin = origin;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder was attached by newView. Every field is cleared next because the view may
		// still show a previous row.
		ContactHolder holder = (ContactHolder) view.getTag();
		holder.callInfoName.setText("");
		holder.callInfoNumber.setText("");
		holder.callInfoNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		holder.callInfoDate.setText("");
		holder.callInfoType.setText("");
		
		holder.badge.resetImage();
		holder.badge.setOnClickListener(null);
		// Dropping the old task here means a lookup still running for the previous row fails the
		// holder.loadTask check and leaves this row alone.
		holder.loadTask = null;
		if (holder.callInfoDuration != null) {
			holder.callInfoDuration.setText("");
		}
		
		boolean wasIp2IpCall = mRecentCallOrigin.containsKey(cursor.getLong(cursor.getColumnIndex(Calls._ID)));
		
		String name =  cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));
		String number =  cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
		long date =  cursor.getLong(cursor.getColumnIndex(Calls.DATE));
		int type =  cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
		int duration = cursor.getInt(cursor.getColumnIndex(Calls.DURATION));
		CharSequence nType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),cursor.getInt(cursor.getColumnIndex(Calls.CACHED_NUMBER_TYPE)),"");
		
		ContactInfo contactInfo;
		synchronized (mContactIdCache) {
			// Only an earlier lookup fills the cache. On first sight the name comes from the call
			// log's CACHED_NAME column, and a cached miss replaces it with null.
			contactInfo = mContactIdCache.get(number);
		}
		
		if(contactInfo != null){
			name = contactInfo.name;
		}
		
		holder.callInfoDate.setText(getShortDateForToday(date));
		// A null number is passed as "-1", which takes setCallInfo's unknown-number branch.
		setCallInfo(holder, name, number != null ? number : "-1", nType, wasIp2IpCall);
		
		if(contactInfo != null && contactInfo.id != -1 && mContext.getResources().getBoolean(R.bool.config_feature_contact_badge_enabled)){
			final long cId = contactInfo.id;
			holder.badge.setEnabled(true);
		    
		    //Launch quickcontactsbadge
		    holder.badge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
		                      | Intent.FLAG_ACTIVITY_NO_HISTORY
		                      | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		            intent.setData(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(cId)));
		            mContext.startActivity(intent);
				}
			});
		    
			try{
				Uri u = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,String.valueOf(cId));
				holder.badge.setTag(u.toString());
				mMultiThreadUriImageLoader.loadImage(u, holder.badge);
			} catch (SecurityException ex) {
				DebugLog.e("SecurityException in bindView", ex);
			}
		} else {
			holder.badge.setClickable(false);
		}
		
		// Only three call types get an icon. For the other types, the icon is cleared.
		switch (type) {
		case OUTGOING_CALL:
			holder.callIcon.setImageResource(R.drawable.sym_call_outgoing);
			break;
		case INCOMING_CALL:
			holder.callIcon.setImageResource(R.drawable.sym_call_incoming);
			break;
		case MISSED_CALL:
			holder.callIcon.setImageResource(R.drawable.sym_call_missed);
			break;
		default:
			holder.callIcon.setImageDrawable(null);
			break;
		}
		
		// A task is started even on a cache hit. It then returns the cached entry at once and
		// applies the same information again.
		if(number != null && number.length()>0){
			holder.loadTask = new ContactIdAsyncLoad(mContext, number, wasIp2IpCall, holder);
			holder.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			setCallInfo(holder, null, "-1", nType, wasIp2IpCall);
		}

		//Show call duration
		if (holder.callInfoDuration != null) {
			// Worked example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
			// "01:02:05", while 125 seconds gives "02:05". Hours wrap at 24, so 90000 seconds
			// shows "01:00:00".
			int seconds = duration % 60;
	        int minutes = (duration / 60) % 60;
	        int hours = (duration / 3600) % 24;
	        String durationS = "";
	        
	        if (hours > 0) {
	        	durationS = String.format("%02d:%02d:%02d", hours, minutes, seconds);
	        }else{
	        	durationS = String.format("%02d:%02d", minutes, seconds);
	        }
	        
			holder.callInfoDuration.setText(durationS);
		}
	}

	private void setCallInfo(ContactHolder holder, String name, String number, CharSequence nType, boolean fromPlatform) {
		// "-1" and "-2" are handled as having no number. A name longer than one character is still
		// shown, with the unknown label beneath it. Otherwise only the unknown label appears and
		// the other lines are blank.
		if(number.equals("-1") || number.equals("-2"))
		{
			if(name != null && name.length() > 1)
			{
				holder.callInfoName.setText(name);
				holder.callInfoNumber.setText(mUnknownLabel);
			}
			else
			{
				holder.callInfoName.setText(mUnknownLabel);
				holder.callInfoNumber.setText("");
				holder.callInfoType.setText("");
			}
		}
		else
		{
			// A null name, which comes from an empty CACHED_NAME or a cached miss, puts the
			// formatted number in the name line and the unknown label in both the number and type
			// lines.
			if(name == null){
				holder.callInfoName.setText(NumberFormater.formatForDisplay(number, mContext));
				holder.callInfoNumber.setText(mUnknownLabel);
				holder.callInfoType.setText(mUnknownLabel);
			}else{
				// A blank name falls back to the formatted number but keeps the number type label
				// below.
				if(TextUtils.isEmpty(name.trim())){
					holder.callInfoName.setText(NumberFormater.formatForDisplay(number, mContext));
					
					holder.callInfoNumber.setText(mUnknownLabel);
				}else{
					holder.callInfoName.setText(name);
					
					holder.callInfoNumber.setText(NumberFormater.formatForDisplay(number,mContext));
				}
				
				holder.callInfoType.setText(nType == null ? mContext.getResources().getString(R.string.unknown) : nType);
			}
			
			// If both feature flags are on, a platform call gets two leading spaces and the logo
			// drawable from the second block replaces the first block's icon. The space separates
			// the text from its left drawable.
			if(mContext.getResources().getBoolean(R.bool.config_feature_display_call_origin_ip2ip)){
				if(fromPlatform){
					holder.callInfoName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_platform, 0, 0, 0);
					holder.callInfoName.setText(" " + holder.callInfoName.getText());
				}else{
					holder.callInfoName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			} 
			
			if(mContext.getResources().getBoolean(R.bool.config_feature_use_recent_call_origin_for_calls_made_by_app)){
				if(fromPlatform){
					holder.callInfoName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logo, 0, 0, 0);
					holder.callInfoName.setText(" " + holder.callInfoName.getText());
				}else{
					holder.callInfoName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent, so the root layout parameters of the row layout are not
		// applied from the list.
		View rowView = mLayoutInflater.inflate(R.layout.recent_item, null);
		
		ContactHolder holder = new ContactHolder(rowView);
		
		if(rowView != null){
			rowView.setTag(holder);
		}
		
		return rowView;
	}
	
	private String getShortDateForToday(long milliSeconds) {
		String s;
		// The comparisons are strict: a call stamped exactly at today's midnight boundary falls
		// into the yesterday branch, and one exactly at yesterday's boundary shows as an older
		// date. For example, with today starting at 86,400,000, a call at 86,400,001 reads as
		// today.
		if (milliSeconds > mTodayInMillis) { // Today
		    // Get localized date string
		    s = mContext.getString(R.string.recentcall_date_today) 
		    		+ " "
		    		+ DateUtils.formatDateTime(mContext, milliSeconds, 
		    				DateUtils.FORMAT_SHOW_TIME);
		} else if (milliSeconds > mYesterdayInMillis) { // Yesterday
		    // Get localized date string
		    s = mContext.getString(R.string.recentcall_date_yesterday)
		    		+ " "
		    		+ DateUtils.formatDateTime(mContext, milliSeconds, 
		    				DateUtils.FORMAT_SHOW_TIME);
		} else { // Older
		    // Get localized date string
			String date = DateUtils.formatDateTime(mContext, milliSeconds,
					DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
			
		    // For calls older than yesterday, the abbreviated date appears alone unless the
		    // recents-show-time flag appends the clock time.
		    s = date + (mContext.getResources().getBoolean(R.bool.config_feature_recents_show_time)
		    			? " " + DateUtils.formatDateTime(mContext, milliSeconds, DateUtils.FORMAT_SHOW_TIME)
		    			: "");
		}
		return s;
	}
}
