/*
 * Checks that an IP network usable for calls exists; on failure it picks a Wi-Fi hint: disabled,
 * networks in range but not joined, or none in range.
 */
package be.mt.corelib.doctor.tests;

import be.mt.cherry.R;
import be.mt.corelib.call.helper.ConnectivityHelper;
import be.mt.corelib.doctor.DoctorException;

public class NetworkConnectionTest extends SimpleTest {

	private int mMessageResource;
	private boolean mSuccess;
	
	@Override
	public String getTitle() {
		return getActivity().getString(R.string.task_network_connection);
	}

	@Override
	protected void doRunTest() throws DoctorException {
		mSuccess = ConnectivityHelper.hasIpNetworkForCalls(getActivity());
		if (!mSuccess) {
			// The checks run in order, so a disabled Wi-Fi radio wins over the scan result.
			if (!ConnectivityHelper.isWifiEnabled(getActivity())) {
				mMessageResource = R.string.result_network_wifi_disabled;
			} else if (ConnectivityHelper.hasWifiNetworksInRange(getActivity())) {
				mMessageResource = R.string.result_network_wifi_not_connected_but_available;
			} else {
				mMessageResource = R.string.result_network_wifi_not_connected;
			}
			throw new DoctorException();
		}
	}
	
	@Override
	public String getMessage() {
		// The resource id is turned into text only when the last run failed.
		return mSuccess ? null : getActivity().getString(mMessageResource);
	}
}
