/*
 * Converts presence between Smack packets and Android StatusUpdates codes in both directions. Both
 * methods are pure mappings with no shared state. They are not exact inverses: away and xa both
 * become AWAY, and available and chat both become AVAILABLE, so a round trip can change the Smack
 * mode.
 */
package be.mt.cherry.presence;

import android.provider.ContactsContract.StatusUpdates;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;

public class PresenceUtil  {

	public static int getAndroidPresenceFromSmackPresence(Presence _presence) {

		// Any presence whose type is not available ends up here as OFFLINE.
		int statusIcon = StatusUpdates.OFFLINE;

		Mode mode = _presence.getMode();
		Type type = _presence.getType();

		if(type == Presence.Type.available) {
			// An available presence with no mode set is read as plain available.
			if(mode == null) {
				return StatusUpdates.AVAILABLE;
			}

			switch (mode) {
			case dnd:
				return StatusUpdates.DO_NOT_DISTURB;
			case away:
				return StatusUpdates.AWAY;
			case xa:
				return StatusUpdates.AWAY;
			case available:
				return StatusUpdates.AVAILABLE;
			case chat:
				return StatusUpdates.AVAILABLE;
			}
		}

		return statusIcon;
	}
	public static Presence getSmackPresenceFromAndroidPresence(int _presence) {

		Mode mode;
		Type type;
		if (_presence == StatusUpdates.AVAILABLE) {
			mode = Mode.available;
			type = Type.available;
		} else if (_presence == StatusUpdates.AWAY) {
			mode = Mode.away;
			type = Type.available;
		} else if (_presence == StatusUpdates.DO_NOT_DISTURB) {
			mode = Mode.dnd;
			type = Type.available;
		} else {
			mode = Mode.away;
			type = Type.unavailable;
		}

		Presence presence = new Presence(type);
		presence.setMode(mode);
		return presence;
	}
}
