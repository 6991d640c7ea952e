/*
 * Shared screen for entering a verification code. It inflates the code layout and enables the
 * submit button only once enough characters are typed. Subclasses receive the trimmed code through
 * submitCode and SMS requests through requestSms. It also offers ready-made dialogs for
 * wrong-code, network, pending-order, NACK and max-attempts cases. toggleProgress swaps the
 * request link for a spinner according to mCodeRequestInProgress, which subclasses set before
 * calling it.
 */
package be.mt.corelib.provisioning.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.activity.BaseActivity;
import be.mt.corelib.util.DialogUtil;

public abstract class BaseVarificationCodeActivity extends BaseActivity {

	// Dialog displayed during submitCodeTask
	private AlertDialog submitDialog;

	/**
	 * Read by toggleProgress; subclasses update it before each toggle so the spinner and the
	 * request link reflect the current request state.
	 */
	protected boolean mCodeRequestInProgress = false;
	protected EditText codeEditText;
	protected TextView requestSmsButton;
	protected Button submitCodeButton;
	protected ProgressBar progressBarRequestCode;

	/**
	 * The canceled result is set first, so leaving the screen without a verified code reports
	 * RESULT_CANCELED unless a subclass later sets another result.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// set result to indicate abort
		setResult(RESULT_CANCELED);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification_code);

		codeEditText = (EditText) findViewById(R.id.code_field);
		requestSmsButton = (TextView) findViewById(R.id.request_sms);
		submitCodeButton = (Button) findViewById(R.id.submit_code);
		progressBarRequestCode = (ProgressBar) findViewById(R.id.pbar_request_sms);

		// Starts disabled; only the text watcher below enables it.
		submitCodeButton.setEnabled(false);

		final View.OnClickListener submitCodeListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String code = codeEditText.getText().toString().trim();
				submitCode(code);
			}
		};

		final TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Compares the raw, untrimmed length against the configured code length. With a
				// configured length of 6, typing the sixth character attaches the listener and
				// enables the button, and deleting one detaches and disables it again. Spaces
				// count toward the length here, even though the submitted code is trimmed
				// afterwards.
				if (s.length() >= getResources().getInteger(
						R.integer.config_provisioning_code_length)) {
					submitCodeButton.setOnClickListener(submitCodeListener);
					submitCodeButton.setEnabled(true);
				} else {
					submitCodeButton.setOnClickListener(null);
					submitCodeButton.setEnabled(false);
				}
			}
		};

		codeEditText.addTextChangedListener(textWatcher);

		// use spannable to underline text
		String originalText = requestSmsButton.getText().toString();
		SpannableString content = new SpannableString(originalText);
		content.setSpan(new UnderlineSpan(), 0, originalText.length(), 0);
		requestSmsButton.setText(content);

		requestSmsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestSms();
			}
		});

	}

	/**
	 * Show the progress dialog. This is to be used when submit code button (or
	 * similar) was pressed.
	 */
	protected void showSubmitCodeDialog() {
		submitDialog = DialogUtil.showProgressDialog(this, null,
				getString(R.string.verifynumber_dialog_message));
	}

	/**
	 * Hide the progress dialog.
	 */
	protected void hideSubmitCodeDialog() {
		// The guard covers hiding before any dialog was shown; the reference is kept after
		// dismissal.
		if (submitDialog != null) {
			submitDialog.dismiss();
		}
	}

	protected void showWrongCodeMessage() {
		String title = getString(R.string.verification_failed);
		String message = getString(R.string.check_verification_code);

		DialogUtil.showOkDialog(this, title, message);
	}

	protected void showNetworkErrorMessage() {
		String title = getString(R.string.dialog_title_error);
		String message = getString(R.string.dialog_unexpected_error_message);
		DialogUtil.showOkDialog(this, title, message);
	}

	protected void showMaxAttemptsMessage() {
		String title = getString(R.string.max_attempts_title);
		String message = getString(R.string.max_attempts_error);

		AlertDialog.Builder builder = DialogUtil.getBuilder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// Unlike the other OK dialogs, confirming this one hands control to the subclass through
		// doMaxAttemptsAction.
		builder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doMaxAttemptsAction();
					}
				});
		builder.show();
	}

	protected void showPendingOrderExistsMessage() {
		String title = getString(R.string.dialog_title_error);
		String message = getString(R.string.dialog_pending_order_message);
		DialogUtil.showOkDialog(this, title, message);
	}

	protected void showNackErrorMessage() {
		String title = getString(R.string.error_nack_title);
		String message = getString(R.string.error_nack_device_pending_order_activation);
		DialogUtil.showOkDialog(this, title, message);
	}

	/**
	 * Exactly one of the spinner and the request link is visible. With the flag true the spinner
	 * shows and the link is gone, and the reverse holds when the flag is false.
	 */
	protected void toggleProgress() {
		if (progressBarRequestCode != null) {
			progressBarRequestCode
					.setVisibility(mCodeRequestInProgress ? View.VISIBLE
							: View.GONE);
		}
		if (requestSmsButton != null) {
			requestSmsButton
					.setVisibility(!mCodeRequestInProgress ? View.VISIBLE
							: View.GONE);
		}

	}

	/**
	 * This method is invoked when the submit code button is clicked and the
	 * given code should be used to verify the identity.
	 * 
	 * @param code
	 *            The code to be used.
	 */
	protected abstract void submitCode(String code);

	/**
	 * Invoked when the request sms button is clicked.
	 */
	protected abstract void requestSms();

	/**
	 * Invoked when the max attempts to submit the code are reached.
	 */
	protected abstract void doMaxAttemptsAction();
}
