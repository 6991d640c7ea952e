package be.mt.corelib.call;

/**
 * Checks and rewrites outgoing calls before a Call is created, then is added as a check on the new
 * Call.
 */
public interface CallInterceptor extends Call.CallCheck {
    /**
     * This method can be applied to the call destination number before the
     * actual call is made. Use this to resolve the destination number to the
     * number that really needs to be dialled.
     * 
     * @param destination destination number to be resolved
     * @param type type of the call
     * @return the actual destination number or null if resolving was not
     *          needed
     */
    String quickCheckOutgoing(String destination, Call.Type type) throws CallException;
}
