/*
 * Static helpers shared by the RPC wrappers. They turn exceptions into IOException, throw an
 * IOException for an invalid response, and parse a colon-separated credentials string.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.UsernamePasswordCombo;

import java.io.IOException;

public class RemoteHelper {

	/**
	 * This method always throws and never returns normally. The new IOException keeps only e's
	 * message, not e itself as its cause.
	 */
	public static final void handleUnexpectedException(Exception e) throws IOException {
		throw new IOException(e.getMessage());
	}
	
	/**
	 * The message argument does not appear in the thrown IOException; only e's message does.
	 */
	public static final void handleUnexpectedException(String message, Exception e) throws IOException {
		throw new IOException(e.getMessage());
	}
	
	public static final void handleInvalidResponse(String message) throws IOException {
		throw new IOException(message);
	}
	
	/**
	 * For example, "u:p:7" gives username u, password p and enduserId 7, while "u:p" gives
	 * enduserId "". "u:p:7:x" also leaves enduserId "", because only exactly three fields set it.
	 * String.split drops trailing empty fields, so "u:" yields one field and returns null. A null
	 * input throws NullPointerException.
	 */
	public static final UsernamePasswordCombo parseUsernamePassword(String input) {
		final String[] vals = input.split(":");
		if (vals.length >= 2) {
			UsernamePasswordCombo combo = new UsernamePasswordCombo();
			combo.username = vals[0];
			combo.password = vals[1];
			combo.enduserId = "";
			if (vals.length == 3) {
				combo.enduserId = vals[2];
			}
			return combo;
		}
		return null;
	}
	
}
