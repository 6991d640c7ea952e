/*
 * Tests SIP registration through the call manager; on failure its message joins the timeout and
 * try-again strings with a blank line between them.
 */
package be.mt.corelib.doctor.tests;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.doctor.DoctorException;

public class SipStackTest extends SimpleTest {

	private boolean mSipWorks;

	@Override
	public String getTitle() {
		return getActivity().getString(R.string.task_registration);
	}

	@Override
	protected void doRunTest() throws DoctorException {
		mSipWorks = BaseApplication.App.CallManager.testSipRegistration();
		
		if (!mSipWorks) {
			throw new DoctorException();
		}
	}
	
	@Override
	public String getMessage() {
		return mSipWorks ? null : getActivity().getString(R.string.result_register_timeout) + "\n\n" + getActivity().getString(R.string.result_try_again);
	}
}
