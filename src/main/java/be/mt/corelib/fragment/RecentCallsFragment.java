/*
 * Lists the device call log, newest first, and lets the user call back or clear it. Two sources
 * feed the list: a CursorLoader over CallLog.Calls and a LoadCallOriginTask that maps stored
 * RecentCallOrigin rows from call id to origin. Each result lands in a field, and updateCursors
 * passes them to the adapter only once both are present, so whichever arrives second triggers
 * display. onResume and refresh null both fields and restart both sources. A row click uses the
 * call's origin, when a config flag allows, to choose between a direct call and StartCallActivity.
 */
package be.mt.corelib.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import be.mt.cherry.R;
import be.mt.cherry.contacts.AllContactsViewProvider;
import be.mt.corelib.activity.StartCallActivity;
import be.mt.corelib.adapter.RecentCallAdapter;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.CallException;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.RecentCallOrigin;
import be.mt.corelib.util.AndroidOsVersion;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogUtil;
import be.mt.corelib.util.PermissionUtils;
import be.mt.corelib.util.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentCallsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only id used; onCreateLoader, onLoadFinished and onLoaderReset act on this id alone.
     */
    private static final int LOADER_LOAD_CALLLOG = 1;

    private RecentCallAdapter adapter;
    private CursorLoader mCursorLoader;
    private View emptyLabel;
    private ListView list;
    private ProgressBar mLoadingSpinner;

    /**
     * Latest call-log cursor and origin map; while either is null, updateCursors shows nothing.
     */
    private Cursor mRecentCallCursor;
    private HashMap<Long,String> mRecentCallOrigin;

    /**
     * Projection for the call-log query, also given to the adapter as its from-columns; it must
     * keep _ID and NUMBER, which the click handler reads.
     */
    private String[] strFields = {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View root = inflater.inflate(R.layout.recentcallsbase, container, false);

        list = (ListView) root.findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {

                // The adapter item is cast to Cursor and read at this row.
                Cursor c = (Cursor) adapter.getItem(position);

                String n = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));

                // Rows whose number is the literal "-1" or "-2" ignore the click.
                if(!n.equals("-1") && !n.equals("-2")) {
                    String endUserId = null;
                    long id = c.getLong(c.getColumnIndex(CallLog.Calls._ID));
                    // The origin lookup runs only when this config flag is true.
                    if(getResources().getBoolean(R.bool.config_feature_use_recent_call_origin_for_calls_made_by_app)) {
                        if (mRecentCallOrigin != null) {
                            if (mRecentCallOrigin.containsKey(id)) {
                                String s = mRecentCallOrigin.get(id);
                                // Origins are stored as two parts joined by '|', and only the
                                // second part is used: "a|42" yields 42, while a value with no
                                // separator, or with an empty second part such as "a|", leaves
                                // endUserId null.
                                String[] sp = s.split("\\|");
                                if (sp.length == 2) {
                                    endUserId = sp[1];
                                }
                                // If the tagging manager does not know this end user, the parsed
                                // value is reused as a phone number for getEndUserIdByPhone; a
                                // null answer leaves endUserId null and the row falls back to a
                                // direct call. With no tagging manager the parsed value is kept.
                                if (BaseApplication.App.TaggingManager != null && !BaseApplication.App.TaggingManager.isEndUserCached(endUserId)) {
                                    String num = endUserId;
                                    endUserId = null;
                                    if (BaseApplication.App.TaggingManager != null) {
                                        String endUserByNumber = BaseApplication.App.TaggingManager.getEndUserIdByPhone(num);
                                        if (endUserByNumber != null)
                                            endUserId = endUserByNumber;
                                    }
                                }
                            }
                        }
                    }

                    // Without an end user the number is called directly; otherwise
                    // StartCallActivity handles the call and returns the call intent to the main
                    // screen, as for the contact lists.
                    if (endUserId == null) {
                        callNew(n);
                    } else {
                        Intent intent = StartCallActivity.getIntent(getActivity(), null, n, endUserId, "-1");
                        getActivity().startActivityForResult(intent, AllContactsViewProvider.REQUEST_CODE_CONTACTS_VIEW_PROVIDER);
                    }
                }
            }
        });

        emptyLabel = root.findViewById(android.R.id.empty);
        mLoadingSpinner = (ProgressBar) root.findViewById(R.id.list_load);

        // Created with no cursor; rows appear only after updateCursors calls changeCursor.
        adapter = new RecentCallAdapter(getActivity(),
                android.R.layout.simple_list_item_1,
                null,
                strFields,
                new int[]{android.R.id.text1},
                0);

        list.setAdapter(adapter);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recents_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Clearing waits for a confirmation dialog; the item counts as handled even if the user
        // then cancels.
        if (item.getItemId() == R.id.menu_clear_recents) {
            showConfirmationDialog();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showConfirmationDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        // A null selection deletes every row of the system call log, not only the
                        // ones shown. Failures, including a missing permission, are only logged,
                        // and the dialog is dismissed whichever button was pressed.
                        getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
                    } catch (SecurityException e) {
                        DebugLog.e("SecurityException while trying to delete recents", e);
                    } catch (Exception e) {
                        DebugLog.e("Exception while trying to delete recents", e);
                    }
                }
                dialog.dismiss();
            }

        };
        String title = getString(R.string.dialog_title_clear_recents);
        String message = getString(R.string.dialog_message_clear_recents);
        DialogUtil.showConfirmationDialog(getActivity(), title, message, listener);
    }


    public void onResume() {
        super.onResume();

        // Both sources are reset so updateCursors waits for a fresh cursor and a fresh map instead
        // of pairing new data with old.
        mRecentCallCursor = null;
        mRecentCallOrigin = null;

        // Without both contacts and call-log permissions nothing is loaded: the spinner is hidden
        // and the empty label shown.
        if (!PermissionUtils.areContactPermissionsGranted(getContext()) || !PermissionUtils.areCallLogPermissionsGranted(getContext())) {
            mLoadingSpinner.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.VISIBLE);
        } else {
            // initLoader alone would reuse an existing loader with this id and its last result;
            // destroying it first forces a new query on every resume.
            getLoaderManager().destroyLoader(RecentCallsFragment.LOADER_LOAD_CALLLOG);
            getLoaderManager().initLoader(RecentCallsFragment.LOADER_LOAD_CALLLOG, null, this);

            new LoadCallOriginTask().execute();
        }
    }

    /**
     * Same reload as onResume, but the no-permission path tolerates a null context and null views.
     */
    public void refresh() {
        mRecentCallCursor = null;
        mRecentCallOrigin = null;

        Context context = getContext();
        if (context == null || !PermissionUtils.areContactPermissionsGranted(context) || !PermissionUtils.areCallLogPermissionsGranted(context)) {
            if (mLoadingSpinner != null) {
                mLoadingSpinner.setVisibility(View.GONE);
            }
            if(emptyLabel != null) {
                emptyLabel.setVisibility(View.VISIBLE);
            }
        } else {
            getLoaderManager().destroyLoader(RecentCallsFragment.LOADER_LOAD_CALLLOG);
            getLoaderManager().initLoader(RecentCallsFragment.LOADER_LOAD_CALLLOG, null, this);

            new LoadCallOriginTask().execute();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        list.setVisibility(View.GONE);
        emptyLabel.setVisibility(View.GONE);
        mLoadingSpinner.setVisibility(View.VISIBLE);

        String selection = null;
        String[] selectionArgs = null;
        // When AndroidOsVersion.hasTouchWiz is true, rows are restricted by a logtype column
        // filter; otherwise every call-log row is queried.
        if (AndroidOsVersion.hasTouchWiz(getActivity())) {
            selection = "logtype = ?";
            selectionArgs = new String[]{"100"};
        }

        if (id == LOADER_LOAD_CALLLOG) {
            // The sort clause also carries a row limit, so at most 500 rows come back, newest
            // first.
            mCursorLoader = new CursorLoader(getActivity().getApplicationContext(),
                    CallLog.Calls.CONTENT_URI,
                    strFields,selection,selectionArgs,
                    "date DESC Limit 500");

            return mCursorLoader;
        }

        // Any other id yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored and the spinner stays up.
        if (data != null) {

            if (loader.getId() == LOADER_LOAD_CALLLOG) {
               mRecentCallCursor = data;
            }

            updateCursors();
        }
    }

    private void updateCursors() {
        // Shows data only when the cursor and the origin map are both present and the cursor is
        // still open. Example: if the loader finishes first, nothing changes until the origin task
        // posts its map, and that call shows the list. An empty cursor shows the empty label while
        // the list stays hidden.
        if(mRecentCallCursor != null && mRecentCallOrigin != null && !mRecentCallCursor.isClosed()) {
            adapter.changeCursor(mRecentCallCursor, mRecentCallOrigin);

            if (mRecentCallCursor.getCount() == 0) {
                emptyLabel.setVisibility(View.VISIBLE);
            } else {
                emptyLabel.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }

            mLoadingSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reset loader's cursor is removed from the adapter and the view returns to its
        // loading state.
        if(loader.getId() == LOADER_LOAD_CALLLOG){
            adapter.changeCursor(null);

            mLoadingSpinner.setVisibility(View.VISIBLE);
            emptyLabel.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Same path as DialerFragment.call(String): the CallManager intent is started, or on
     * CallException the exception's intent if it has one.
     */
    private void callNew(String number){
        try {
            Intent intent = BaseApplication.App.CallManager.makeCall(number);
            getActivity().startActivity(intent);
        } catch (CallException e) {
            if(e.getIntent() != null){
                startActivity(e.getIntent());
            }
        }
    }

    /**
     * Reads every stored RecentCallOrigin into a map from recent call id to origin string; when
     * two rows share an id, the later one in getAll order wins.
     */
    private class LoadCallOriginTask extends PriorityAsyncTask<Void, Void, HashMap<Long, String>> {

        @Override
        protected HashMap<Long, String> doInBackground(Void... params) {
            HashMap<Long, String> map;
            // Without an activity the result is null; onPostExecute ignores it, so the map stays
            // null and the list waits for the next onResume or refresh.
            if(getActivity() != null && getActivity().getApplicationContext() != null) {
                DatabaseAccess<RecentCallOrigin> da = new DatabaseAccess<RecentCallOrigin>(getActivity().getApplicationContext(), RecentCallOrigin.class);
                ArrayList<RecentCallOrigin> rcol = (ArrayList<RecentCallOrigin>) da.getAll();
                map = new HashMap<>();
                for (RecentCallOrigin rco : rcol) {
                    map.put(rco.getRecentCallId(), rco.getOrigin());
                }
            } else {
                map = null;
            }
            return map;
        }

        @Override
        protected void onPostExecute(HashMap<Long, String> result) {
            // A non-null map is stored and updateCursors retried, which shows the list if the
            // cursor is already there.
            if(result != null) {
                mRecentCallOrigin = result;
                updateCursors();
            }
        }
    }
}
