/*
 * Records one call's metrics as an ORMLite-persisted, Jackson-mapped and Serializable object:
 * direction, timestamps, SIP details, network context, handover counters, quality rating and
 * per-colour VQC durations. Most numeric fields start at -1, so an unset value can be told apart
 * from a real zero. Values arrive through plain setters or through Context overloads that read
 * Wi-Fi and cell data at the moment they are called. toString dumps most fields and derives the
 * call length, the summed VQC time and the gap between them.
 */
package be.mt.corelib.model;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import be.mt.corelib.call.helper.ConnectivityHelper;
import be.mt.corelib.util.TelephonyUtil;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class CallSummary extends JacksonModel implements Serializable {

    /**
     * ORMLite generates this when the row is created; it is -1 until then.
     */
    @DatabaseField(generatedId = true)
    private int mId = -1;

    /**
     * false means outgoing; getDirection turns this flag into text.
     */
    @DatabaseField
    private boolean mIncoming;

    /**
     * Both timestamps default to -1. toString subtracts start from end, so leaving one side unset
     * skews the derived duration.
     */
    @DatabaseField
    private long mStartTimestamp = -1;

    @DatabaseField
    private long mEndTimestamp = -1;

    @DatabaseField
    private String mSipCallId;

    @DatabaseField
    private String mNumber;

    /**
     * -1 marks packet loss as not recorded; toString does not print it.
     */
    @DatabaseField
    private int mPacketLoss = -1;

    /**
     * Holds the Wi-Fi RSSI as a float when filled by setWifiStrength(Context), which stores an int
     * reading.
     */
    @DatabaseField
    private float mWifiStrength = -1;

    /**
     * Null until one of the setSsid overloads sets it.
     */
    @DatabaseField
    private String mSsid;

    /**
     * Codec text is kept as one string, in whatever format the caller passes.
     */
    @DatabaseField
    private String mCodecs;

    /**
     * The four handover counters and the trigger count start at -1, not 0. This keeps a summary
     * that was never filled in distinct from one with zero handovers.
     */
    @DatabaseField
    private int mNumberOfSuccessfulHandoversToWifi = -1;

    @DatabaseField
    private int mNumberOfSuccessfulHandoversToGsm = -1;

    @DatabaseField
    private int mNumberOfFailedHandoversToWifi = -1;

    @DatabaseField
    private int mNumberOfFailedHandoversToGsm = -1;

    @DatabaseField
    private int mNumberOfHandoverTriggers = -1;

    /**
     * Stays -1 until a rating is set; the reason and the comment for the rating are separate
     * nullable strings.
     */
    @DatabaseField
    private int mQualityRating = -1;

    /**
     * toString sums the four VQC durations and compares the total with end minus start; each field
     * left at -1 lowers that sum by one.
     */
    @DatabaseField
    private long mVQCUnknownDuration = -1;

    @DatabaseField
    private long mVQCGreenDuration = -1;

    @DatabaseField
    private long mVQCOrangeDuration = -1;

    @DatabaseField
    private long mVQCRedDuration = -1;

    @DatabaseField
    private String mSystemFingerPrint;

    /**
     * Plain boolean, false by default, with no unset marker, unlike the numeric fields.
     */
    @DatabaseField
    private boolean mCrypted;

    /**
     * Stays -1 until the SIP server port is set.
     */
    @DatabaseField
    private int mSipServerPort = -1;

    /**
     * Cell id and location area code are filled from TelephonyUtil by the Context overloads, or
     * directly by the int setters.
     */
    @DatabaseField
    private int mCellId = -1;

    @DatabaseField
    private int mLocationAreaCode = -1;

    @DatabaseField
    private String mRatingReason;

    @DatabaseField
    private String mComment;

    /**
     * Stays -1 until set, and is kept separate from the locally generated mId.
     */
    @DatabaseField
    private int mServerId = -1;

    public int getId() {
        return mId;
    }

    public void setIncoming(boolean incoming) {
        this.mIncoming = incoming;
    }

    /**
     * Accessor named ismIncoming; it returns the raw flag that getDirection maps to a word.
     */
    public boolean ismIncoming() {
        return mIncoming;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.mStartTimestamp = startTimestamp;
    }

    public long getStartTimestamp() {
        return mStartTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.mEndTimestamp = endTimestamp;
    }

    public long getEndTimestamp() {
        return mEndTimestamp;
    }

    public void setSipCallId(String sipCallId) {
        this.mSipCallId = sipCallId;
    }

    public String getSipCallId() {
        return mSipCallId;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setCodecs(String codecs) {
        this.mCodecs = codecs;
    }

    public String getCodecs() {
        return mCodecs;
    }

    public float getWifiStrength() {
        return mWifiStrength;
    }

    public void setWifiStrength(float wifiStrength) {
        this.mWifiStrength = wifiStrength;
    }

    public String getSsid() {
        return mSsid;
    }

    public void setSsid(String ssid) {
        this.mSsid = ssid;
    }

    public int getNumberOfFailedHandoversToGsm() {
        return mNumberOfFailedHandoversToGsm;
    }

    public void setNumberOfFailedHandoversToGsm(int numberOfFailedHandoversToGsm) {
        this.mNumberOfFailedHandoversToGsm = numberOfFailedHandoversToGsm;
    }

    public int getNumberOfSuccessfulHandoversToGsm() {
        return mNumberOfSuccessfulHandoversToGsm;
    }

    public void setNumberOfSuccessfulHandoversToGsm(int numberOfSuccessfulHandoversToGsm) {
        this.mNumberOfSuccessfulHandoversToGsm = numberOfSuccessfulHandoversToGsm;
    }

    public int getNumberOfFailedHandoversToWifi() {
        return mNumberOfFailedHandoversToWifi;
    }

    public void setNumberOfFailedHandoversToWifi(int numberOfFailedHandoversToWifi) {
        this.mNumberOfFailedHandoversToWifi = numberOfFailedHandoversToWifi;
    }

    public int getNumberOfSuccessfulHandoversToWifi() {
        return mNumberOfSuccessfulHandoversToWifi;
    }

    public void setNumberOfSuccessfulHandoversToWifi(int numberOfSuccessfulHandoversToWifi) {
        this.mNumberOfSuccessfulHandoversToWifi = numberOfSuccessfulHandoversToWifi;
    }

    public int getNumberOfHandoverTriggers() {
        return mNumberOfHandoverTriggers;
    }

    public void setNumberOfHandoverTriggers(int numberOfHandoverTriggers) {
        this.mNumberOfHandoverTriggers = numberOfHandoverTriggers;
    }

    public int getQualityRating() {
        return mQualityRating;
    }

    public void setQualityRating(int qualityRating) {
        this.mQualityRating = qualityRating;
    }

    public long getVqcUnknownDuration() {
        return mVQCUnknownDuration;
    }

    public void setVQCUnknownDuration(long vqcUnknownDuration) {
        this.mVQCUnknownDuration = vqcUnknownDuration;
    }

    public long getVqcGreenDuration() {
        return mVQCGreenDuration;
    }

    public void setVQCGreenDuration(long vqcGreenDuration) {
        this.mVQCGreenDuration = vqcGreenDuration;
    }

    public long getVqcOrangeDuration() {
        return mVQCOrangeDuration;
    }

    public void setVQCOrangeDuration(long vqcOrangeDuration) {
        this.mVQCOrangeDuration = vqcOrangeDuration;
    }

    public long getVqcRedDuration() {
        return mVQCRedDuration;
    }

    public void setVQCRedDuration(long vqcRedDuration) {
        this.mVQCRedDuration = vqcRedDuration;
    }

    public String getSystemFingerPrint() {
        return mSystemFingerPrint;
    }

    public void setSystemFingerPrint(String systemFingerPrint) {
        this.mSystemFingerPrint = systemFingerPrint;
    }

    public boolean isCrypted() {
        return mCrypted;
    }

    public void setCrypted(boolean crypted) {
        this.mCrypted = crypted;
    }

    public int getSipServerPort() {
        return mSipServerPort;
    }

    public void setSipServerPort(int sipServerPort) {
        this.mSipServerPort = sipServerPort;
    }

    public int getLocationAreaCode() {
        return mLocationAreaCode;
    }

    public void setLocationAreaCode(int locationAreaCode) {
        this.mLocationAreaCode = locationAreaCode;
    }

    public int getCellId() {
        return mCellId;
    }

    public void setCellId(int cellId) {
        this.mCellId = cellId;
    }

    public int getPacketLoss() {
        return mPacketLoss;
    }

    public void setPacketLoss(int packetLoss) {
        mPacketLoss = packetLoss;
    }

    public String getRatingReason() {
        return mRatingReason;
    }

    public void setRatingReason(String ratingReason) {
        this.mRatingReason = ratingReason;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public int getServerId() {
        return mServerId;
    }

    public void setServerId(int serverId) {
        this.mServerId = serverId;
    }

    /**
     * Maps the flag to "incoming" or "outgoing"; a fresh object reads as outgoing.
     */
    public String getDirection() {
        return mIncoming ? "incoming" : "outgoing";
    }

    /**
     * Reads the RSSI only when ConnectivityHelper.hasIpNetwork returns true; otherwise the
     * previous value, -1 by default, stays.
     */
    public void setWifiStrength(Context context) {
        if (ConnectivityHelper.hasIpNetwork(context)) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mWifiStrength = info.getRssi();
        }
    }

    /**
     * Leaves mSsid untouched when the Wi-Fi service or its connection info is null. On Android the
     * returned SSID may be wrapped in double quotes.
     */
    public void setSsid(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                mSsid = wifiInfo.getSSID();
            }
        }
    }

    /**
     * This overload stores whatever TelephonyUtil.getCid returns for this context, replacing any
     * earlier value.
     */
    public void setCellId(Context context) {
        mCellId = TelephonyUtil.getCid(context);
    }

    /**
     * Same pattern for the location area code, via TelephonyUtil.getLac.
     */
    public void setLocationAreaCode(Context context) {
        mLocationAreaCode = TelephonyUtil.getLac(context);
    }

    /**
     * Overrides the JSON form from JacksonModel with a comma-separated dump, mostly in field
     * order. Packet loss, rating reason, comment and server id are left out.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CallSummary : { ");
        stringBuilder.append(mId + ", ");
        stringBuilder.append(mIncoming + ", ");
        stringBuilder.append(mStartTimestamp + ", ");
        stringBuilder.append(mEndTimestamp + ", ");
        stringBuilder.append(mSipCallId + ", ");
        stringBuilder.append(mNumber + ", ");
        stringBuilder.append(mWifiStrength + ", ");
        stringBuilder.append(mSsid + ", ");
        stringBuilder.append(mCodecs + ", ");
        stringBuilder.append(mNumberOfSuccessfulHandoversToWifi + ", ");
        stringBuilder.append(mNumberOfSuccessfulHandoversToGsm + ", ");
        stringBuilder.append(mNumberOfFailedHandoversToWifi + ", ");
        stringBuilder.append(mNumberOfFailedHandoversToGsm + ", ");
        stringBuilder.append(mNumberOfHandoverTriggers + ", ");
        stringBuilder.append(mQualityRating + ", ");
        stringBuilder.append(mVQCUnknownDuration + ", ");
        stringBuilder.append(mVQCGreenDuration + ", ");
        stringBuilder.append(mVQCOrangeDuration + ", ");
        stringBuilder.append(mVQCRedDuration + ", ");
        stringBuilder.append(mCrypted + ", ");
        stringBuilder.append(mSystemFingerPrint + ", ");
        stringBuilder.append(mSipServerPort + ", ");
        stringBuilder.append(mCellId + ", ");
        stringBuilder.append(mLocationAreaCode + ", ");

        // Call length is end minus start: start 1000 and end 61000 give 60000, and both left at -1
        // give 0.
        stringBuilder.append("DURATION: " + (mEndTimestamp - mStartTimestamp) + ", ");
        // Sum of the four VQC buckets; with all four unset it is -4.
        stringBuilder.append("TOTAL VQI TIME: " + (mVQCUnknownDuration + mVQCGreenDuration + mVQCOrangeDuration + mVQCRedDuration) + ", ");
        // Length minus the VQC total shows time not covered by any bucket: a length of 60000 with
        // buckets of 10000, 40000, 5000 and 3000 gives 2000.
        stringBuilder.append("OFFSET: " + ((mEndTimestamp - mStartTimestamp) - (mVQCUnknownDuration + mVQCGreenDuration + mVQCOrangeDuration + mVQCRedDuration)));

        stringBuilder.append(" }");
        return stringBuilder.toString();
    }

}
