/*
 * Groups a server name with its SIP and RTP ports.
 */
package be.mt.corelib.model;

public class ServerPortCombination {

    public String server;
    public int sipPort;
    public int rtpPort;

    /**
     * Takes rtpPort before sipPort, the reverse of the field order and toString, so callers must
     * pass them in this order.
     */
    public ServerPortCombination(String server, int rtpPort, int sipPort) {
        this.server = server;
        this.rtpPort = rtpPort;
        this.sipPort = sipPort;
    }

    @Override
    public String toString() {
        return "server=" + server + ", sipPort=" + sipPort + ", rtpPort=" + rtpPort;
    }

}
