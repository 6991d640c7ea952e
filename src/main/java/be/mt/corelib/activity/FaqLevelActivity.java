/*
 * Shows one level of the FAQ tree as a list, built from a JSON string of entries in the intent, in
 * reverse order. A tap on an entry with no sub-entries opens FaqEntryActivity; any other entry
 * opens a new FaqLevelActivity for its sub-entries, so the tree is walked one screen per level. If
 * the intent carries no entries, the activity finishes at once. The Up button goes back to the
 * caller type recorded in the intent.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import be.mt.cherry.R;
import be.mt.corelib.adapter.FaqListAdapter;
import be.mt.corelib.model.Entry;
import be.mt.corelib.util.JacksonUtils;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.List;

public class FaqLevelActivity extends BaseActivity {
	
	public static final String BUNDLE_KEY_TITLE = "bundle_key_title";
	public static final String BUNDLE_KEY_ENTRIES = "bundle_key_entries";
	public static final String BUNDLE_KEY_CALLED_FROM_ACTIVITY = "bundle_key_called_from_activity"; 
	
	public static final int CALLED_FROM_FAQ_ACTIVITY = 1;
	public static final int CALLED_FROM_FAQ_LEVEL_ACTIVITY = 2;
	
	private int mCalledFromActivity;
	/**
	 * Stays null when the intent has no title; this is the case for levels opened from a tapped
	 * entry.
	 */
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mCalledFromActivity = getIntent().getIntExtra(BUNDLE_KEY_CALLED_FROM_ACTIVITY, 0);
		setContentView(R.layout.faq);
		
		setTitleFromIntent();
		setGui(getEntriesFromIntent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			Intent intent = null;
			if(mCalledFromActivity == CALLED_FROM_FAQ_ACTIVITY) {
				intent = new Intent(FaqLevelActivity.this, FaqActivity.class);
			} else if(mCalledFromActivity == CALLED_FROM_FAQ_LEVEL_ACTIVITY) {
				intent = new Intent(FaqLevelActivity.this, FaqLevelActivity.class);
			}
			// CLEAR_TOP alone finishes the activities above the target; for a standard launch mode
			// the target instance is also finished and created again.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void setTitleFromIntent() {
		title = getIntent().getStringExtra(BUNDLE_KEY_TITLE);
		if (title != null) setTitle(title);
	}
	
	private List<Entry> getEntriesFromIntent() {
		String itemString = getIntent().getStringExtra(BUNDLE_KEY_ENTRIES);
		// Null when the extra is missing, which makes setGui finish the activity.
		List<Entry> entries = itemString != null ? JacksonUtils.toList(itemString, new TypeReference<List<Entry>>(){}) : null;
		return entries;
	}
	
	private void setGui(List<Entry> entries) {
		if (entries != null) {
			ListView list = (ListView) findViewById(R.id.list);
			// The reversal is in place, so the adapter and the click lookup below both see the
			// reversed order: [a, b, c] shows c, b, a, and position 0 gives c.
			Collections.reverse(entries);		// show the entries in reverse order
			final FaqListAdapter adapter = new FaqListAdapter(FaqLevelActivity.this, entries);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
					// entries were reversed above, so pos indexes the reversed list
					Entry e = entries.get(pos);
					boolean noSubLevels = e.entries == null;
					if (noSubLevels  || (e.entries != null && e.entries.isEmpty())){
						Intent i = new Intent(FaqLevelActivity.this, FaqEntryActivity.class);
						i.putExtra(FaqEntryActivity.BUNDLE_KEY_ENTRY, e);
						// Uses this level's title if one was passed, otherwise the entry's own
						// chapter.
						i.putExtra(FaqEntryActivity.BUNDLE_KEY_TITLE, (title == null) ? e.chapter : title);
						i.putExtra(FaqEntryActivity.BUNDLE_KEY_CALLED_FROM_ACTIVITY, FaqEntryActivity.CALLED_FROM_FAQ_LEVEL_ACTIVITY);
						startActivity(i);
					} else {
						Intent i = new Intent(FaqLevelActivity.this, FaqLevelActivity.class);
						// The child level gets no title extra and records this activity as its
						// caller, so Up from it returns to a FaqLevelActivity.
						i.putExtra(FaqLevelActivity.BUNDLE_KEY_ENTRIES, e.entries.toString());  // TODO: I should NEVER EVER write code like this: toString() everywhere...
						i.putExtra(FaqLevelActivity.BUNDLE_KEY_CALLED_FROM_ACTIVITY, FaqLevelActivity.CALLED_FROM_FAQ_LEVEL_ACTIVITY);
						startActivity(i);
					}
				}
			});
		} else {
			finish();
		}
	}

}
