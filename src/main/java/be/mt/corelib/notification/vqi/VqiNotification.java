/*
 * Declares the two operations a voice-quality alert must provide: update for each reported level,
 * and cancel.
 */
package be.mt.corelib.notification.vqi;

import be.mt.corelib.call.SipCore.EVoiceQualityLevel;

public abstract class VqiNotification {
	public abstract void update(EVoiceQualityLevel status);
	public abstract void cancel();
}
