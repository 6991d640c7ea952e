/*
 * Receives XMPP message callbacks, split by whether the sender is the system account.
 */
package be.mt.corelib.messaging;

public interface MessageListener {

    void onMessageReceived(String fromAddress, String subject, String body);

    void onSystemReceived(String subject, String body);

}
