/*
 * Contract for one diagnostic step: initialize resets its view, and runTest runs the check while
 * using the delegate's Handler for view updates and its cancel flag.
 */
package be.mt.corelib.doctor;

import android.os.Handler;
import android.support.v4.app.Fragment;

public abstract class DoctorTestFragment extends Fragment {

	public interface TestDelegate {
		Handler getHandler();
		boolean isCancelled();
	}
	
	public abstract void initialize();
	public abstract void runTest(TestDelegate delegate) throws DoctorException;
	public abstract String getTitle();
	public abstract String getMessage();
}
