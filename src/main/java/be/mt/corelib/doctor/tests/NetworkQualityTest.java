/*
 * Measures network quality by sending UDP packets and grading the reported latency as good, ok or
 * poor, each grade with its own icon.
 */
package be.mt.corelib.doctor.tests;

import be.mt.cherry.R;
import be.mt.corelib.doctor.DoctorException;
import be.mt.corelib.util.UdpTestResult;
import be.mt.corelib.util.UdpTestUtil;

public class NetworkQualityTest extends SimpleTest {

	/**
	 * UDP port 7 is the standard echo port.
	 */
	private static final int DESTINATION_PORT = 7;
	private static final int PACKETS_TO_SEND = 100;
	
	private String mMessage;
	private int mIconResource;

	
	@Override
	public String getTitle() {
		return getActivity().getString(R.string.doctor_network_quality_test);
	}


	private UdpTestResult mTestResult;	

	@Override
	protected void doRunTest() throws DoctorException {
		mTestResult = UdpTestUtil.runTest(getActivity(), PACKETS_TO_SEND, DESTINATION_PORT);
		
		// Only an exception during the UDP run fails the test; a high latency marks the result
		// poor but lets the test pass.
		if (mTestResult.exception != null) {
			mMessage = getActivity().getString(R.string.doctor_network_quality_result_poor);
			mIconResource = R.drawable.doctor_indicators_bad;
			throw new DoctorException();
		} else {
			double latency = mTestResult.latency;
			// Bounds in whatever unit UdpTestUtil reports: 249 gives good, 250 and 750 give ok,
			// 751 gives poor.
			if (latency < 250) {
				mMessage = getActivity().getString(R.string.doctor_network_quality_result_good);
				mIconResource = R.drawable.doctor_indicators_good;
			} else if (latency <= 750) {
				mMessage = getActivity().getString(R.string.doctor_network_quality_result_ok);
				mIconResource = R.drawable.doctor_indicators_ok;
			} else {
				mMessage = getActivity().getString(R.string.doctor_network_quality_result_poor);
				mIconResource = R.drawable.doctor_indicators_bad;
			}
		}
	}
	
	@Override
	public String getMessage() {
		return mMessage;
	}
	
	@Override
	protected int getIconResource() {
		return mIconResource;
	}
}
