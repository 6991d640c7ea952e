/*
 * Shows the dial pad and a call button whose icon and text follow the network connection state. A
 * click with an empty pad fills in the last dialled number; a click with a number places the call
 * through BaseApplication.App.CallManager and clears the pad. When emergency-number recognition is
 * enabled, the DialerNumberStategy recolours the typed number as it changes. Connection updates
 * arrive as EventBus events between onResume and onPause. The typed number is kept in a field
 * across a pause and put back in onActivityCreated.
 */
package be.mt.corelib.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.cherry.contacts.ContactsUtil;
import be.mt.corelib.activity.MainActivityCore;
import be.mt.corelib.activity.SuperuserActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.CallException;
import be.mt.corelib.manager.NetworkManager;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.strategy.DialerNumberStategy;
import be.mt.corelib.util.NumberFormater;
import be.mt.corelib.util.PermissionUtils;
import be.mt.corelib.widget.DialerView;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

public class DialerFragment extends Fragment {

    /**
     * Bundle key under which updateButton is saved in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    public static final String UPDATE_BUTTON = "update_button";

    /**
     * The fragment takes no arguments; everything it needs is read from resources in
     * onActivityCreated.
     */
    public static DialerFragment newInstance() {
        DialerFragment f = new DialerFragment();
        return f;
    }

    protected ImageView callButtonImg;
    protected TextView callButtonTxt;
    protected LinearLayout callLayout;

    /**
     * Filled from R.array.emergency_numbers; only its emptiness is checked, to decide whether the
     * per-keystroke colouring listener is installed.
     */
    protected List<String> emergencyNumbers;

    private DialerView mDialer;
    /**
     * Taken from the application in onActivityCreated and may be null, in which case the dialled
     * number is never recoloured.
     */
    private DialerNumberStategy mDialerNumberStategy;
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * Holds the dialled text from onPause until onActivityCreated puts it back into mDialer; it
     * lives only in this instance and is not written to the saved-state bundle.
     */
    private String number = "";
    /**
     * When false, connectivity events and the onResume refresh leave the call button untouched.
     */
    private boolean updateButton = true;
    /**
     * One of the DISPLAY_ constants; the default is replaced from
     * R.integer.config_dialer_icon_connectivity_display. It is used for every state except those
     * where a call can go out, which pick their own layout.
     */
    private int displayMode = DISPLAY_TEXT_ONLY;
    public static final int DISPLAY_ICON_ONLY = 1;
    public static final int DISPLAY_TEXT_ONLY = 2;
    public static final int DISPLAY_ICON_AND_TEXT = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialer_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restored bundle wins over the config flag, so a value saved before recreation is kept.
        if (savedInstanceState != null) {
            updateButton = savedInstanceState.getBoolean(UPDATE_BUTTON, true);
        } else {
            updateButton = getResources().getBoolean(R.bool.config_feature_update_dialer_with_connectivity);
        }

        // The application must be a BaseApplication, or this cast throws ClassCastException.
        mDialerNumberStategy = ((BaseApplication) getActivity().getApplication()).getDialerNumberStategy();

        displayMode = getResources().getInteger(R.integer.config_dialer_icon_connectivity_display);

        emergencyNumbers = Arrays.asList(getResources().getStringArray(R.array.emergency_numbers));

        callButtonImg = (ImageView) getView().findViewById(R.id.dialButtonImg);
        callButtonTxt = (TextView) getView().findViewById(R.id.dialButtonTxt);
        callLayout = (LinearLayout) getView().findViewById(R.id.dialButton);

