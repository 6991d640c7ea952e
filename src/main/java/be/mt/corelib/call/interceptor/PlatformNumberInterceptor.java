package be.mt.corelib.call.interceptor;

import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.CallInterceptor;

/**
 * {@link CallInterceptor} checking if the number is one of the list of known
 * platform numbers.
 */
public class PlatformNumberInterceptor implements CallInterceptor {
	private final String[] mNumbers;

	/**
	 * Standard constructor taking the list of array to check as a parameter.
	 * 
	 * @param numbers
	 *            an array containing the list of numbers to identify.
	 */
	public PlatformNumberInterceptor(String[] numbers) {
		mNumbers = numbers;
	}

	@Override
	public void checkOutgoing(Call call) throws CallException {
		// No interception of normal calls
	}

	@Override
	public void checkIncoming(Call call) throws CallException {
		// No interception of incoming calls
	}

	@Override
	public String quickCheckOutgoing(String start, Call.Type callType)
			throws CallException {
		// Identifiers in IP2IP calls are never treated as platform numbers.
		if(callType == Call.Type.IP2IP){
			return null;
		}
		for (String s : mNumbers) {
			// An exact match returns the string unchanged as the number to call; anything else
			// returns null.
			if (start.equals(s))
				return start;
		}
		return null;
	}

}
