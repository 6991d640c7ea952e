/*
 * Tracks whether the device's phone number has been verified by SMS code, keeping a verified flag
 * and a count of code requests in one private preferences file. The provisioning checks send an
 * unverified user to a first-code-request screen when no code has been requested yet, otherwise to
 * the verify activity. requestCode caps and counts code requests, while verifyCode hands the code
 * to a subclass and, if it is accepted, saves the flag and re-runs the manager's check. A
 * broadcast receiver pulls candidate codes out of incoming SMS and tries them in a background
 * task, reporting start and finish to an optional listener through synchronized shared state.
 */
package be.mt.corelib.provisioning.check;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.activity.FirstCodeRequestActivity;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.VerificationApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.util.AsyncTaskUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class VerificationCheck extends ProvisioningCheck {

	/**
	 * Cap on code requests used by the constructor that takes no explicit limit.
	 */
	protected static final int DEFAULT_MAX_SMS_REQUEST_COUNT = 6;

	/**
	 * Name of the preferences file; the two keys below are entries inside it, and onReset removes
	 * both.
	 */
	protected final String KEY_VERIFICATION_NAME = "VerificationCheck.PREFERENCES";
	protected final String KEY_VERIFICATION_VERIFIED = "VerificationCheck.PREFERENCE_VERIFIED";
	protected final String KEY_VERIFICATION_CODE_REQUEST_COUNT = "VerificationCheck.PREFERENCE_CODE_REQUEST_COUNT";

	protected final Context mContext;
	protected final AuthManager mAuthManager;
	protected final Class<? extends Activity> mVerifyActivityClass;
	protected final RemoteApiProvider mRemote;
	protected final AppInfo mAppInfo;
	protected final int mMaxSmsRequestCount;
	protected final SmsCodeParser mSmsCodeParser;

	/**
	 * Result of the last automatic run, kept so a caller that attaches late can still read it;
	 * null both before any run ends and after a failed run.
	 */
	private Intent mAutoVerificationResult = null;
	/**
	 * True between the started and finished notifications, so setAutoVerificationListener can
	 * replay the start event to a listener set mid-run.
	 */
	private boolean mAutoVerificationOngoing = false;
	private AutoVerificationListener mAutoVerificationListener;

	public VerificationCheck(Context context, AuthManager authManager, RemoteApiProvider remote, AppInfo appInfo,
			Class<? extends Activity> verifyActivityClass, int maxSmsRequestCount, SmsCodeParser smsCodeParser)
	{
		mContext = context;
		mAuthManager = authManager;
		mVerifyActivityClass = verifyActivityClass;
		mMaxSmsRequestCount = maxSmsRequestCount;
		mRemote = remote;
		mAppInfo = appInfo;
		// A null parser falls back to the four-digit default parser.
		mSmsCodeParser = (smsCodeParser == null) ? new DefaultSmsCodeParser() : smsCodeParser;
	}

	public VerificationCheck(Context context, AuthManager authManager, RemoteApiProvider remote, AppInfo appInfo,
			Class<? extends Activity> verifyActivityClass, SmsCodeParser smsCodeParser)
	{
		this(context, authManager, remote, appInfo, verifyActivityClass, DEFAULT_MAX_SMS_REQUEST_COUNT, smsCodeParser);
	}

	@Override
	public void onProvisioningCheck(ProvisioningManager manager) throws ProvisioningException {

		SharedPreferences preferences = mContext.getSharedPreferences(KEY_VERIFICATION_NAME, Context.MODE_PRIVATE);
		if (!isVerified(preferences)) {
			int requestCount = getCodeRequestCount(preferences);
			// no code has been requested yet
			if (requestCount == 0) {
				// A count of zero means no SMS was ever requested, so the user is sent to
				// FirstCodeRequestActivity instead of the verify screen.
				throw new FirstCodeRequestException(mContext);
			} else {
				throw new ProvisioningException(getIntent());
			}
		}
	}

	@Override
	public void onProvisioning(ProvisioningManager manager) throws ProvisioningException, IOException {

		SharedPreferences preferences = mContext.getSharedPreferences(KEY_VERIFICATION_NAME, Context.MODE_PRIVATE);
		if (!isVerified(preferences)) {
			// The verified flag was read before this call, so this method still throws below even
			// if requestFirstCodeIfRequired records the number as verified.
			requestFirstCodeIfRequired();
			throw new VerificationException(getIntent(), VerificationException.Reason.WRONG_CODE);
		}
	}

	public void requestFirstCodeIfRequired() throws FirstCodeRequestException, ProvisioningException {

		SharedPreferences preferences = mContext.getSharedPreferences(KEY_VERIFICATION_NAME, Context.MODE_PRIVATE);
		int requestCount = getCodeRequestCount(preferences);
		// Acts only before the first request; later requests go through requestCode directly.
		if (requestCount == 0) {
			try {
				requestCode();
			} catch (AlreadyVerifiedException e) {
				// The server already treats the number as verified, so the flag is saved and
				// nothing is thrown.
				setVerified(true, preferences);
			} catch (IOException e) {
				// A network failure on the first request sends the user back to the
				// first-code-request screen.
				throw new FirstCodeRequestException(mContext);
			}
		}

	}

	@Override
	public void onReset(ProvisioningManager manager) {

		SharedPreferences preferences = mContext.getSharedPreferences(KEY_VERIFICATION_NAME, Context.MODE_PRIVATE);

		// clear verification data from preferences
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(KEY_VERIFICATION_VERIFIED);
		editor.remove(KEY_VERIFICATION_CODE_REQUEST_COUNT);
		// commit writes synchronously, so the cleared state is stored before onReset returns.
		editor.commit();
	}

	public interface SmsCodeParser {
		public String getVerificationCode(SmsMessage message);
	}

	/**
	 * Returns the first run of exactly four digits that is not part of a longer number. For "Code
	 * 12345 or 6789", the run "1234" is skipped because '5' follows, the run then grows to five
	 * digits and cannot match until a non-digit resets it, and "6789" is returned at the end of
	 * the text.
	 */
	public class DefaultSmsCodeParser implements SmsCodeParser {
		private final char[] VALID_CHARS = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };

		private static final int CODE_LENGTH = 4;

		public String getVerificationCode(SmsMessage message) {

			String msg = message.getMessageBody().toString();
			final int length = msg.length();
			// A body shorter than four characters cannot hold a code.
			if (length < CODE_LENGTH) {
				return null;
			}

			String verificationCode = "";
			for (int i = 0; i < length; ++i) {
				char c = msg.charAt(i);
				if (isValid(c)) {
					verificationCode += c;
				} else {
					verificationCode = "";
				}

				if (verificationCode.length() == CODE_LENGTH) {

					// Accepts the run only at the end of the text or before a non-digit, so four
					// digits taken from a longer number never match.
					if (i == length - 1 || !isValid(msg.charAt(i + 1))) {
						return verificationCode;
					} else {
						continue;
					}
				}
			}

			return null;
		}

		private boolean isValid(char c) {
			boolean valid = false;
			for (char validChar : VALID_CHARS) {
				if (validChar == c) {
					valid = true;
					break;
				}
			}

			return valid;
		}
	}

	/**
	 * Replays the start event so a listener attached during a run still sees it.
	 */
	public synchronized void setAutoVerificationListener(AutoVerificationListener listener) {
		mAutoVerificationListener = listener;
		if (listener != null && mAutoVerificationOngoing) {
			listener.onAutoVerificationStarted();
		}
	}

	public synchronized Intent getAutoVerifiedResult() {
		return mAutoVerificationResult;
	}

	protected synchronized void notifyAutoVerificationStarted() {
		mAutoVerificationOngoing = true;
		if (mAutoVerificationListener != null) {
			mAutoVerificationListener.onAutoVerificationStarted();
		}
	}

	/**
	 * The result is stored before the callbacks run, and the ongoing flag is cleared only after
	 * them; a null result is reported as a failure.
	 */
	protected synchronized void notifyAutoVerificationFinished(Intent verifyResult) {
		mAutoVerificationResult = verifyResult;
		if (mAutoVerificationListener != null) {
			if (verifyResult == null) {
				mAutoVerificationListener.onAutoVerificationFailed();
			} else {
				mAutoVerificationListener.onAutoVerificationSucceeded(verifyResult);
			}
		}
		mAutoVerificationOngoing = false;
	}

	protected Intent getIntent() {
		return new Intent(mContext, mVerifyActivityClass);
	}

	protected boolean isVerified(SharedPreferences preferences) {
		return preferences.getBoolean(KEY_VERIFICATION_VERIFIED, false);
	}

	protected void setVerified(boolean verified, SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_VERIFICATION_VERIFIED, verified);
		editor.commit();
	}

	protected int getCodeRequestCount(SharedPreferences preferences) {
		return preferences.getInt(KEY_VERIFICATION_CODE_REQUEST_COUNT, 0);
	}

	/**
	 * Only requestCode raises the count; onReset removes it.
	 */
	private void setCodeRequestCount(int count, SharedPreferences preferences) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(KEY_VERIFICATION_CODE_REQUEST_COUNT, count);
		editor.commit();
	}

	/**
	 * Subclasses return normally when the code is accepted and throw to reject it; verifyCode
	 * saves the verified flag only after a normal return.
	 */
	protected abstract void doVerifyCode(String code) throws VerificationException, ProvisioningException, IOException, AlreadyVerifiedException;

	public Intent verifyCode(ProvisioningManager manager, String code) throws ProvisioningException, IOException, AlreadyVerifiedException {

		doVerifyCode(code);

		SharedPreferences preferences = mContext.getSharedPreferences(KEY_VERIFICATION_NAME, Context.MODE_PRIVATE);
		setVerified(true, preferences);

		// Runs the manager's checks again so the caller gets the next intent to show.
		return manager.check();
	}

	public boolean isNumberVerified() throws ProvisioningException, IOException {

		try {
			OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
			VerificationApi verificationApi = mRemote.getVerificationApi();
			return verificationApi.isNumberVerified(token.getUsername(), token.getPasswordHash());
		} catch (CredentialsException e) {
			// Rejected credentials drop the cached token, and the caller sees only an IOException.
			mAuthManager.invalidateAuthToken(OspreyToken.class);
			throw new IOException();
		}
	}

	public void requestCode() throws MaxCodeRequestsException, AlreadyVerifiedException, ProvisioningException,
			IOException {

		SharedPreferences preferences = mContext.getSharedPreferences(KEY_VERIFICATION_NAME, Context.MODE_PRIVATE);
		int requestCount = getCodeRequestCount(preferences);
		// Example with a cap of 6: a stored count of 6 throws here, while a count of 5 sends the
		// request and stores 6.
		if (requestCount >= mMaxSmsRequestCount) {
			throw new MaxCodeRequestsException(getIntent(), mMaxSmsRequestCount);
		}

		try {
			doRequestCode();
		} catch (AlreadyVerifiedException e) {
			// The flag is saved before the exception is rethrown, and the count is left unchanged.
			setVerified(true, preferences);
			throw e;
		}

		// The count goes up only after doRequestCode returns, so failed requests do not use up the
		// limit.
		setCodeRequestCount(requestCount + 1, preferences);
	}

	protected void doRequestCode() throws AlreadyVerifiedException, ProvisioningException, IOException {
		try {
			OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
			VerificationApi verificationApi = mRemote.getVerificationApi();
			verificationApi.requestVerificationSms(token.getUsername(), token.getPasswordHash(), false,
					mAppInfo.flavour);
		} catch (CredentialsException e) {
			// Clears the stored credentials and routes the user to the auth manager's screen.
			mAuthManager.clearCredentials();
			throw new ProvisioningException(mAuthManager.getIntent(), e);
		} catch (IdentityAreadyVerifiedException e) {
			// Turns the remote API's exception into this class's checked AlreadyVerifiedException.
			throw new VerificationCheck.AlreadyVerifiedException();
		}
	}

	public static class VerificationException extends ProvisioningException
	{
		private static final long serialVersionUID = 1L;

		public enum Reason
		{
			WRONG_CODE,
			MAX_ATTEMPTS,
			MAX_DEVICES,
			PENDING_ORDER_EXISTS,
			NACK_ERROR,
			IDENTITY_VERIFICATION_EXPIRED,
			IDENTITY_NOT_FOUND
		}

		/**
		 * Holds the Reason passed to the constructor, despite its name.
		 */
		private Reason mCause;

		public VerificationException(Intent intent, Reason result)
		{
			super(intent, "Invalid verification code");
			mCause = result;
		}

		public Reason getReason()
		{
			return mCause;
		}
	}

	public class MaxCodeRequestsException extends ProvisioningException {
		private static final long serialVersionUID = -1647068024270538374L;
		private final int mMaxRequests;

		public MaxCodeRequestsException(Intent intent, int maxRequestCount) {
			super(intent);
			mMaxRequests = maxRequestCount;
		}

		/**
		 * Returns the cap given at construction, not how many requests were made.
		 */
		public int getRequestsCount() {
			return mMaxRequests;
		}
	}

	public class AlreadyVerifiedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public class FirstCodeRequestException extends ProvisioningException {
		public FirstCodeRequestException(Context context) {
			super(new Intent(context, FirstCodeRequestActivity.class));
		}
	}

	/**
	 * Package-private entry point that lets the static receiver use this instance's parser.
	 */
	String getVerificationCode(SmsMessage message) {
		return mSmsCodeParser.getVerificationCode(message);
	}

	boolean isVerified(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(KEY_VERIFICATION_NAME, Context.MODE_PRIVATE);
		return isVerified(preferences);
	}

	public static class VerificationSmsReceiver extends BroadcastReceiver {
		/**
		 * Extra under which the SMS broadcast carries the raw PDUs as byte arrays.
		 */
		private static final String SMS_EXTRA_NAME = "pdus";

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();
			if (extras != null) {

				VerificationCheck check = BaseApplication.App.ProvisioningManager.getCheck(VerificationCheck.class);
				// Ignores the SMS when no VerificationCheck is registered or the number is already
				// verified.
				if (check == null || check.isVerified(context)) {
					return;
				}

				Object[] sms = (Object[]) extras.get(SMS_EXTRA_NAME);
				List<String> codes = getCodesFromPdus(check, sms);

				// Each PDU is parsed separately; the task starts only if at least one code was
				// found.
				if (codes.size() != 0) {
					AsyncTaskUtils.executeInParrallel(new AutoVerificationTask(check, codes));
				}
			}
		}

		private List<String> getCodesFromPdus(VerificationCheck check, Object[] sms) {
			List<String> codes = new ArrayList<String>();
			for (Object obj : sms) {
				SmsMessage message = SmsMessage.createFromPdu((byte[]) obj);
				String verificationCode = check.getVerificationCode(message);
				if (verificationCode != null) {
					codes.add(verificationCode);
				}
			}
			return codes;
		}
	}

	public interface AutoVerificationListener {
		void onAutoVerificationStarted();

		void onAutoVerificationFailed();

		void onAutoVerificationSucceeded(Intent verifyInfo);
	}

	private static class AutoVerificationTask extends AsyncTask<Void, Void, Intent> {

		private final VerificationCheck mCheck;
		private final List<String> mCodes;

		public AutoVerificationTask(VerificationCheck check, List<String> codes) {
			mCheck = check;
			mCodes = codes;
		}

		@Override
		protected void onPreExecute() {
			mCheck.notifyAutoVerificationStarted();
		}

		@Override
		protected Intent doInBackground(Void... params) {
			try {
				// Used as a probe. A normal return means the number is already verified, so the
				// task returns null. Otherwise it throws a ProvisioningException and the codes are
				// tried. The null manager is passed although onProvisioning does not read it.
				mCheck.onProvisioning(null);
			} catch (ProvisioningException e) {
				// Codes are tried in order. VerificationException must be caught before its parent
				// ProvisioningException. A rejected code ends the run with null, another
				// provisioning error returns its intent, and IO or already-verified errors move on
				// to the next code.
				for (String code : mCodes) {
					try {
						return mCheck.verifyCode(BaseApplication.App.ProvisioningManager, code);
					} catch (VerificationException e1) {
						return null;
					} catch (ProvisioningException e1) {
						return e1.getIntent();
					} catch (IOException e1) {
						// try the next code
						continue;
					} catch (AlreadyVerifiedException e1) {
						e1.printStackTrace();
						continue;
					}
				}
			} catch (IOException e) {
				// A network failure while probing is reported as a failed run.
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Intent result) {
			// Runs on the UI thread and passes the intent from manager.check() on success, or null
			// on failure, to the listener.
			mCheck.notifyAutoVerificationFinished(result);
		}
	}
}
