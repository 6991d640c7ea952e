/*
 * Callback for a received SIP status code; it may throw CallException.
 */
package be.mt.corelib.call;

public interface SipCodeListener {

    boolean onSipCodeReceived(int code) throws CallException;
}
