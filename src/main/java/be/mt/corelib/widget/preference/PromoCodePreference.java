/*
 * Lets the user enter a promo code in an edit-text dialog and redeem it with the remote service.
 * When the dialog closes with a positive result, the trimmed text is sent on a background task
 * while the preference is disabled, and afterwards a dialog activity reports success or the kind
 * of failure. The entered text is not persisted.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.remote.exception.NoSuchPromoCodeException;
import be.mt.corelib.remote.exception.PromoCodeAlreadyUsedException;
import be.mt.corelib.util.DialogActivityUtil;
import be.mt.corelib.util.PriorityAsyncTask;

import java.io.IOException;

public class PromoCodePreference extends EditTextPreference {

	private Context mContext;

	public PromoCodePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PromoCodePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PromoCodePreference(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		setPersistent(false);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if(positiveResult) {
			// Only a confirmed dialog sends a code; trimming keeps leading or trailing spaces from
			// reaching the service.
			new ActivatePromoCodeTask().execute(getEditText().getText().toString().trim());
		}	
	}

	private class ActivatePromoCodeTask extends PriorityAsyncTask<String, Void, Void> {

		/**
		 * Holds the checked exception caught in the background so onPostExecute can pick the
		 * dialog on the UI thread.
		 */
		private Exception mException;

		@Override
		protected void onPreExecute() {
			setEnabled(false);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				BaseApplication.App.ServicePreferenceManager.activatePromoCode(params[0]);
			} catch (IOException e) {
				mException = e;
			} catch (NoSuchPromoCodeException e) {
				mException = e;
			} catch (PromoCodeAlreadyUsedException e) {
				mException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			setEnabled(true);

			// NoSuchPromoCodeException shows the not-found message, PromoCodeAlreadyUsedException
			// the already-used message, and the remaining caught case, an IOException, the
			// no-internet dialog; no exception means success.
			if(mException != null) {
				if(mException instanceof NoSuchPromoCodeException) {
					Intent i = DialogActivity.getOkButtonIntent(mContext, R.string.dialog_title_no_such_promo, R.string.dialog_message_no_such_promo, null, null);	
					mContext.startActivity(i);
				} else if(mException instanceof PromoCodeAlreadyUsedException) {
					Intent i = DialogActivity.getOkButtonIntent(mContext, R.string.dialog_error_title, R.string.dialog_message_promo_already_used, null, null);
					mContext.startActivity(i);
				} else {
					Intent i = DialogActivityUtil.getNoInternetErrorDialog(mContext);	
					mContext.startActivity(i);
				}
			} else {
				Intent i = DialogActivity.getOkButtonIntent(mContext, R.string.dialog_title_promo_success, R.string.dialog_message_promo_success, null, null);	
				mContext.startActivity(i);
			}
		}
	}
}
