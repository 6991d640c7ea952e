/*
 * Counters and outcome of one UDP test run.
 */
package be.mt.corelib.util;

public class UdpTestResult {
    public int packetsSent = 0;
    public int packetsReceived = 0;
    public double latency = 0;
    public double packetLoss = 0;
    public Exception exception = null;
}
