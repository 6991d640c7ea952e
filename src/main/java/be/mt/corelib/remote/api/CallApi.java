/*
 * Reports call activity to the server in three forms: a record of each call attempt with its
 * network situation, partial updates to a stored call summary, and a full call summary with
 * device, network-quality and outcome figures. Every method takes the user's credentials and may
 * fail with CredentialsException, TechErrorException or IOException.
 */
package be.mt.corelib.remote.api;

import android.util.Pair;

import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.TechErrorException;

import java.io.IOException;

public interface CallApi {

  /**
   * Names the network the attempt used: GSM with no Wi-Fi around, GSM while Wi-Fi is present, or
   * Wi-Fi itself.
   */
  enum CallAttemptReason {
    GSM_NO_WIFI,
    GSM_HAS_WIFI,
    WIFI
  }

  void addCallAttempt(String username, String passwordHash, long epoch, CallAttemptReason callAttemptReason) throws CredentialsException, TechErrorException, IOException;

  /**
   * The varargs of name and value pairs let a caller send only chosen fields for the summary with
   * the given id.
   */
  void updateCallSummary(String username, String passwordHash, int callSummaryId, Pair<String, Object>... params) throws CredentialsException, TechErrorException, IOException;

  int callSummaryEx(String token, String hashedPassword, String callUid, int answerEpoch, int endEpoch, boolean shakedChangeCall, String deviceModel, String deviceHardware, long freeRam, long freeDisk, long freeIntDisk, String callResult, int startType, int endType, int signalStrength, int numOfVideoRe, int numofVideoSkip, boolean wiFiIsNetCall, boolean wiFiInRange, boolean wiFiQualityInRange, int totalLatencyQuality, float totalPacketLossQuality, int totalJitterQuality, String callDirection, float endWifiLevel, float avgWifiLevel, float minWifiLevel, float maxWifiLevel, String errorCode, float maxFpsCpuLoad) throws CredentialsException, TechErrorException, IOException;

}
