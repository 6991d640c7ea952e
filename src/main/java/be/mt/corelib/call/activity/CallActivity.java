/*
 * Drives the in-call screen for the call the call manager currently holds. On resume it fetches
 * that call, subscribes to its state changes and to sticky event-bus events, and starts a
 * once-a-second duration refresh and a background contact lookup. Each state change is moved onto
 * the UI thread, and updateState then refreshes the status text, buttons and incoming-call widget
 * from it. Hold, handover and contact loading run as background tasks whose fields also serve as
 * "already running" guards. onPause undoes every subscription, so listeners, tasks and the headset
 * receiver are active only while the screen is resumed.
 */
package be.mt.corelib.call.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import be.mt.cherry.R;
import be.mt.corelib.activity.BaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallService;
import be.mt.corelib.call.SipCore;
import be.mt.corelib.call.helper.HandoverHelper;
import be.mt.corelib.call.helper.HoldHelper;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.receiver.HeadsetStateReceiver;
import be.mt.corelib.strategy.DialogStrategy;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogUtil;
import be.mt.corelib.util.NumberFormater;
import be.mt.corelib.util.PermissionUtils;
import be.mt.corelib.util.PriorityAsyncTask;
import be.mt.corelib.view.BlinkingToggleButton;
import be.mt.corelib.view.incallaction.IncallAction;
import be.mt.corelib.widget.DialerView;

import de.greenrobot.event.EventBus;

public class CallActivity extends BaseActivity {

	/**
	 * Period of the duration label refresh; the runnable reposts itself with this delay after
	 * every run.
	 */
	private static final long DURATION_UPDATE_MILLIS = 1000;
	
	/**
	 * Request code passed to requestPermissions for the CALL_PHONE prompt.
	 */
	private static final int REQUEST_PHONE_PERMISSION = 1;
	/**
	 * Static so it survives from the permission dialog to the following onResume, which retries
	 * the handover once and then resets it.
	 */
	private static boolean mPhonePermissionsAsked = false;
	/**
	 * Written by the headset receiver and read by the tablet speaker logic. Being static, the last
	 * known value carries over into a new activity instance; it starts false, so a tablet forces
	 * the speaker button on until a plug event arrives.
	 */
	public static boolean HEADPHONES_PLUGGED_IN = false;
	
	private static String[] PERMISSION_PHONE = {Manifest.permission.CALL_PHONE};

	/**
	 * Extra holding a nested Intent that checkLaunchIntent starts on top of this screen.
	 */
	public static final String EXTRA_LAUNCH_INTENT = "CallActivity.EXTRA_LAUNCH_INTENT";
	/**
	 * Request code for that nested activity; when it returns, onActivityResult closes this screen
	 * if the call has ended meanwhile.
	 */
	public static final int LAUNCH_ACTIVITY_CODE = 0x13A;

	private Handler mHandler;
	private ToggleButton mDialerButton;
	private ToggleButton mHoldButton;
	private ToggleButton mMuteButton;
	private ToggleButton mSpeakerButton;
	private ToggleButton mHandoverButton;
	private TextView mContactNameLabel;
	private TextView mNumberLabel;
	private TextView mNumberType;
	private TextView mCallDurationLabel;
	private TextView mCallState;
	private ImageView mContactImage;
	private LinearLayout mStatusContainer;
	private View mIncomingActionLayout;
	private ViewSwitcher mContentViewSwitcher;
	private DialerView mDialer;
	/**
	 * Reassigned in every onResume from the call manager; most methods dereference it directly, so
	 * they rely on onResume having found a call.
	 */
	private Call mCall;
	/**
	 * Empty whenever the call is not in INCALL; the duration label appends the codec only when
	 * this is non-empty.
	 */
	private String mAudioCodec = "";

