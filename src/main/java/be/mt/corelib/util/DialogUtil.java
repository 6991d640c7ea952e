package be.mt.corelib.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.helper.UrlHelper;
import be.mt.corelib.provisioning.check.TermsAndConditionsCheck;

import java.util.List;

/**
 * Util class for dialogs.
 */
public class DialogUtil {

	/**
	 * Private constructor since there's no need to instantiate.
	 */
	private DialogUtil() { }

	/** The terms and conditions alert dialog. */
	private static AlertDialog termsDialog;
	
	/** The webview for the terms and conditions. */
	private static WebView webView;
	
	/**
	 * Builds an empty alert dialog builder.
	 *
	 * @param activity the activity
	 * @return the alert dialog builder
	 */
	@NonNull
	public static AlertDialog.Builder getBuilder(Activity activity) {
		// Every dialog built here uses the application's configured dialog style.
		int styleId = BaseApplication.getInstance(activity).getDialogStyleId();
		return new AlertDialog.Builder(activity, styleId);
	}

	/**
	 * Shows an alert dialog with one OK button.
	 *
	 * @param activity the activity
	 * @param title    title of the dialog
	 * @param message  message showed in the dialog
	 * @return the shown {@link AlertDialog}
	 */
	public static AlertDialog showOkDialog(final Activity activity, final String title, final String message) {
		AlertDialog.Builder builder = getBuilder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(android.R.string.ok), null);
		return builder.show();
	}
	
	/**
	 * Shows an error dialog with one OK button.
	 *
	 * @param activity the activity
	 * @param message  message showed in the dialog
	 * @return the shown {@link AlertDialog}
	 */
	public static AlertDialog showErrorDialog(final Activity activity, final String message) {
		return showOkDialog(activity, activity.getString(R.string.dialog_error_title), message);
	}

	/**
	 * Shows an alert dialog with a yes and no button.
	 *
	 * @param activity       the activity
	 * @param title          title of the dialog
	 * @param message        message showed in the dialog
	 * @param buttonListener listener on when button is clicked
	 * @return the shown {@link AlertDialog}
	 */
	public static AlertDialog showConfirmationDialog(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener buttonListener) {
		AlertDialog.Builder builder = getBuilder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(android.R.string.yes), buttonListener);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setNegativeButton(activity.getString(android.R.string.no), buttonListener);
		return builder.show();
	}

	/**
	 * Shows a dialog which contains a progress message with a spinning circle.
	 *
	 * @param activity       the activity
	 * @param title          title of the dialog
	 * @param message        message showed in the dialog
	 * @return the shown {@link AlertDialog}
	 */
	public static AlertDialog showProgressDialog(final Activity activity, final String title, final String message) {
		// The custom layout supplies the spinner; the message goes into its TextView rather than
		// through setMessage.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflate = inflater.inflate(R.layout.dialog_progress, null);
		((TextView) inflate.findViewById(R.id.message)).setText(message);
		AlertDialog.Builder builder = getBuilder(activity);
		builder.setTitle(title);
		builder.setView(inflate);
		return builder.show();
	}
	
	/**
	 * Show dialog: no wifi connection
	 *
	 * @param activity the activity
	 * @return the shown {@link AlertDialog}
	 */
	public static AlertDialog showNoInternetDialog(final Activity activity) {
		String title = activity.getString(R.string.key_90_1_2_1_no_internet_title);
		String message = activity.getString(R.string.key_90_1_2_1_no_internet_message);
		AlertDialog.Builder builder = getBuilder(activity);
		builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming sends the user to the system wifi picker.
				activity.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
			}
		});
		builder.setTitle(title);
		builder.setMessage(message);
		return builder.show();
	}
	
	/**
	 * Shows a non-cancelable dialog with the terms and conditions in a webview and accept/decline buttons.
	 *
	 * @param activity       the activity
	 * @param buttonListener listener on when button is clicked
	 * @return the shown {@link AlertDialog}
	 */
	public static AlertDialog showTermsAndConditionsDialog(final Activity activity, final DialogInterface.OnClickListener buttonListener) {
		AlertDialog.Builder builder = getBuilder(activity);
		// The user must answer with a button; back or outside taps do not dismiss the dialog.
		builder.setCancelable(false);
		builder.setTitle(activity.getString(R.string.t1_1_termsandconditions));
		int positiveButtonText = R.string.t1_3_termsandconditions_accept;
		int negativeButtonText = R.string.t1_5_termsandconditions_decline;

		TermsAndConditionsCheck tcCheck = BaseApplication.App.ProvisioningManager.getCheck(TermsAndConditionsCheck.class);
		String htmlContent = tcCheck.getCachedTermsAndConditions();
		// Falls back to a built-in text so the webview is never blank when nothing has been cached
		// yet.
		if (TextUtils.isEmpty(htmlContent)) {
			htmlContent = activity.getString(R.string.no_terms_and_conditions);
		}

		// Stored in the static field because onError needs the same instance to reload its
		// content, and a newer dialog replaces it.
		webView = createWebView(activity, htmlContent, new TCWebViewClient.TCWebViewListener() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError() {
				// On a load error the accept button is hidden and the decline button becomes a plain OK
				if (!termsDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().equals(activity.getString(android.R.string.ok))) {
					termsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
					termsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(activity.getString(android.R.string.ok));
				}

				String message = activity.getString(R.string.dialog_terms_and_conditions_message);
				// Replaces whatever failed to load, so the user sees a message instead of the
				// browser error page.
				webView.loadData(message, "text/html", "utf8");
			}
		});
		// Only the first URL is used; with no URL the cached or fallback HTML shown by
		// createWebView is loaded again.
		final List<String> urlTermsAndConditions = UrlHelper.getUrlTermsAndConditions(activity);
		if (urlTermsAndConditions != null && !urlTermsAndConditions.isEmpty()) {
			webView.loadUrl(urlTermsAndConditions.get(0));
		} else {
			webView.loadData(htmlContent, "text/html", "utf8");
		}
		builder.setView(webView);
		builder.setPositiveButton(positiveButtonText, buttonListener);
		builder.setNegativeButton(negativeButtonText, buttonListener);

		// Kept in the static field so the webview error callback can reach this dialog's buttons.
		termsDialog = builder.show();

		return termsDialog;
	}

	/**
	 * Creates a webview showing the given html, where the back key navigates back in the webview history.
	 */
	private static WebView createWebView(Context context, String htmlContent, TCWebViewClient.TCWebViewListener webViewListener) {
		final WebView webview = new WebView(context);
		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is handled so a single back press moves back one page, not two.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							if (webview.canGoBack()) {
								webview.goBack();
							}
							// Back is always consumed, even with no history, so it never reaches
							// the dialog; with a non-cancelable dialog back does nothing.
							return true;
					}
				}
				return false;
			}
		});

		WebSettings webViewSettings = webview.getSettings();
		// JavaScript and DOM storage are enabled so remotely hosted terms pages can render.
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setDomStorageEnabled(true);

		final TCWebViewClient webClient = new TCWebViewClient(webViewListener);
		webview.setWebViewClient(webClient);
		// Initial content; callers may replace it right after with a URL load.
		webview.loadData(htmlContent, "text/html; charset=UTF-8", null);

		return webview;
	}

	private static class TCWebViewClient extends WebViewClient {

		private TCWebViewListener listener;

		private TCWebViewClient(TCWebViewListener listener) {
			this.listener = listener;
		}

		/**
		 * Every link opens inside this webview instead of an external browser, so the user stays
		 * inside the dialog.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error, including on followed links, calls onError on the listener.
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (listener != null) {
				listener.onError();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (listener != null) {
				listener.onSuccess();
			}
		}

		/**
		 * Callbacks from the terms webview; onSuccess fires after each finished page, including
		 * error pages.
		 */
		interface TCWebViewListener {
			void onError();

			void onSuccess();
		}

	}

}
