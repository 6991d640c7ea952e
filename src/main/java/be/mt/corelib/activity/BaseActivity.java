package be.mt.corelib.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.CallException;
import be.mt.corelib.manager.TaggingManager;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.ImageUtils;
import be.mt.corelib.util.PermissionUtils;

/**
 * Application wide base activity.
 * 
 */
public abstract class BaseActivity extends ActionBarActivity {
	/**
	 * Request code that onRequestPermissionsResult uses to recognise the record audio request.
	 */
	private static final int REQUEST_RECORD_AUDIO = 1;
	private static String[] PERMISSIONS_RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};
	
	protected Snackbar mSnackbar;
	public boolean getHomeButtonEnabled() {
		return true;
	}

	public boolean getHomeButtonUpIcon() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Defaults the result to cancelled, so a caller waiting on a result gets RESULT_CANCELED
		// unless a subclass sets another.
		setResult(RESULT_CANCELED);
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.config_feature_tablet_orientation_only)) {

			// Only lock in portrait if phone is not a tablet.
			boolean b = BaseApplication.getInstance(getApplicationContext()).isRunningOnTablet();
			// Portrait is forced only when the feature flag is on and the device is not a tablet.
			if (!b) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayUseLogoEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setHomeButtonEnabled(getHomeButtonEnabled());
			ab.setDisplayHomeAsUpEnabled(getHomeButtonUpIcon());
		}
		//Add right padding to the home icon
		if (getString(R.string.config_version_flavor).equalsIgnoreCase("telenet")) {
			
			// Tries the platform home view id first and falls back to the app's own R.id.home.
			View v = findViewById(android.R.id.home);
			if(v == null){
				v = findViewById(R.id.home);
			}
			
			if(v != null){
		        float dipValue = 5;
		        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources()
		                .getDisplayMetrics());
		        // 5dp converted to pixels and rounded, for example 7.5px at 1.5 density gives 8px
		        // of right padding.
		        int left = Math.round(pixels);
				
		        v.setPadding(0, 0, left, 0);
			}
			 
		}
		
		if(ab != null && this.getResources().getBoolean(R.bool.config_feature_actionbar_show_logo)){
			ab.setLogo(ImageUtils.createIconDrawable(this, R.drawable.logo));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			handleHomePress();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Up goes to the application's home activity with CLEAR_TOP, so activities above it are
	 * removed. When there is no home class, this activity just finishes.
	 */
	private void handleHomePress() {
		Class<?> homeClass = BaseApplication.getInstance(getApplicationContext()).getHomeActivityClass();
		if (homeClass == null) {
			finish();
		} else {
			Intent upIntent = new Intent(this, homeClass);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(upIntent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		DebugLog.i(DebugLog.CATEGORY_CALL, "--------------IS_ON_FOREGROUND");
		// Tags are synced on each resume only when a TaggingManager exists and SYNC_ON_FOREGROUND
		// is set.
		if (BaseApplication.App.TaggingManager != null && TaggingManager.SYNC_ON_FOREGROUND) {
			BaseApplication.App.TaggingManager.syncTags();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		DebugLog.i(DebugLog.CATEGORY_CALL, "--------------IS_NOT_ON_FOREGROUND");
	}
	
	/**
	 * With a rationale, the request waits until the user taps OK on an indefinite snackbar, and
	 * nothing happens when v is null. Otherwise it asks directly, unless the user already chose
	 * never to be asked again.
	 */
	protected void requestAudioPermission(View v){
		// Permission has not been granted and must be requested.
		if (ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
						Manifest.permission.RECORD_AUDIO)) {
			// Provide an additional rationale to the user if the permission was not granted
			// and the user would benefit from additional context for the use of the permission.
			// Display a SnackBar with a button to request the missing permission.
			if(v!=null){
				mSnackbar = Snackbar.make(v, R.string.permission_record_audio_rationale,
					Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Request the permission. The result will be received in onRequestPermissionResult().
								ActivityCompat.requestPermissions(BaseActivity.this, PERMISSIONS_RECORD_AUDIO,
										REQUEST_RECORD_AUDIO);
							}
						});
				mSnackbar.show();
			}

		} else if(neverAskRecordAudio==false){
			// Record audio permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(BaseActivity.this, PERMISSIONS_RECORD_AUDIO,
					REQUEST_RECORD_AUDIO);
		}
	}
	
	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
			@NonNull final int[] grantResults) {
		// On grant, the call stored by onNewIntent is placed. A CallException that carries an
		// intent starts that intent.
		if (requestCode == REQUEST_RECORD_AUDIO) {
			// Received permission result for record audio permission
			// Check if the only required permission has been granted
			if (PermissionUtils.verifyPermissions(grantResults)) {
				// Place the call that was held back for lack of permission
				if(!TextUtils.isEmpty(heldBackDestinationNumber)){
					try {
						startActivity(BaseApplication.App.CallManager.makeCall(heldBackDestinationNumber));
					} catch (CallException e) {
						if (e.getIntent() != null) {
							startActivity(e.getIntent());
						}
					}
				}
			} else {
				DebugLog.i("Record audio permissions were NOT granted.");
				boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
						Manifest.permission.RECORD_AUDIO);
				// No rationale after a denial means "don't ask again" was chosen, so later direct
				// requests are skipped.
				if(showRationale==false){
					neverAskRecordAudio=true;
				}
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A number that could not be called for lack of permission arrives here. It is stored so
		// the call can be placed once the permission is granted.
		Bundle didGoBack = intent.getExtras();
		if (didGoBack != null && didGoBack.containsKey("EXTRA_NUMBER_CALLED_NO_PERMISSION")) {
			ActivityCompat.requestPermissions(BaseActivity.this, PERMISSIONS_RECORD_AUDIO,
					REQUEST_RECORD_AUDIO);
			heldBackDestinationNumber = didGoBack.getString("EXTRA_NUMBER_CALLED_NO_PERMISSION");
		}
	    super.onNewIntent(intent);
	}
	
	//will contain the number dialed by the user that was denied permissions
	private String heldBackDestinationNumber;
	private boolean neverAskRecordAudio=false;
}
