package be.mt.corelib.doctor.tests;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.doctor.DoctorException;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.check.VerificationCheck;

import java.io.IOException;

public class NumberVerifiedTest extends SimpleTest {
	
	@Override
	public String getTitle() {
		return getActivity().getString(R.string.task_api_authentication);
	}

	@Override
	protected void doRunTest() throws DoctorException {
		// A provisioning or I/O error counts as an unverified number. No message is set, so the
		// result icon shows good even on failure.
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
	}
}
