/*
 * Shows a page whose address is taken from the manifest meta-data, the intent data or an extra, in
 * that order. A background task downloads the page text itself, then hands it to the WebView as
 * HTML with the address as base URL. A progress bar is shown while loading. On failure a retry
 * view appears, and its button starts a fresh download.
 */
package be.mt.corelib.activity;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import be.mt.cherry.R;
import be.mt.corelib.helper.UrlHelper;
import be.mt.corelib.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class WebViewActivity extends BaseActivity {
    /**
     * Intent extra key, checked last, after the meta-data and the intent data.
     */
    public static final String EXTRA_URL = "WebViewActivity.EXTRA_URL";
    /**
     * Placeholder address that checkSpecialUrls replaces with the first terms-and-conditions URL
     * from UrlHelper.
     */
    public static final String SPECIAL_URL_TERMS_AND_CONDITIONS = "cherry://termsandconditions";

    private static final String META_DATA_URL = "url";

    protected FrameLayout mFrameLayout;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private View mRetryMessage;

    /**
     * Resolved once in onCreate and read by every LoadUrlTask, including retries.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);
        mFrameLayout = (FrameLayout) findViewById(R.id.webview_layout);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mRetryMessage = findViewById(R.id.viewgroupRetry);

        //Get the URL
        mUrl = getUrl();

        Button button = (Button) findViewById(R.id.buttonRetry);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new task is created per click, since an AsyncTask instance can run only
                    // once.
                    new LoadUrlTask().execute((Void[]) null);
                }
            });
        }

        new LoadUrlTask().execute((Void[]) null);
    }

    /**
     * Get the URL from the meta tag in the manifest
     * If the meta tag "url" is specified, this method
     * will always return it's value.
     * If not, the method looks at the intent data and then at the URL extra.
     * If the conditions are unmet, an Error is thrown.
     */
    protected String getUrl() {
        return checkSpecialUrls(getUrlFromSources());
    }

    private String getUrlFromSources() {
        String url;

        try {
            ComponentName cn = getIntent().getComponent();
            ActivityInfo ai = getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
            // ai.metaData is null when the activity declares no meta-data. The resulting
            // NullPointerException, like a failed activity lookup, is swallowed below, and the
            // lookup moves on to the intent data.
            url = ai.metaData.getString(META_DATA_URL);

            if (url != null) return url;
        } catch (Exception e) {
            //ai metaData returns 'null'
        }

        //Try getting the URL from the data
        url = getIntent().getDataString();

        if (url != null) {
            return url;
        }

        //This means no data is given
        //and we have to look deeper
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            url = bundle.getString(EXTRA_URL);
            if (url != null) return url;
        }

        //If we get here, then no URL is specified, which should be an error
        //by the developer
        throw new Error("No URL especified: use <meta-data>, Intents Data propery or the URL extra");
    }

     private String checkSpecialUrls(String url) {
        // getUrlFromSources never returns null, so equals needs no null check here; only the exact
        // special string is replaced, and any other address passes through unchanged.
        if (url.equals(SPECIAL_URL_TERMS_AND_CONDITIONS)) {
            return UrlHelper.getUrlTermsAndConditions(getApplicationContext()).get(0);
        }

        return url;
    }

    class LoadUrlTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            mRetryMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... voids) {
            String resultString;
            BufferedReader in = null;
            try {
                // Any failure, including a malformed address or a network error, is caught below
                // and turned into a null result.
                URL url_ = new URL(mUrl);

                in = new BufferedReader(
                        new InputStreamReader(
                                url_.openStream()));

                String inputLine;
                resultString = "";

                // Lines are rejoined with "\n", so the original line endings are normalised and
                // non-empty text always ends with a newline.
                while ((inputLine = in.readLine()) != null)
                    resultString += inputLine + "\n";
                in.close();

                return resultString;
            } catch (Exception e) {
                DebugLog.e("Failed to load url data", e);
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        // Do nothing here
                    }
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Null is the failure signal from doInBackground; an empty page still loads as an
            // empty document.
            if (s == null) {
                mProgressBar.setVisibility(View.GONE);
                mRetryMessage.setVisibility(View.VISIBLE);
            } else {
                // Passing mUrl as the base URL lets relative links and resources in the downloaded
                // HTML resolve against the original address; the progress bar is hidden in both
                // branches.
                mWebView.loadDataWithBaseURL(mUrl, s, "text/html", "utf-8", null);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
