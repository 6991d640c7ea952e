/*
 * Checks internet reachability through the app's connectivity manager and fails when no connection
 * exists or a captive portal intercepts traffic.
 */
package be.mt.corelib.doctor.tests;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.doctor.DoctorException;

public class InternetAccessTest extends SimpleTest {
	
	private String mMessage;
	
	@Override
	public String getTitle() {
		return getActivity().getString(R.string.task_internet_access);
	}

	@Override
	protected void doRunTest() throws DoctorException {
		// Cleared first so a passing rerun shows no leftover failure text; any state other than
		// the two cases below passes.
		mMessage = null;
		switch (BaseApplication.App.ConnectivityManager.getSyncCurrentState()) {
		case CONNECTION_NOT_AVAILABLE:
			mMessage = getActivity().getString(R.string.result_internet_general_failure);
			throw new DoctorException();
		case BEHIND_CAPTIVE_PORTAL:
			mMessage = getActivity().getString(R.string.result_internet_captive_portal);
			throw new DoctorException();
		}

	}
	
	@Override
	public String getMessage() {
		return mMessage;
	}
}
