/*
 * Orders contacts by presence, highest first, and breaks ties by display name.
 */
package be.mt.cherry.contacts;

import java.util.Comparator;

public class CherryContactPresenceComparator implements Comparator<CherryContact> {

    @Override
    public int compare(CherryContact lhs, CherryContact rhs) {
        // For example, presence 2 sorts before presence 1, and equal presences fall back to
        // String.compareTo on the names.
        return (lhs.getPresence() > rhs.getPresence()) ? -1 : (lhs.getPresence() < rhs.getPresence()) ? 1 : lhs.getDisplayName().compareTo(rhs.getDisplayName());
    }

}
