/*
 * Notified without arguments on any roster or presence change.
 */
package be.mt.corelib.messaging;

public interface PresenceListener {

    void onPresenceChanged();

}
