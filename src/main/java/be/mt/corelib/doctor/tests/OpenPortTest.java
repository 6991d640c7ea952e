/*
 * Probes which RTP and SIP ports reach the servers and fails when either list is empty, naming
 * which kind is missing.
 */
package be.mt.corelib.doctor.tests;

import be.mt.cherry.R;
import be.mt.corelib.doctor.DoctorException;
import be.mt.corelib.servers.ServerPingChecker;

import java.util.ArrayList;

public class OpenPortTest extends SimpleTest {
	
	public static final String RTP_PORTS = "rtpPorts";
	public static final String SIP_PORTS = "sipPorts";

	private String mMessage;
	
	@Override
	public String getTitle() {
		return getActivity().getString(R.string.task_open_ports);
	}

	@Override
	protected void doRunTest() throws DoctorException {
		ServerPingChecker doctor = new ServerPingChecker(getActivity());
		
		ArrayList<Integer> rtpPorts = doctor.findRtpPorts();
		ArrayList<Integer> sipPorts = doctor.findSipPorts();
		
		if (rtpPorts.isEmpty() || sipPorts.isEmpty()) {
			// At least one list is empty here: both empty gives the none message; otherwise
			// exactly one is empty and its branch names it.
			if (rtpPorts.isEmpty() && sipPorts.isEmpty()) {
				mMessage = getActivity().getString(R.string.result_ports_none);
				
			} else if (rtpPorts.isEmpty()) {
				mMessage = getActivity().getString(R.string.result_ports_no_rtp);
				
			} else {
				mMessage = getActivity().getString(R.string.result_ports_no_sip);
			}
			throw new DoctorException();
		}
		
		// Cleared so a passing rerun does not keep an earlier failure message.
		mMessage = null;
	}
	
	@Override
	public String getMessage() {
		return mMessage;
	}
}
