/*
 * Shows the FAQ list, either from the provider's cached data or after a hard refresh. onCreate
 * compares the time since the last successful refresh with a configured interval: if still fresh
 * it calls displayFaq straight away, otherwise it shows a loading layout and GetFaqTask refreshes
 * in the background and then calls displayFaq. displayFaq picks a list with chapter headers or a
 * flat one-row-per-chapter list, based on a boolean resource. Tapping a row opens FaqEntryActivity
 * for an entry with no sub-entries, or FaqLevelActivity with the sub-entries passed as a JSON
 * string.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import be.mt.cherry.R;
import be.mt.corelib.adapter.FaqListAdapter;
import be.mt.corelib.adapter.FaqWithHeadersAdapter;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.FaqProvider;
import be.mt.corelib.model.Entry;
import be.mt.corelib.model.Faq;
import be.mt.corelib.model.FaqItem;
import be.mt.corelib.util.JacksonUtils;
import be.mt.corelib.util.PriorityAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaqActivity extends BaseActivity {

	/**
	 * Static, so every instance in the process shares it; it starts at 0, which makes the first
	 * onCreate see a huge elapsed time and refresh.
	 */
	private static long sLastUpdateMillis = 0;
	private long mCacheValidity;

	private GetFaqTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read as milliseconds, because it is compared with a difference of
		// System.currentTimeMillis values.
		mCacheValidity = getResources().getInteger(R.integer.config_faq_activity_refresh_interval);

		FaqProvider provider = BaseApplication.App.Data.getProvider(FaqProvider.class);
		Faq faq = provider.getData();
		long elapsedTime = System.currentTimeMillis() - sLastUpdateMillis;
		// Example: validity 60000 and last refresh 30000 ms ago gives 60000 > 30000, so the cached
		// list is shown; 90000 ms ago starts a refresh instead.
		if (mCacheValidity > elapsedTime) {
			displayFaq(faq.faq);
		} else {
			setContentView(R.layout.loadingactivity);
			mTask = new GetFaqTask();
			mTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a refresh that is still in progress when the activity goes away; a finished or
		// pending task is left alone.
		if (mTask != null && mTask.getStatus() == PriorityAsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}

	/**
	 * The empty label is only made visible; the list is still set up, just with no rows.
	 */
	private void displayFaq(List<FaqItem> faq) {
		setContentView(R.layout.faq);
		if (faq.isEmpty()) {
			findViewById(R.id.lbl_no_faq).setVisibility(View.VISIBLE);
		}

		if (getResources().getBoolean(R.bool.config_faq_with_headers)) {
			setListWithHeaders(faq);
		}
		else {
			setListWithoutHeaders(faq);
		}
	}

	/**
	 * Copies each chapter name onto its entries, changing the Entry objects in place, so a tapped
	 * entry can supply its own chapter as the detail screen title.
	 */
	private void setListWithHeaders(List<FaqItem> result) {

		ListView list = (ListView) findViewById(R.id.list);
		for(FaqItem faq: result) {
			for(Entry e: faq.entries) {
				e.chapter = faq.chapter;
			}
		}

		// Stored in a field because the click listener below reads it to map a position back to an
		// Entry.
		adapter = new FaqWithHeadersAdapter(getApplicationContext(), result);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos,
					long id) {
				// get the clicked element
				Entry e = adapter.getItem(pos);
				// An entry with null or empty sub-entries is a leaf and opens the answer screen;
				// any other entry opens another list level.
				boolean noSubLevels = e.entries == null;
				if (noSubLevels  || (e.entries != null && e.entries.isEmpty())){
					Intent i = new Intent(FaqActivity.this, FaqEntryActivity.class);
					// Sent as a Serializable extra; FaqEntryActivity reads it back with
					// getSerializableExtra.
					i.putExtra(FaqEntryActivity.BUNDLE_KEY_ENTRY, e);
					i.putExtra(FaqEntryActivity.BUNDLE_KEY_TITLE, e.chapter);
					i.putExtra(FaqEntryActivity.BUNDLE_KEY_CALLED_FROM_ACTIVITY, FaqEntryActivity.CALLED_FROM_FAQ_ACTIVITY);

					startActivity(i);
				} else {
					Intent i = new Intent(FaqActivity.this, FaqLevelActivity.class);
					// FaqLevelActivity parses this string as a JSON list of Entry, so the string
					// form of e.entries must be that JSON; no title is sent, so the next level
					// falls back to each entry's chapter.
					i.putExtra(FaqLevelActivity.BUNDLE_KEY_ENTRIES, e.entries.toString());  // TODO: I should NEVER EVER write code like this: toString() everywhere...
					i.putExtra(FaqLevelActivity.BUNDLE_KEY_CALLED_FROM_ACTIVITY, FaqLevelActivity.CALLED_FROM_FAQ_ACTIVITY);
					startActivity(i);
				}
			}
		});
	}

	private FaqWithHeadersAdapter adapter;
	
	private void setListWithoutHeaders(List<FaqItem> result) {
		ListView list = (ListView) findViewById(R.id.list);
		// Holds only the chapters that produced a row, so a list position indexes it directly.
		// Example: chapters A (2 entries), B (0), C (1) give rows A and C; tapping position 1
		// opens C.
		final List<FaqItem> clonedResult = new ArrayList<FaqItem>();
		List<Entry> entries = new ArrayList<Entry>();
		for(final FaqItem faq: result) {
			// Only the first entry of each chapter is shown as its row; a chapter with no entries
			// has no row and is skipped.
			Entry[]en = faq.entries.toArray(new Entry[0]);
			if (en.length == 0) {
				continue;
			}
			Entry e = en[0];
			// Tags the row entry with its chapter, changing the shared Entry object.
			e.topLevelChapter = faq.chapter;
			entries.add(e);
			clonedResult.add(faq);
		}
		
		FaqListAdapter adapter = new FaqListAdapter(getApplicationContext(), entries);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				FaqItem faq = clonedResult.get(pos);
				Entry[] en = faq.entries.toArray(new Entry[0]);
				String title = faq.chapter;
				Intent i = new Intent(FaqActivity.this, FaqLevelActivity.class);
				// The whole chapter, not just the row's first entry, is sent as a JSON array, with
				// the chapter name as the next screen's title.
				i.putExtra(FaqLevelActivity.BUNDLE_KEY_ENTRIES, JacksonUtils.toJSONArray(Arrays.asList(en)).toString());  // TODO: I should NEVER EVER write code like this: toString() everywhere...
				i.putExtra(FaqLevelActivity.BUNDLE_KEY_TITLE, title);
				i.putExtra(FaqLevelActivity.BUNDLE_KEY_CALLED_FROM_ACTIVITY, FaqLevelActivity.CALLED_FROM_FAQ_ACTIVITY);
				startActivity(i);
			}

		});
	}

	private class GetFaqTask extends PriorityAsyncTask<Void, Void, List<FaqItem>> {
		@Override
		protected List<FaqItem> doInBackground(Void... params) {
			FaqProvider provider = BaseApplication.App.Data.getProvider(FaqProvider.class);
			try {
				provider.refreshHard();
				sLastUpdateMillis = System.currentTimeMillis();
				return provider.getData().faq;

			} catch (IOException e) {
				return provider.getData().faq;
			}
		}

		@Override
		protected void onPostExecute(List<FaqItem> result) {
			displayFaq(result);
		}
	}

}
