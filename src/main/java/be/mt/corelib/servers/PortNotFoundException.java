/*
 * Thrown when probing finds no usable SIP or RTP port.
 */
package be.mt.corelib.servers;

public class PortNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

}
