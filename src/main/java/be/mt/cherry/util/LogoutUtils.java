/*
 * Logs the user out and shows the related dialogs. Logout asks the provisioning manager to reset,
 * which yields the intent to start next. It then deletes every stored OspreyServer row, optionally
 * tags that intent with one of the key constants as a boolean extra, starts it and finishes the
 * caller. The started activity calls checkLogoutIntent, which looks for those same keys to pick a
 * status dialog, so the constants are the link between the two sides.
 */
package be.mt.cherry.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.model.Status;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.util.DialogUtil;

public class LogoutUtils {

	/**
	 * This is given when the OSPREY account is locked/deleted, etc
	 */
	public static final String ENDUSER_ARCHIVED_OR_DELETED = "end_user_archived_or_deleted";

	/**
	 * This is given when logging in with the OSPREY Identity
	 */
	public static final String SUBSCRIBER_DELETED = "subscriber_user_deleted";

	/**
	 * This is given when logging in with the OSPREY Identity
	 */
	public static final String SUBSCRIBER_DISABLED = "subscriber_user_disabled";

	/**
	 * Extra Code for application being disabled
	 */
	public static final String DEVICE_DISABLED = Status.INACTIVE_CODE.DEVICE_DISABLED.toString();

	/**
	 * Extra key for a deleted device, taken from the status code name in the same way as
	 * DEVICE_DISABLED.
	 */
	public static final String DEVICE_DELETED = Status.INACTIVE_CODE.DEVICE_DELETED.toString();

	public static void logout(final Activity activity) {
		logoutIntent(activity, null);
	}

	/**
	 * dialogKey becomes an extra on the reset intent, so pass one of this class's key constants
	 * for checkLogoutIntent to recognise it.
	 */
	public static void logoutWithDialog(final Activity activity, final String dialogKey) {
		logoutIntent(activity, dialogKey);
	}

	private static void logoutIntent(final Activity activity, final String dialogKey) {
		final ProvisioningManager manager = BaseApplication.getProvisioningManager();

		// The intent launched after logout is the one returned by the reset itself.
		Intent intent = manager.reset();
		
		// remove account from DB
		DatabaseAccess<OspreyServer> repo = new  DatabaseAccess<>(activity.getApplicationContext(), OspreyServer.class);
		repo.deleteAll();
		
		// Without a key, the next activity shows no status dialog from checkLogoutIntent.
		if (dialogKey != null) {
			intent.putExtra(dialogKey, true);
		}

		activity.startActivity(intent);
		// Finishing removes the logged-out activity, so back navigation does not return to it.
		activity.finish();
	}
	
	public static AlertDialog showLogoutDialog(final Activity activity){
		
		final Context context=activity.getApplicationContext();
		
		final AlertDialog.Builder signOutDialog = new AlertDialog.Builder(activity);
		signOutDialog.setTitle(context.getString(R.string.dialog_title_signout));
		signOutDialog.setMessage(context.getString(R.string.dialog_msg_signout));
		signOutDialog.setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				logout(activity);
			}
		});
		signOutDialog.setNegativeButton(android.R.string.cancel, null);
		
		// show() both builds and displays the dialog, and the returned instance lets the caller
		// dismiss it later.
		AlertDialog alertDialog = signOutDialog.show();
		
		return alertDialog;
	}
	
	public static void showSuspendedDialog(final Activity activity, final boolean exitOnAccept){
		final Context context =activity.getApplicationContext();

		AlertDialog.Builder builder = DialogUtil.getBuilder(activity);
		// Back and outside taps are ignored, so the OK button is the only way out, and
		// exitOnAccept decides whether the activity closes with it.
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.dialog_enduser_status_pending_or_suspended_title));
		builder.setMessage(context.getString(R.string.dialog_enduser_status_pending_or_suspended_message));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(exitOnAccept){
					activity.finish();
				}
			}
		});
		builder.show();
	}
	
	public static void checkLogoutIntent(FragmentActivity activity) {
		final Context context =activity.getApplicationContext();
		
		Intent intent = activity.getIntent();
		// Checks run in a fixed order and only the first matching key shows a dialog. An intent
		// carrying both the archived key and a device key shows only the archived message.
		if (intent.hasExtra(ENDUSER_ARCHIVED_OR_DELETED)) {
			DialogUtil.showOkDialog(activity,
					context.getString(R.string.dialog_enduser_status_archived_or_deleted_title),
					context.getString(R.string.dialog_enduser_status_archived_or_deleted_message));
		} else if (intent.hasExtra(SUBSCRIBER_DELETED) || intent.hasExtra(SUBSCRIBER_DISABLED)) {
			// No dialog is shown for subscriber status changes
		} else if (intent.hasExtra(DEVICE_DELETED)) {
			// The device messages hold an [app name] placeholder that is replaced with the app's
			// name string.
			DialogUtil.showOkDialog(activity,
					context.getString(R.string.dialog_subscriber_status_deleted_title),
					context.getString(R.string.dialog_subscriber_status_deleted_message).replace("[app name]",
							context.getString(R.string.app_name)));
		} else if (intent.hasExtra(DEVICE_DISABLED)) {
			DialogUtil
					.showOkDialog(activity, context.getString(R.string.dialog_subscriber_status_disabled_title),
							context.getString(R.string.dialog_subscriber_status_disabled_message).replace("[app name]",
									context.getString(R.string.app_name)));
		}
	}
}
