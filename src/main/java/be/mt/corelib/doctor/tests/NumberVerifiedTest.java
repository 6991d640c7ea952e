/*
 * Asks the provisioning manager's verification check whether the phone number is verified and
 * fails otherwise.
 */
package be.mt.corelib.doctor.tests;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.doctor.DoctorException;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.check.VerificationCheck;

import java.io.IOException;

public class NumberVerifiedTest extends SimpleTest {
	
	private String mMessage;
	
	@Override
	public String getTitle() {
		return getActivity().getString(R.string.task_api_authentication);
	}

	@Override
	protected void doRunTest() throws DoctorException {
		// A provisioning or I/O error counts as an unverified number; the message marks the
		// failure.
		mMessage = getActivity().getString(R.string.verification_failed);
		try {
			VerificationCheck check = BaseApplication.App.ProvisioningManager.getCheck(VerificationCheck.class);
			if (!check.isNumberVerified()) {
				throw new DoctorException();
			}
		} catch (ProvisioningException e) {
			throw new DoctorException();
		} catch (IOException e) {
			throw new DoctorException();
		}
		// Reached only on success, so getMessage returns null and the inherited icon logic shows
		// the good icon.
		mMessage = null;
	}
	
	@Override
	public String getMessage() {
		return mMessage;
	}
}
