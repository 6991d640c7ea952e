/*
 * Probes remote servers over UDP for two purposes: measuring ping delay to stored SIP servers and
 * finding which candidate ports answer on stored sonar servers. Both probes send the text PING and
 * wait for a datagram back. testServers times one echo round trip per SIP server with testServer
 * and saves the delay. findSipPorts and findRtpPorts send to each stored sonar server in turn
 * through testPortsForAvailability and stop at the first server where any port replies. The two
 * repositories are opened once in the constructor and shared by these methods.
 */
package be.mt.corelib.servers;

import android.content.Context;

import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.model.SonarServer;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ServerPingChecker
{
	public final static int ECHO_PORT = 7;
	public final static int SERVER_PING_TIMEOUT = 500;
	protected final static int PORT_TIMEOUT = 1000;
	/**
	 * Listed as even/odd pairs, because findRtpPorts keeps a port only when port+1 also answered.
	 */
	protected final static Integer[] RTP_PORTS = {5000, 5001, 4000, 4001, 7000, 7001};
	protected final static Integer[] SIP_PORTS = {5060, 6060, 1723};
	private final String	PING_TEXT = "PING";
	private DatabaseAccess<SipServer> repoSip;
	private DatabaseAccess<SonarServer> repoSonar;

	public ServerPingChecker(Context context)
	{
		repoSip = new DatabaseAccess<SipServer>(context, SipServer.class);
		repoSonar = new DatabaseAccess<SonarServer>(context, SonarServer.class);
	}

	public void testServers()
	{
		ArrayList<SipServer> sipServers = (ArrayList<SipServer>) repoSip.getAll();
		if(sipServers != null)
			for(SipServer server : sipServers)
			{
				// testServer returns SERVER_PING_TIMEOUT (500) on failure, which is also positive,
				// so an unreachable server is saved with delay 500.
				int ping = testServer(server.url, ECHO_PORT);
				if(ping > 0)
				{
					server.delay = ping;
					repoSip.update(server);
				}
			}
	}
	
	public int findRtpPort() throws PortNotFoundException
	{
		ArrayList<Integer> availablePorts = findRtpPorts();
		if(availablePorts.isEmpty())
		{
			throw new PortNotFoundException();
		}else
		{
			// The first port whose reply arrived first, since testPortsForAvailability records
			// ports in arrival order.
			return availablePorts.get(0);
		}
	}

	public ArrayList<Integer> findRtpPorts()
	{
		ArrayList<Integer> portsList = new ArrayList<Integer>();
		// Each port is listed twice, so two probes go to each; replies are deduplicated by port
		// when recorded.
		Collections.addAll(portsList, RTP_PORTS);
		Collections.addAll(portsList, RTP_PORTS);
		ArrayList<SonarServer> servers = (ArrayList<SonarServer>) repoSonar.getAll();
		ArrayList<Integer> availablePorts = null;
		// As in findSipPorts, a missing server list is treated as empty.
		if(servers != null)
		for(SonarServer server : servers)
		{
			// Servers are tried in stored order, and probing stops at the first server where any
			// port replied.
			availablePorts = testPortsForAvailability(server.url, portsList);
			if(!availablePorts.isEmpty()) 
				break;
		}
		// find out RTP ports
		ArrayList<Integer> result = new ArrayList<Integer>();
		if(availablePorts != null)
			for(Integer port : availablePorts)
			{
				// Keeps the lower port of each replying pair. For example, replies from 5000, 5001
				// and 4000 give [5000]: 5001 needs 5002, and 4000 needs 4001.
				if(availablePorts.contains(port + 1))
					result.add(port);
			}

		return result;
	}

	/**
	 * Sends every probe at once on non-blocking channels, then gathers replies for PORT_TIMEOUT
	 * milliseconds. It returns the source ports of the replies, with no duplicates, in arrival
	 * order. An IOException ends probing early, but the ports already collected are still
	 * returned.
	 */
	protected ArrayList<Integer> testPortsForAvailability(String server, List<Integer> ports)
	{
		ArrayList<Integer> workingPorts = new ArrayList<Integer>();
		ArrayList<DatagramChannel> openChannels = new ArrayList<DatagramChannel>();
		Selector selector = null;
		try
		{
			selector = Selector.open();
			for(Integer port : ports)
			{
				ByteBuffer req = ByteBuffer.wrap(PING_TEXT.getBytes());
				DatagramChannel channel = DatagramChannel.open();
				// Port 0 binds each channel to its own free local port, so each reply reaches the
				// channel that sent that probe.
				InetSocketAddress isa = new InetSocketAddress(0);
				channel.socket().bind(isa);
				channel.configureBlocking(false);
				openChannels.add(channel);
				InetSocketAddress sa = new InetSocketAddress(server, port);
				channel.send(req, sa);
				SelectionKey clientKey = channel.register(selector, SelectionKey.OP_READ);
				clientKey.attach(new Con());
			}

			long stop = System.currentTimeMillis() + PORT_TIMEOUT;
			while(System.currentTimeMillis() < stop)
			{
				// Waits at most 200 ms per pass, so the loop checks the 1000 ms deadline at least
				// about five times.
				selector.select(200);

				Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
				while(selectedKeys.hasNext())
				{
					SelectionKey key = selectedKeys.next();
					// The selector does not clear its selected set itself; without this removal
					// the same key would be handled again on the next pass.
					selectedKeys.remove();

					if(!key.isValid())
					{
						continue;
					}

					if(key.isReadable())
					{
						DatagramChannel chan = (DatagramChannel) key.channel();
						Con con = (Con) key.attachment();
						con.sa = chan.receive(con.req);
						// The recorded port is the sender port of the reply, not the port the
						// probe was sent to.
						int port = ((InetSocketAddress) con.sa).getPort();
						if(!workingPorts.contains(port))
							workingPorts.add(port);
					}
				}
			}
		}
		catch(IOException e)
		{
			DebugLog.e("IOException during rtp port selection", e);
		}
		finally
		{
			// Runs even after an exception, closing every channel that reached openChannels.
			for(DatagramChannel channel : openChannels)
			{
				try
				{
					channel.close();
				}
				catch(IOException e)
				{
					DebugLog.e("error closing channel", e);
				}
			}
			if(selector != null)
			{
				try
				{
					selector.close();
				}
				catch(IOException e)
				{
					DebugLog.e("error closing selector", e);
				}
			}
		}

		return workingPorts;
	}
	
	public int findSipPort() throws PortNotFoundException
	{
		ArrayList<Integer> availablePorts = findSipPorts();
		if(availablePorts.isEmpty())
		{
			throw new PortNotFoundException();
		}else
		{
			return availablePorts.get(0);
		}
	}

	public ArrayList<Integer> findSipPorts()
	{
		ArrayList<Integer> portsList = new ArrayList<Integer>();
		Collections.addAll(portsList, SIP_PORTS);
		Collections.addAll(portsList, SIP_PORTS);
		ArrayList<SonarServer> servers = (ArrayList<SonarServer>) repoSonar.getAll();
		ArrayList<Integer> availablePorts = new ArrayList<Integer>();
		if(servers != null)
			for(SonarServer server : servers)
			{
				availablePorts = testPortsForAvailability(server.url, portsList);
				if(!availablePorts.isEmpty())
					break;
			}

		return availablePorts;
	}
	
	class Con
	{
		/**
		 * Receive buffer and the last sender address for one probe channel, attached to its
		 * selection key.
		 */
		ByteBuffer	req	= ByteBuffer.allocate(1024);
		ByteBuffer	resp;
		public SocketAddress sa;
	}

	/**
	 * Returns the round-trip time in milliseconds of one PING to url:port, or SERVER_PING_TIMEOUT
	 * when sending, resolving or receiving fails. For example, a reply 37 ms after sending gives
	 * 37.
	 */
	public int testServer(String url, int port)
	{
		DatagramSocket pingSocket = null;
		int delay = SERVER_PING_TIMEOUT;
		try
		{
			pingSocket = new DatagramSocket();
			pingSocket.setReuseAddress(true);
			// set the timeout in milliseconds.
			pingSocket.setSoTimeout(SERVER_PING_TIMEOUT);
			// Create a packet for receiving UDP data.
			int bufSize = PING_TEXT.getBytes().length;
			// Only as many bytes as PING are kept, so a longer reply is cut off, which has no
			// effect on the timing.
			byte[] dataIn = new byte[bufSize];
			DatagramPacket packetIn = new DatagramPacket(dataIn, PING_TEXT.getBytes().length);
			// Create a packet for sending UDP data.
			byte[] dataOut = PING_TEXT.getBytes();
			DatagramPacket packetOut = new DatagramPacket(dataOut, dataOut.length, InetAddress.getByName(url), port);
			long startTime = System.currentTimeMillis();
			pingSocket.send(packetOut);
			pingSocket.receive(packetIn);
			long stopTime = System.currentTimeMillis();
			long d = stopTime - startTime;
			delay = (int) d;
		}
		catch(SocketException e)
		{
			DebugLog.e("SocketException while trying to ping " + url, e);
			delay = SERVER_PING_TIMEOUT;
		}
		catch(IOException e)
		{
			DebugLog.e("IOException while trying to ping " + url, e);
			delay = SERVER_PING_TIMEOUT;
		}
		finally
		{
			if(pingSocket != null) pingSocket.close();
		}
		return delay;
	}
}
