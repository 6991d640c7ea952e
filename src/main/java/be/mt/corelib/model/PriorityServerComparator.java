/*
 * Orders SIP servers so that one whose url equals the given serverUrl comes first; all other pairs
 * fall back to SipServer's natural order.
 */
package be.mt.corelib.model;

import java.util.Comparator;

public final class PriorityServerComparator implements Comparator<SipServer> {
    private final String serverUrl;

    public PriorityServerComparator(String serverUrl) {
       this.serverUrl = serverUrl;
    }

    @Override
    public int compare(SipServer lhs, SipServer rhs) {
        return lhs.url.equals(serverUrl) ? -1 : rhs.url.equals(serverUrl) ? 1 : lhs.compareTo(rhs);
    }
}
