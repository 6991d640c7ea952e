/*
 * Builds the info screen: a version label, a terms button and a three-row list of terms, support
 * and about. The position constants link each row's text and icon in InfoAdapter to the action in
 * the list's click listener, so their order must match the texts array. The terms button and the
 * terms row both open the same read-only terms dialog, while the other two rows start FaqActivity
 * or AboutActivity.
 */
package be.mt.corelib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.util.DialogUtil;

public class InfoActivity extends BaseActivity {

	/**
	 * Row positions used both to pick an icon in getView and to choose the action on click; they
	 * must match the order of InfoAdapter.texts.
	 */
	private static final int TERMS_POSITION = 0;
	private static final int SUPPORT_POSITION = 1;
	private static final int ABOUT_POSITION = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		initVersionText();
		initTermsAndConditionsButton();
		initList();
	}

	public class InfoAdapter extends BaseAdapter {

		/**
		 * String resource ids in row order; getItem returns the id itself, not the resolved text.
		 */
		private final int[] texts = {R.string.g16_1_about_copyright_title, R.string.support_button_text, R.string.activity_label_about}; 
		private final LayoutInflater inflater;

		public InfoAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return texts.length;
		}

		@Override
		public Object getItem(int position) {
			return texts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled row is reused, and both its text and its icon are set again on every call
			// so it does not keep an earlier row's content.
			if (convertView != null) {
				view = convertView;
			}
			else {
				view = inflater.inflate(R.layout.about_item, null);
			}

			TextView textView = (TextView) view.findViewById(R.id.about_item);
			textView.setText(texts[position]);

			ImageView image = (ImageView) view.findViewById(R.id.info_image);
			switch(position) {
			case TERMS_POSITION:
				image.setImageResource(R.drawable.ic_description_white_24dp);
				break;
			case SUPPORT_POSITION:
				image.setImageResource(R.drawable.ic_help_white_24dp);
				break;
			case ABOUT_POSITION:
				image.setImageResource(R.drawable.ic_info_white_24dp);
				break;
			default:
				// Any position outside the three known rows has its image cleared.
				image.setImageDrawable(null);
			}
			
			return view;
		}

	}

	private void initVersionText() {
		TextView textView = (TextView) findViewById(R.id.version);
		// Each init method checks for null, so a layout without that view skips the step instead
		// of failing.
		if (textView != null) {
			String text = textView.getText().toString();
			// Appends to the layout's own text: a label "Version" becomes "Version " followed by
			// the display version.
			text += " " + BaseApplication.App.AppInfo.displayVersion;
			textView.setText(text);
		}
	}

	private void initTermsAndConditionsButton() {
		Button license = (Button) findViewById(R.id.license);
		if (license != null) {
			license.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTermsAndConditions();
				}
			});
		}
	}

	private void showTermsAndConditions() {
		// AlertDialog.getButton returns the buttons only once the dialog is shown, which the lines
		// below require of the returned dialog.
		AlertDialog dialog = DialogUtil.showTermsAndConditionsDialog(this, null);
		// The negative button is hidden and the positive one becomes "OK", leaving a view-only
		// dialog with one button.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(android.R.string.ok));
	}

	private void initList() {
		ListView infoList = (ListView) findViewById(R.id.info_list);
		if (infoList != null) {
			InfoAdapter adapter = new InfoAdapter(this);
			infoList.setAdapter(adapter);
			infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// open the screen or dialog for the clicked item
					switch(position) {
					case TERMS_POSITION:
						showTermsAndConditions();
						break;
					case SUPPORT_POSITION:
						InfoActivity.this.startActivity(new Intent(InfoActivity.this, FaqActivity.class));
						break;
					case ABOUT_POSITION:
						InfoActivity.this.startActivity(new Intent(InfoActivity.this, AboutActivity.class));
						break;
					}
				}

			});
		}
	}

}