	private LoadContactInfoTask mLoadContactInfoTask;
	/**
	 * Non-null only while a hold request runs; cleared in onPostExecute or onCancelled, so further
	 * taps are ignored until then.
	 */
	private HoldTask mHoldTask;
	/**
	 * Same guard role as mHoldTask, for the handover to GSM.
	 */
	private HandoverTask mHandoverTask;
	private ScaleAnimation mStatusContainerSlideUpAnimation;
	private EventBus mEventBus = EventBus.getDefault();
	private HeadsetStateReceiver mHeadsetStateReceiver;
	/**
	 * Activity reference for the duration runnable, which passes it to Prefs as a Context.
	 */
	private CallActivity mThis;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.call_activity);
		
		mHandler = new Handler();
		mThis = this;
		
		mContactNameLabel = (TextView) findViewById(R.id.name);
		mNumberLabel = (TextView) findViewById(R.id.number);
		mNumberType = (TextView) findViewById(R.id.number_type);
		mCallDurationLabel = (TextView) findViewById(R.id.connectiontimer);
		mCallState = (TextView) findViewById(R.id.status);
		mContactImage = (ImageView) findViewById(R.id.contact_picture);
		mStatusContainer = (LinearLayout) findViewById(R.id.status_container);

		
		// Scales Y from 1 to 0 anchored at the top edge, so the status bar shrinks upward over 600
		// ms and is hidden in onAnimationEnd. setFillAfter keeps the collapsed frame until
		// setCallStateText clears the animation.
		mStatusContainerSlideUpAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mStatusContainerSlideUpAnimation.setDuration(600);
		mStatusContainerSlideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mStatusContainer.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mStatusContainerSlideUpAnimation.setFillAfter(true);

		mDialerButton = (ToggleButton) findViewById(R.id.dialer_button);
		mMuteButton = (ToggleButton) findViewById(R.id.mute_button);
		mSpeakerButton = (ToggleButton) findViewById(R.id.speaker_button);
		mHoldButton = (ToggleButton) findViewById(R.id.hold_button);
		mHandoverButton = (ToggleButton) findViewById(R.id.handover_button);

		findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hangup();
			}
		});

		mIncomingActionLayout = findViewById(R.id.incoming_action_layout);
		View incomingWidget = findViewById(R.id.incoming_action_widget);

		// Fails at creation if the layout's widget cannot deliver accept or reject callbacks,
		// since incoming calls could not be answered otherwise.
		if (!(incomingWidget instanceof IncallAction)) {
			throw new RuntimeException(
					"The view with id 'incoming_action_widget' must implement IncallAction");
		}

		((IncallAction) incomingWidget).setIncallActionListener(new IncallAction.Listener() {
			@Override
			public void onAction(boolean accepted) {
				if (accepted) {
					accept();
				} else {
					hangup();
				}
			}
		});

		mContentViewSwitcher = (ViewSwitcher) findViewById(R.id.contentViewSwitcher);
		mDialer = (DialerView) findViewById(R.id.dialerView);
		// Each key typed on the dialer is sent as one DTMF tone; only the first character of the
		// added text is used.
		mDialer.setOnModifiedDialledNumber(new DialerView.OnModifiedDialledNumber() {
			@Override
			public void onModifiedDialledNumber(String dialledNumber, String addedCharacter) {
				mCall.dtmf(addedCharacter.charAt(0));
			}
		});
		// Hardware volume keys adjust the voice-call stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Needed to display the activity over the lock screen, turn the
		// screen on and keep it on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Handles a nested launch request on first creation; onNewIntent covers later deliveries
		// to an existing instance.
		checkLaunchIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkLaunchIntent(intent);
	}

	/**
	 * When the extras carry EXTRA_LAUNCH_INTENT, starts that intent for a result, first copying
	 * the summary-intent extra onto it if present. Intents without the key are ignored.
	 */
	@SuppressWarnings("deprecation")
	private void checkLaunchIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		if (extras != null && extras.containsKey(EXTRA_LAUNCH_INTENT)) {
			// Assumes the key always maps to a non-null Intent.
			Intent launchIntent = (Intent)extras.getParcelable(EXTRA_LAUNCH_INTENT);
			if(extras.containsKey("Call.EXTRA_SUMMARY_INTENT")){
				launchIntent.putExtra("Call.EXTRA_SUMMARY_INTENT", (Parcelable)extras.getParcelable("Call.EXTRA_SUMMARY_INTENT"));
			}
			startActivityForResult(launchIntent, LAUNCH_ACTIVITY_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Close the screen once the call is gone
		if(mCall == null || mCall.getState() == Call.State.FINISHED){
			finish();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The call is looked up fresh on every resume, so a call that failed or ended while paused
		// is caught here before anything is bound to it.
		mCall = BaseApplication.App.CallManager.getCurrentCall();
		if (mCall == null) {
			// Ensure Service is stopped if call has failed (or disconnected
			// while the main activity is killed)
			CallService.forceStop(this);
			finish();
			return;
		} else if (mCall.getState() == Call.State.FINISHED && !mCall.getResultActionSet()) {
			// Ensure Service is stopped if call has disconnected
			// while the main activity is killed
			CallService.forceStop(this);
			finish();
			return;
		}

		// Uses the same monitor as the synchronized updateState, so this initial refresh cannot
		// interleave with another updateState call.
		synchronized (this) {
			mCall.addCallListener(mCallListener);
			updateState(mCall.getState());
		}
		
		disableHoldButtonIfNeed();

		mNumberLabel.setText(getFormatedNumber());
		// Starts the self-repeating duration refresh; onPause removes it.
		mHandler.postDelayed(mUpdateDurationRunnable, DURATION_UPDATE_MILLIS);
		mLoadContactInfoTask = new LoadContactInfoTask();
		mLoadContactInfoTask.execute();
		
		// Sticky registration also delivers the last posted voice-quality event at once, so the
		// handover button's blink state is right immediately after resume.
		mEventBus.registerSticky(this);
		
		// Check start state of speakerbutton
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean isHeadsetOn = audioManager.isWiredHeadsetOn();
		
		// On tablets the speaker button follows the headset: checked without a wired headset,
		// unchecked with one.
		if(BaseApplication.getInstance(getApplicationContext()).isRunningOnTablet()){
			updateSpeakerButton(!isHeadsetOn);
		}
		
		// Check for changes in headphones-state
		IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// A new receiver is created on each resume and unregistered in onPause, so at most one
		// registration exists at a time.
		mHeadsetStateReceiver = new HeadsetStateReceiver(new HeadsetStateReceiver.HeadsetStateReceiverCallback() {
			@Override
			public void onHeadsetStateChange(boolean plugged) {
				HEADPHONES_PLUGGED_IN = plugged;
				
				if(BaseApplication.getInstance(getApplicationContext()).isRunningOnTablet()){
					updateSpeakerButton(!plugged);
				}
			}
		});
		
		registerReceiver(mHeadsetStateReceiver, receiverFilter);
		
		// Applies the tablet default again from the static flag, which may still hold the result
		// of an earlier headset event.
		if(BaseApplication.getInstance(getApplicationContext()).isRunningOnTablet()){
			if(!HEADPHONES_PLUGGED_IN){
				mSpeakerButton.setChecked(true);
			}
		}
		
		// The activity resumes after the system permission dialog closes. If CALL_PHONE is now
		// granted, the handover is retried once; the flag is cleared either way so a denial does
		// not prompt again.
		if(mPhonePermissionsAsked){
			if(PermissionUtils.isCallPhonePermissionEnabled(this)){
				// Permission is granted (and user used the 'allow' in the
				// permission-dialog (instead of 'deny')
				onHandoverClicked(null);
			}
			mPhonePermissionsAsked = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCall != null) {
			mCall.removeCallListener(mCallListener);
		}

		mHandler.removeCallbacks(mUpdateDurationRunnable);
		mEventBus.unregister(this);

		if (mLoadContactInfoTask != null) {
			// Tasks are cancelled without interrupting their background work; their onCancelled
			// clears the guard field so a new task can start later.
			mLoadContactInfoTask.cancel(false);
		}

		if (mHoldTask != null) {
			mHoldTask.cancel(false);
		}
		
		if(mHandoverTask != null){
			mHandoverTask.cancel(false);
		}
		
		if(mHeadsetStateReceiver != null){
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is only logged here.
			try{
				unregisterReceiver(mHeadsetStateReceiver);
			}
			catch(IllegalArgumentException e){
				DebugLog.e("IllegalArgumentException while unregistering receiver", e);
			}
		}
	}
	
	/**
	 * Delivered by the event bus on the UI thread. When handover is available and the button can
	 * blink, it blinks exactly while the quality level is eVQRed.
	 */
	public void onEventMainThread(SipCore.EVoiceQualityLevel voiceQuality){
		if(mCall.getHandoverAvailable() && mHandoverButton instanceof BlinkingToggleButton){
			BlinkingToggleButton blinkingButton = (BlinkingToggleButton)mHandoverButton;
			blinkingButton.setBlinking(voiceQuality == SipCore.EVoiceQualityLevel.eVQRed);
		}
	}

	/**
	 * Carries a state reported by the call listener into updateState on the UI thread.
	 */
	private class UpdateStateJob implements Runnable {

		private final Call.State mState;

		public UpdateStateJob(Call.State state) {
			mState = state;
		}

		public void run() {
			updateState(mState);
		}

	}

	/**
	 * FINISHED closes the screen unless the call has a result action set; in that case the screen
	 * stays and shows the hangup state. Otherwise every part of the UI is refreshed from this one
	 * state value.
	 */
	private synchronized void updateState(Call.State state) {
		if (state == Call.State.FINISHED && !mCall.getResultActionSet()) {
			finish();
		} else {
			updateKeyguard(state);
			updateCallState(state);
			updateDialerButton(state);
			updateHoldButton(state);
			updateMuteButton(state);
			updateHandoverButton(state);
			updateIncomingWidget(state);
			updateAudioCodec(state);
		}
	}

	private void updateKeyguard(Call.State state) {
		// Dismisses the keyguard once the call is connected; before that the window only shows
		// over the lock screen.
		if (state == Call.State.INCALL) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}

	private void updateAudioCodec(Call.State state) {
		if (state == Call.State.INCALL) {
			// Read once per state change, so the label shows the codec reported when INCALL was
			// entered.
			mAudioCodec = SipCore.getInstance().getAudioCodec0();
		} else {
			mAudioCodec = "";
		}
	}

	/**
	 * Maps each state to a status text; in INCALL without hold the status bar collapses instead.
	 */
	private void updateCallState(Call.State state) {

		switch (state) {

		case INITIAL: {
			setCallStateText(R.string.incallactivity_call_status_connecting);
			break;
		}

		case RINGING: {
			Call.Direction direction = mCall.getDirection();
			// An outgoing call shows the ringing text while the far end rings; an incoming one
			// shows the calling text.
			if (direction == Call.Direction.OUTGOING) {
				setCallStateText(R.string.incallactivity_call_status_ringing);
			} else {
				setCallStateText(R.string.incallactivity_call_status_calling);
			}
		}
			break;

		case INCALL: {
			if (mCall.getHoldActive()) {
				setCallStateText(R.string.incallactivity_call_status_hold);
			} else {
				// Clears the text before collapsing so no stale status shows if the bar reappears.
				makeCallStateDisappear();
			}
			break;
		}

		case FINISHED: {
			setCallStateText(R.string.incallactivity_call_status_hangup);
		}

		}

	}

	/**
	 * Clearing the animation first undoes the collapsed fill left by an earlier slide-up, so the
	 * bar reappears at full size.
	 */
	private void setCallStateText(int txtId) {
		mCallState.setText(txtId);
		mStatusContainer.clearAnimation();
		mStatusContainer.setVisibility(View.VISIBLE);
	}

	private void makeCallStateDisappear() {
		mCallState.setText("");
		mStatusContainer.startAnimation(mStatusContainerSlideUpAnimation);
	}

	private void updateDialerButton(Call.State state) {
		mDialerButton.setEnabled(state == Call.State.INCALL);
	}

	/**
	 * The button mirrors the call's hold flag and is enabled only in INCALL; IP2IP calls hide it
	 * entirely.
	 */
	private void updateHoldButton(Call.State state) {
		boolean active = mCall.getHoldActive();
		mHoldButton.setChecked(active);
		boolean enabled = state == Call.State.INCALL;
		mHoldButton.setEnabled(enabled);
		disableHoldButtonIfNeed();
	}
	
	/**
	 * Only hides the button; nothing in this class makes it visible again, so it stays hidden for
	 * the life of this activity.
	 */
	private void disableHoldButtonIfNeed(){
		if(mCall != null && mCall.getType() == Call.Type.IP2IP){
			mHoldButton.setVisibility(View.GONE);
		}
	}

	private void updateMuteButton(Call.State state) {
		mMuteButton.setChecked(mCall.getMicroMuted());
		mMuteButton.setEnabled(state != Call.State.FINISHED);
	}

	private void updateSpeakerButton(Call.State state) {
		mSpeakerButton.setChecked(mCall.getSpeakerOn());
		mSpeakerButton.setEnabled(state != Call.State.FINISHED);
	}
	
	/**
	 * Example: on a tablet with the flag false, the button is checked whatever on is; on a tablet
	 * with the flag true and on false, it is unchecked; on a phone it always follows on.
	 */
	private void updateSpeakerButton(boolean on){
		if(BaseApplication.getInstance(getApplicationContext()).isRunningOnTablet()){
			if(!HEADPHONES_PLUGGED_IN){
				mSpeakerButton.setChecked(true);
			}
			else{
				mSpeakerButton.setChecked(on);
			}
		}
		else{
			mSpeakerButton.setChecked(on);
		}
	}

	/**
	 * For an incoming call the accept/reject widget shows while RINGING and hides on INCALL; in
	 * INITIAL or FINISHED its visibility is left unchanged. Outgoing calls always hide it.
	 */
	private void updateIncomingWidget(Call.State state) {

		if (mCall.getDirection() == Call.Direction.INCOMING) {
			if (state == Call.State.RINGING) {
				mIncomingActionLayout.setVisibility(View.VISIBLE);
			} else if (state == Call.State.INCALL) {
				mIncomingActionLayout.setVisibility(View.GONE);
			}
		} else {
			mIncomingActionLayout.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Handover needs a connected call and availability reported by the call itself.
	 */
	private void updateHandoverButton(Call.State state){
		boolean enabled = (state == Call.State.INCALL && mCall.getHandoverAvailable());
		mHandoverButton.setEnabled(enabled);
	}

	private String getFormatedNumber() {

		String number = mCall.getNumber();

		// Numbers of up to 6 characters are shown as they are; for example a 4-digit number skips
		// NumberFormater.
		if (number.length() > 6) {
			number = NumberFormater.formatForDisplay(number, this);
		}

		return number;
	}

	public void onDialPadClicked(View v) {
		// The checked toggle shows child 1 of the switcher and the unchecked one child 0.
		mContentViewSwitcher.setDisplayedChild(((ToggleButton) v).isChecked() ? 1 : 0);
		if (mDialer.hasHardwareKeyboard()) {
			mDialer.requestFocusForHardwareKeyboard();
		}
	}

	public void hangup() {
		// Shows the hangup text at once, before the asynchronous stop reports FINISHED.
		setCallStateText(R.string.incallactivity_call_status_hangup);
		mCall.stopAsync();
	}

	public void accept() {
		mCall.accept();
	}

	public void onMuteClicked(View v) {
		// Only flips the call's mute flag; the button's checked state is set again by
		// updateMuteButton on the next state change.
		mCall.setMicroMuted(!mCall.getMicroMuted());
	}

	public void onSpeakerClicked(View v) {
		
		// On a tablet without a headset the speaker cannot be turned off: the button is forced
		// back to checked and the call stays unchanged.
		if(BaseApplication.getInstance(getApplicationContext()).isRunningOnTablet()){
			if(!HEADPHONES_PLUGGED_IN){
				mSpeakerButton.setChecked(true);
			}
			else{
				mCall.setSpeakerOn(!mCall.getSpeakerOn());
			}
		}
		else{
			mCall.setSpeakerOn(!mCall.getSpeakerOn());
		}
	}

	public void onHoldClicked(View v) {

		// Requests the opposite of the current hold state; taps are ignored while an earlier
		// request is running.
		if (mHoldTask == null) {
			mHoldTask = new HoldTask(!mCall.getHoldActive());
			mHoldTask.execute();
		}

	}
	
	/**
	 * Checks, in order: a handover already running, the disabled preference, the CALL_PHONE
	 * permission, then the optional confirmation. onResume calls it with a null view after the
	 * permission is granted.
	 */
	public void onHandoverClicked(View v){
		
		if(mHandoverTask == null){
			if(Prefs.isHandoverDisabled(this)){
				showHandoverDisabledDialog();
			}
			else{
				if(PermissionUtils.isCallPhonePermissionEnabled(CallActivity.this)){
					if(Prefs.isHandoverConfirmationEnabled(this)){
						showHandoverConfirmationDialog();
					}
					else{
						mHandoverTask = new HandoverTask();
						mHandoverTask.execute();
					}
				}
				else{
					// Permission is not yet granted
					showPhonePermissionDialog();
				}
			}
		}
	}
	
	private void showPhonePermissionDialog(){
		AlertDialog.Builder builder = DialogUtil.getBuilder(this);
		builder.setTitle(getString(R.string.dialog_error_title));
		builder.setMessage(getString(R.string.permission_call_phone_rationale));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is read in the next onResume, which runs once the system permission
				// dialog closes.
				ActivityCompat.requestPermissions(CallActivity.this, PERMISSION_PHONE, REQUEST_PHONE_PERMISSION);
				mPhonePermissionsAsked = true;
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.show();
	}
	
	public void showHandoverConfirmationDialog(){
		
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Checks the guard again because a task may have started while the dialog was
				// open.
				if(mHandoverTask == null){
					mHandoverTask = new HandoverTask();
					mHandoverTask.execute();
					
					if(dialog != null){
						dialog.cancel();
					}
				}
			}
		};
		
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(dialog != null){
					dialog.cancel();
				}
			}
		};
		
		// Whenever the dialog's checkbox changes, in either direction, the handover type is stored
		// as "Enabled".
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	Prefs.setHandoverType(getApplicationContext(), "Enabled");				
			}
		};
		
		DialogStrategy dialogStrategy = BaseApplication.getInstance(getApplicationContext()).getDialogStrategy();
		dialogStrategy.showHandoverConfirmationDialog(CallActivity.this, false, yesListener, noListener, checkListener);
		
	}
	
	
	public void showHandoverDisabledDialog(){
		
		DialogUtil.showOkDialog(this,
				getString(R.string.incall_screen_6_1_alert_title_handover_disabled),
				getString(R.string.incall_screen_6_1_alert_message_handover_disabled));
	}

	
	/**
	 * Disables the button before the blocking handover. Only a failure re-enables it from the call
	 * state; after success the button stays disabled.
	 */
	private class HandoverTask extends PriorityAsyncTask<Void, Void, Exception> {
		
		@Override
		protected void onPreExecute(){
			mHandoverButton.setEnabled(false);
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception exception = null;
			
			// Handover and hold failures are both handed to onPostExecute as the result, where a
			// non-null value means failure.
			try {
				mCall.handoverToGSM();
			} catch (HandoverHelper.HandoverException e) {
				e.printStackTrace();
				exception = e;
			} catch (HoldHelper.HoldException e) {
				e.printStackTrace();
				exception = e;
			}
			
			return exception;
		}
		
		@Override
		protected void onCancelled() {
			mHandoverTask = null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			if (result != null) {
				updateHandoverButton(mCall.getState());
			}
			mHandoverTask = null;
		}
	}

	private class HoldTask extends PriorityAsyncTask<Void, Void, Void> {

		/**
		 * Target hold state, fixed when the task is created.
		 */
		private boolean mActive;

		public HoldTask(boolean active) {
			mActive = active;
		}

		/**
		 * Shows the requested state and a holding or unholding label before the background call.
		 * onPostExecute then restores both from the call's real state, so a failed request puts
		 * the button back.
		 */
		@Override
		protected void onPreExecute() {
			mHoldButton.setEnabled(false);
			mHoldButton.setChecked(mActive);
			
			if (mActive) {
				setCallStateText(R.string.incallactivity_call_status_holding);
			} else {
				setCallStateText(R.string.incallactivity_call_status_unholding);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mCall.setHoldActive(mActive);
				DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- Hold succeded");
			} catch (HoldHelper.HoldException e) {
				DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- Hold failed");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			mHoldTask = null;
		}

		/**
		 * Rebuilds the status text and the hold button from the call itself rather than from
		 * mActive.
		 */
		@Override
		protected void onPostExecute(Void result) {
			Call.State state = mCall.getState();
			updateCallState(state);
			updateHoldButton(state);
			mHoldTask = null;
		}
	}

	/**
	 * May be invoked off the UI thread, so every state is posted through runOnUiThread before
	 * touching views.
	 */
	private final Call.CallListener mCallListener = new Call.CallListener() {
		@Override
		public void onCallStateChanged(Call call, Call.State state) {
			runOnUiThread(new UpdateStateJob(state));
		}
	};

	private final Runnable mUpdateDurationRunnable = new Runnable() {
		
		@Override
		public void run() {

			// Example: 125400 ms becomes 125 s, which formatElapsedTime renders as "2:05".
			long duration = mCall.getDurationMillis();
			duration /= 1000;
			String durationText = DateUtils.formatElapsedTime(duration);
			try {
				// The codec goes on a second line under the timer, only when display is enabled in
				// Prefs.
				if (!mAudioCodec.isEmpty() && Prefs.isDisplayCodecEnabled(mThis)) {
					durationText += "\n(" + mAudioCodec + ")";
				}
			} catch (NullPointerException e) {

			}

			mCallDurationLabel.setText(durationText);
			mHandler.postDelayed(mUpdateDurationRunnable, DURATION_UPDATE_MILLIS);
		}
	};

	/**
	 * Loads contact data off the UI thread; onPostExecute fills only the fields that were found,
	 * leaving the layout's defaults otherwise.
	 */
	private class LoadContactInfoTask extends PriorityAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			mCall.loadContactInfo();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			String contactName = mCall.getContactName();
			if (contactName != null) {
				mContactNameLabel.setText(contactName);
			}
			String numberType = mCall.getContactNumberType();
			if (numberType != null) {
				mNumberType.setText(numberType);
			}

			Bitmap contactImage = mCall.getContactImage();
			if (contactImage != null) {
				mContactImage.setImageBitmap(contactImage);
			}
		}
	}
}
