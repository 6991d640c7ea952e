/*
 * Refreshes a server list from a provider and fails unless some server answers a ping in under
 * 500. If one does, it then checks SIP registration through the call manager, with a separate
 * message for each failure.
 */
package be.mt.corelib.doctor.tests;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.SonarProvider;
import be.mt.corelib.doctor.DoctorException;
import be.mt.corelib.servers.ServerPingChecker;

import java.io.IOException;
import java.util.List;

public class ServerConnectionTest extends SimpleTest {

	private String mMessage;
	
	@Override
	public String getTitle() {
		return getActivity().getString(R.string.task_4talk_service);
	}

	@Override
	protected void doRunTest() throws DoctorException {
		// 1. get server name or dns address
	    // 2. ping
	    // 3. Perform sip registration
		try {
			SonarProvider sonarProvider = BaseApplication.App.Data.getListProvider(SonarProvider.class);
			// Refreshed before reading so the pings run against the current list; an IOException
			// anywhere in this block gives the same try-again message as unreachable servers.
			sonarProvider.refresh();
			List<String> servers = sonarProvider.getData();
			boolean serversReachable = serversReachable(new ServerPingChecker(getActivity()), servers);
			
			if (!serversReachable) {
				mMessage = getActivity().getString(R.string.result_try_again);
				throw new DoctorException();
			}
			
		} catch (IOException e) {
			mMessage = getActivity().getString(R.string.result_try_again);
			throw new DoctorException();
		}
		boolean sipWorks = BaseApplication.App.CallManager.testSipRegistration();
		
		if (!sipWorks) {
			mMessage = getActivity().getString(R.string.result_register_timeout);
			throw new DoctorException();
		}
	}
	
	
	
	/**
	 * Keeps the fastest time, starting from 500. For example, times 800 and 320 give 320 and so
	 * true, while an empty list or only times of 500 or more leave 500 and give false.
	 */
	private boolean serversReachable(ServerPingChecker doctor, List<String> sonarData) {
		int pingTime = 500;
		for (String server : sonarData) {
			int time = doctor.testServer(server, 7);
			if (time < pingTime) {
				pingTime = time;
			}
		}
		
		return pingTime < 500;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}

}