        // The listener reads mDialer, which is assigned further down; no click can reach it before
        // this method returns.
        callLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dialerString = mDialer.getDialledNumber();
                // With an empty pad the button acts as redial: it fills the pad with the last
                // dialled number instead of calling, and a second click places the call. Without
                // call-log permission the host, which must be a MainActivityCore, is asked to
                // request it.
                if ((dialerString == null) || (dialerString.length() == 0)) {
                    // no number dialled yet
                    if (!PermissionUtils.areCallLogPermissionsGranted(getActivity())) {
                        ((MainActivityCore)getActivity()).requestCallLogPermissions();
                    } else {
                        dialerString = ContactsUtil.getLastDialedNumber(getActivity());
                        // Only numbers longer than six characters are reformatted: 012345678 (nine
                        // digits) goes through NumberFormater.formatForDisplay, while 123 is shown
                        // as stored.
                        if (dialerString.length() > 6) {
                            dialerString = NumberFormater.formatForDisplay(dialerString, getActivity());
                        }
                        // SPECIAL gets the special colour and every other TextState the default
                        // one, so an earlier special colour is reset.
                        if (mDialerNumberStategy != null) {
                            DialerNumberStategy.TextState state = mDialerNumberStategy.manage(dialerString);
                            switch (state) {
                                case SPECIAL:
                                    mDialer.setDialledNumberTextColor(getResources().getColor(R.color.textstate_special));
                                    break;
                                default:
                                    mDialer.setDialledNumberTextColor(getResources().getColor(R.color.textstate_default));
                            }
                        }
                        mDialer.setDialledNumber(dialerString);
                    }
                } else {
                    call();
                }
            }
        });

        mDialer = (DialerView) getView().findViewById(R.id.dialer);

        boolean displayNumberInfo = getResources().getBoolean(R.bool.config_feature_emergency_number_recognition);

        // The keystroke listener is installed only when the recognition feature is on and at least
        // one emergency number is configured; otherwise the pad text keeps its current colour.
        if (displayNumberInfo && !emergencyNumbers.isEmpty()) {
            mDialer.setOnModifiedDialledNumber(new DialerView.OnModifiedDialledNumber() {

                @Override
                public void onModifiedDialledNumber(String dialledNumber, String addedCharacter) {
                    // Re-evaluated on every change, so deleting a digit can switch the colour back
                    // from special to default.
                    if (mDialerNumberStategy != null) {
                        DialerNumberStategy.TextState state = mDialerNumberStategy.manage(dialledNumber);
                        switch (state) {
                            case SPECIAL:
                                mDialer.setDialledNumberTextColor(getResources().getColor(R.color.textstate_special));
                                break;
                            default:
                                mDialer.setDialledNumberTextColor(getResources().getColor(R.color.textstate_default));
                        }
                    }
                }

            });
        }
        // When the dialer reports OnGodModeCombo, SuperuserActivity is opened on top of the host
        // activity.
        mDialer.setOnGodModeCombo(new DialerView.OnGodModeCombo() {
            public void onGodModeCombo() {
                Intent intent = new Intent(getActivity(), SuperuserActivity.class);
                getActivity().startActivity(intent);
            }
        });
        // Restores the text captured in onPause; on first creation the pad starts empty.
        mDialer.setDialledNumber(number);

        if (callLayout != null) {
            callLayout.setEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(UPDATE_BUTTON, updateButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drop any stale sticky connection state before registering again.
        mEventBus.removeStickyEvent(NetworkManager.ConnectionState.class);
        // With the sticky event removed, registering delivers no earlier state, so the direct call
        // below seeds the button with the current state; later changes arrive through
        // onEventMainThread.
        mEventBus.registerSticky(this);
        if(updateButton) {
            onEventMainThread(BaseApplication.App.ConnectivityManager.getAsyncCurrentState());
        }
    }

    @Override
    public void onPause() {
        // Captured before unregistering so the typed number survives the pause.
        number = mDialer.getDialledNumber();
        mEventBus.unregister(this);
        super.onPause();
    }

    /**
     * EventBus delivers this on the main thread by its onEventMainThread naming convention;
     * onResume also calls it directly. Each state sets the icon and text, then chooses which of
     * the two is visible; null views are skipped.
     */
    public void onEventMainThread(final NetworkManager.ConnectionState state) {

        if(updateButton) {
            switch(state) {
                // The three not-ready states share the disabled icon and no-network text;
                // BEHIND_CAPTIVE_PORTAL differs only in its text.
                case NO_RESULT_YET:
                    if (callButtonImg != null) {
                        callButtonImg.setImageResource(R.drawable.ic_dial_action_call_disabled);
                    }
                    if (callButtonTxt != null) {
                        callButtonTxt.setText(R.string.dialer_2_1_btn_no_network);
                    }
                    updateCallButtonDisplay(displayMode);
                    break;
                case RUNNING_CAPTIVE_PORTAL_CHECK:
                    if (callButtonImg != null) {
                        callButtonImg.setImageResource(R.drawable.ic_dial_action_call_disabled);
                    }
                    if (callButtonTxt != null) {
                        callButtonTxt.setText(R.string.dialer_2_1_btn_no_network);
                    }
                    updateCallButtonDisplay(displayMode);
                    break;
                case CONNECTION_NOT_AVAILABLE:
                    if (callButtonImg != null) {
                        callButtonImg.setImageResource(R.drawable.ic_dial_action_call_disabled);
                    }
                    if (callButtonTxt != null) {
                        callButtonTxt.setText(R.string.dialer_2_1_btn_no_network);
                    }
                    updateCallButtonDisplay(displayMode);
                    break;
                case BEHIND_CAPTIVE_PORTAL:
                    if (callButtonImg != null) {
                        callButtonImg.setImageResource(R.drawable.ic_dial_action_call_disabled);
                    }
                    if (callButtonTxt != null) {
                        callButtonTxt.setText(R.string.dialer_2_1_btn_captive_portal);
                    }
                    updateCallButtonDisplay(displayMode);
                    break;
                case CONNECTION_AVAILABLE:
                    // Type 0 depends on the use3GForCalls preference, type 1 always enables the
                    // button, and any other type leaves the button as it was.
                    switch(BaseApplication.App.ConnectivityManager.getNetworkType()) {
                        case 0: // mobile data
                            if (Prefs.use3GForCalls(getActivity())) {
                                if (callButtonImg != null) {
                                    callButtonImg.setImageResource(R.drawable.ic_dial_action_call);
                                }
                                if (callButtonTxt != null) {
                                    callButtonTxt.setText("");
                                }
                                // Calls allowed on this network: icon only, whatever displayMode
                                // says.
                                updateCallButtonDisplay(DISPLAY_ICON_ONLY);
                            } else {
                                if (callButtonImg != null) {
                                    callButtonImg.setImageResource(R.drawable.ic_dial_action_call_disabled);
                                }
                                if (callButtonTxt != null) {
                                    callButtonTxt.setText(R.string.dialer_2_1_btn_data_disabled);
                                }
                                updateCallButtonDisplay(displayMode);
                            }
                            break;
                        case 1: // wifi
                            if (callButtonImg != null) {
                                callButtonImg.setImageResource(R.drawable.ic_dial_action_call);
                            }
                            if (callButtonTxt != null) {
                                callButtonTxt.setText("");
                            }
                            // Both views are made visible, but the text was just cleared, so only
                            // the icon shows content.
                            updateCallButtonDisplay(DISPLAY_ICON_AND_TEXT);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The parameter shadows the field, so callers pass either the configured mode or a fixed one;
     * any other value, such as 0, changes no visibility.
     */
    private void updateCallButtonDisplay(int displayMode) {
        switch (displayMode) {
            case DISPLAY_ICON_ONLY:
                if (callButtonImg != null) {
                    callButtonImg.setVisibility(View.VISIBLE);
                }
                if (callButtonTxt != null) {
                    callButtonTxt.setVisibility(View.GONE);
                }
                break;
            case DISPLAY_TEXT_ONLY:
                if (callButtonImg != null) {
                    callButtonImg.setVisibility(View.GONE);
                }
                if (callButtonTxt != null) {
                    callButtonTxt.setVisibility(View.VISIBLE);
                }
                break;
            case DISPLAY_ICON_AND_TEXT:
                if (callButtonImg != null) {
                    callButtonImg.setVisibility(View.VISIBLE);
                }
                if (callButtonTxt != null) {
                    callButtonTxt.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the pad again so only a non-empty number is called. Because call(String) catches
     * CallException, the pad is cleared after any attempt, including one that started no activity.
     */
    private void call() {
        String dialerString = mDialer.getDialledNumber();
        if ((dialerString != null) && (dialerString.length() != 0)) {
            call(dialerString);
            mDialer.clearDialledNumber();
        }
    }

    /**
     * CallManager builds the call intent; on CallException the exception's own intent is started
     * if it has one, otherwise nothing happens.
     */
    private void call(String number) {
        try {
            Intent intent = BaseApplication.App.CallManager.makeCall(number);
            startActivity(intent);
        } catch (CallException e) {
            if(e.getIntent() != null){
                startActivity(e.getIntent());
            }
        }
    }
}
