/*
 * Shows one FAQ answer as HTML in a WebView, using the Entry and optional title passed in the
 * launching intent. The caller code in the intent decides where the Up button goes, and the
 * previous screen is brought back rather than stacked again.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import be.mt.cherry.R;
import be.mt.corelib.model.Entry;

public class FaqEntryActivity extends BaseActivity {
	
	public static final String BUNDLE_KEY_TITLE = "bundle_key_title";
	public static final String BUNDLE_KEY_ENTRY = "bundle_key_entry";
	public static final String BUNDLE_KEY_CALLED_FROM_ACTIVITY = "bundle_key_called_from_activity"; 
	
	/**
	 * Same values as FaqLevelActivity's caller codes; callers put one of these under
	 * BUNDLE_KEY_CALLED_FROM_ACTIVITY.
	 */
	public static final int CALLED_FROM_FAQ_ACTIVITY = 1;
	public static final int CALLED_FROM_FAQ_LEVEL_ACTIVITY = 2;
	
	private int mCalledFromActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Is 0 when the extra is absent.
		mCalledFromActivity = getIntent().getIntExtra(BUNDLE_KEY_CALLED_FROM_ACTIVITY, 0);
		setContentView(R.layout.faq_entry);
		
		setTitleFromIntent();
		setGui(getEntryFromIntent());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			Intent intent = null;
			if(mCalledFromActivity == CALLED_FROM_FAQ_ACTIVITY) {
				intent = new Intent(FaqEntryActivity.this, FaqActivity.class);
			} else if(mCalledFromActivity == CALLED_FROM_FAQ_LEVEL_ACTIVITY) {
				intent = new Intent(FaqEntryActivity.this, FaqLevelActivity.class);
			}
			// CLEAR_TOP finishes the activities above an existing instance of the target, and
			// SINGLE_TOP lets that instance take the intent instead of being recreated.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void setTitleFromIntent() {
		String title = getIntent().getStringExtra(BUNDLE_KEY_TITLE);
		if (title != null) setTitle(title);
	}
	
	private Entry getEntryFromIntent() {
		Entry e = (Entry) getIntent().getSerializableExtra(BUNDLE_KEY_ENTRY);
		return e;
	}
	
	private void setGui(Entry e) {
		WebView wv = (WebView) findViewById(R.id.webview);
		// Drops the alpha byte and prints six hex digits: a color of 0xFF336699 becomes "336699".
		String colorcode = String.format("%06X", 0xffffff & getResources().getColor(R.color.faq_entry_text_color));
		String body = "<font color='#" + colorcode + "'>";
		// The bold title is added before the body only when the feature flag resource is true.
		if(getResources().getBoolean(R.bool.config_feature_add_title_faq_answer)){
			body += "<b>" + e.title + "</b></br></br>" + e.body;
		}else{
			body += e.body;
		}
		body += "</font>";
		String mime = "text/html";
		String encoding = e.encoding;
		// The entry supplies the character encoding; no base URL or history URL is given.
		wv.loadDataWithBaseURL(null, body, mime, encoding, null);
		wv.setBackgroundColor(Color.WHITE);
	}

}
