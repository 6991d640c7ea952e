/*
 * Measures UDP latency and packet loss against a server stored in the SonarServer table. One
 * socket is shared by two threads. A sender writes numbered, timestamped packets every 100 ms to
 * the first stored server, and a receiver reads packets coming back and adds up the time since
 * each packet's timestamp. Both threads write into the same UdpTestResult. After both have
 * finished, runTest turns the sum into an average and derives loss from the sent and received
 * counts.
 */
package be.mt.corelib.util;

import android.content.Context;

import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.SonarServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

public class UdpTestUtil {

    /**
     * Size of both send and receive buffers; the text header fills only the start of a buffer.
     */
    private static final int PACKET_SIZE = 200;
    /**
     * Receive timeout: if no packet arrives within 2 s, the receiver stops and records a
     * SocketTimeoutException.
     */
    private static final int PACKET_TIMEOUT = 2000;
    /**
     * Pause after each send; for example, 50 packets take at least 5 s to send.
     */
    private static final int TIME_BETWEEN_PACKETS = 100;

    public static UdpTestResult runTest(Context context, int packetsToSend) {
        return runTest(context, packetsToSend, 4000);
    }

    public static UdpTestResult runTest(Context context, int packetsToSend, int destinationPort) {
        UdpTestResult result = new UdpTestResult();

        final DatagramSocket socket;
        try {
            // The timeout is set before either thread starts, so the receiver cannot block without
            // a limit.
            socket = new DatagramSocket();
            socket.setSoTimeout(PACKET_TIMEOUT);
        } catch (SocketException e) {
            result.exception = e;
            return result;
        }

        final Thread receivingThread = new ReceivingThread(socket, packetsToSend, result);
        receivingThread.start();
        final Thread sendingThread = new SendingThread(context, socket, packetsToSend, destinationPort, result);
        // Highest priority asks the scheduler to favor the sender, keeping the spacing between
        // packets close to 100 ms.
        sendingThread.setPriority(Thread.MAX_PRIORITY);
        sendingThread.start();
        try {
            // Both threads are joined before computing; join also makes their writes to the result
            // visible to this thread.
            receivingThread.join();
            sendingThread.join();
            //Calculate necessary values
            result.latency /= result.packetsReceived;
            // For example, 10 sent and 8 received gives 1 - 0.8 = 0.2, i.e. 20% loss.
            result.packetLoss = 1.0 - (double) result.packetsReceived / result.packetsSent;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            // On interruption, partial counts are dropped and a fresh result carries only the
            // exception.
            result = new UdpTestResult();
            result.exception = e;
        } finally {
            // The socket is closed on every path, after both threads are done with it.
            socket.close();
        }
        return result;
    }

    /**
     * Writes "num#millis#" in the platform default charset over the start of the buffer; later
     * bytes keep what was there before.
     */
    private static void updatePacketData(byte[] buffer, int num) {
        String header = num + "#" + System.currentTimeMillis() + "#";

        byte[] headerBytes = header.getBytes();
        for (int i = 0; i < headerBytes.length; i++) {
            buffer[i] = headerBytes[i];
        }
    }

    /**
     * Reads the text before the first '#'; a packet without that header makes parseInt throw
     * NumberFormatException, which the receiver catches.
     */
    private static int getNumFromPacket(byte[] buffer) {
        String input = new String(buffer);
        String[] numberAndTime = input.split("#");
        return Integer.parseInt(numberAndTime[0]);
    }

    /**
     * The second '#'-separated field is the sender's timestamp; text after it is ignored.
     */
    private static long getTimeFromPacket(byte[] buffer) {
        String input = new String(buffer);
        String[] numberAndTime = input.split("#");
        return Long.parseLong(numberAndTime[1]);
    }

    private static final class ReceivingThread extends Thread {
        private final UdpTestResult result;
        private final int packetsToSend;
        private final DatagramSocket socket;

        private ReceivingThread(DatagramSocket socket, int packetsToSend, UdpTestResult result) {
            this.result = result;
            this.packetsToSend = packetsToSend;
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    //Prepare packet receiving
                    byte[] recBuffer = new byte[PACKET_SIZE];
                    DatagramPacket recPacket = new DatagramPacket(recBuffer, recBuffer.length);

                    //Block until another packet has been received
                    socket.receive(recPacket);
                    try {
                        int num = getNumFromPacket(recPacket.getData());
                        long pastTime = getTimeFromPacket(recPacket.getData());

                        //Calculate necessary results
                        result.packetsReceived++;
                        // Delay from the timestamp written by the sender to arrival here, summed
                        // over all counted packets.
                        result.latency += System.currentTimeMillis() - pastTime;

                        // Check if the last packet was received
                        if (num == packetsToSend - 1) {
                            break;
                        }
                    } catch (NumberFormatException exception) {
                        // A packet whose header does not parse is skipped and not counted.
                        DebugLog.d("Exception while trying to send UDP packets", exception);
                    }
                }
            } catch (SocketTimeoutException exception) {
                DebugLog.e("Exception while trying to receive UDP packets", exception);
                result.exception = exception;
            } catch (IOException exception) {
                DebugLog.e("Exception while trying to receive UDP packets", exception);
                result.exception = exception;
            }
        }
    }

    private static final class SendingThread extends Thread {
        private final UdpTestResult result;
        private final int packetsToSend;
        private final int destinationPort;
        private final DatabaseAccess<SonarServer> repo;
        private final DatagramSocket socket;

        private SendingThread(Context context, DatagramSocket socket, int packetsToSend, int destinationPort, UdpTestResult result) {
            super();
            this.socket = socket;
            this.packetsToSend = packetsToSend;
            this.destinationPort = destinationPort;
            this.result = result;
            repo = new DatabaseAccess<>(context, SonarServer.class);
        }

        @Override
        public void run() {
            try {
                byte[] packetBuffer = new byte[PACKET_SIZE];
                // With no stored servers nothing is sent and packetsSent stays 0.
                List<SonarServer> TargetIpAddresses = repo.getAll();
                if(!TargetIpAddresses.isEmpty()){
                    InetAddress IpAddress = null;

                    // getByName throws UnknownHostException rather than returning null, so the
                    // first entry is used and a failure to resolve it ends the sending run.
                    for (SonarServer server: TargetIpAddresses){
                        IpAddress = InetAddress.getByName(server.url);

                        if(IpAddress != null) {
                            break;
                        }
                    }

                    // One packet object over one buffer is reused; each iteration rewrites only
                    // the header bytes.
                    final DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length,
                            IpAddress, destinationPort);

                    for (int i = 0; i < packetsToSend; i++) {
                        updatePacketData(packetBuffer, i);
                        socket.send(packet);
                        // Counted only after send returns without an exception.
                        result.packetsSent++;
                        Thread.sleep(TIME_BETWEEN_PACKETS);
                    }
                }

            } catch (UnknownHostException exception) {
                result.exception = exception;
                DebugLog.e("Exception while trying to send UDP packets", exception);
            } catch (IOException exception) {
                result.exception = exception;
                DebugLog.e("Exception while trying to send UDP packets", exception);
            } catch (InterruptedException exception) {
                // An interruption stops sending without recording an exception.
                DebugLog.e("Exception while trying to send UDP packets", exception);
            }
        }
    }
}
