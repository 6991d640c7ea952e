package be.mt.corelib.model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object holding the current identity and the possible identities to call with.
 * 
 */
public class ServiceIdentity extends JacksonModel {

    protected CurrentCallWith current_call_with;

    /**
     * List of identities.
     */
    public List<PossibleCallWith> possible_call_withs;

    private EventBus mEventBus = EventBus.getDefault();

    public CurrentCallWith getCurrentCallWith() {
        return current_call_with;
    }

    /**
     * Every set posts a CurrentCallWithEvent on the default EventBus, even when the value has not
     * changed.
     */
    public void setCurrentCallWith(CurrentCallWith ccw) {
        current_call_with = ccw;
        mEventBus.post(new CurrentCallWithEvent(current_call_with));
    }

    /**
     * @return {@link Identity} object for the current callWith
     */
    public Identity getCurrentIdentity() {
        // Throws when current_call_with has not been set.
        return new Identity(current_call_with.type, current_call_with.value);
    }

    /**
     * @return List of all known {@link Identity}'s.
     */
    public List<Identity> getIdentities() {
        return getIdentitiesOfType(null);
    }

    /**
     * @return List of all identities of type TEL
     */
    public List<Identity> getCallIdentities() {
        return getIdentitiesOfType("TEL");
    }

    /**
     * @param type
     *            to filter on or null to return all identities.
     * @return list of identities of of provided type
     */
    public List<Identity> getIdentitiesOfType(String type) {
        // Needs both possible_call_withs and current_call_with to be non-null. A null type keeps
        // every entry.
        ArrayList<Identity> result = new ArrayList<Identity>(possible_call_withs.size());
        for (PossibleCallWith pcw : possible_call_withs) {
            if (type != null && !type.equals(pcw.type)) {
                continue;
            }
            // Marks an entry as current by comparing values only, so entries of different types
            // with the same value are all marked.
            boolean isCallWith = pcw.value.equals(current_call_with.value);
            result.add(new Identity(pcw.type, pcw.value, isCallWith, pcw.callable, pcw.verified));
        }
        return result;
    }

    public static class CurrentCallWithEvent {
        public CurrentCallWith value;

        public CurrentCallWithEvent(CurrentCallWith ccw) {
            value = ccw;
        }
    }

    public static class CurrentCallWith {   
        public String type;
        public String value;
    }

    public static class PossibleCallWith extends CurrentCallWith {
        public boolean callable;
        public boolean verified;
    }

}
