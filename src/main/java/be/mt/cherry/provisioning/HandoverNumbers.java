package be.mt.cherry.provisioning;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import be.mt.cherry.R;

/**
 * An OSPREY SCS Handover number as stored in the provider.
 * 
 */
public class HandoverNumbers implements BaseColumns {

	/**
	 * Redeclares the BaseColumns row id with the same "_id" value.
	 */
	public static final String _ID = "_id";

	/**
	 * MCC/MNC from the SCS response.
	 */
	public static final String MCC = "mcc";

	/**
	 * Comparative importance of this number relative in relation to other handover numbers.
	 */
	public static final String WEIGHT = "weight";

	/**
	 * For an individual handover number - the handover number itself (i.e. the
	 * phone number to dial).
	 */
	public static final String NUMBER = "number";

	/**
	 * The MIME type of the handover numbers directory.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.be.mt.cherry.handovernumber";

	/**
	 * MIME type of a single handover number row, as opposed to the directory type above.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.be.mt.cherry.handovernumber";

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = MCC + " ASC";

	/**
	 * The authority comes from a string resource, so each build flavor can use its own provider
	 * authority.
	 */
	public static String getAuthority(Context context) {
		return context.getString(R.string.config_provisioning_authority);
	}
	
	public static Uri getContentUri(Context context) {
		return Uri.parse("content://" + getAuthority(context) + "/handovernumbers");
	}
}
