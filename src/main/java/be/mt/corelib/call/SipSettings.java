package be.mt.corelib.call;

import android.content.Context;
import android.os.Environment;

import be.mt.corelib.prefs.Prefs;

import java.util.ArrayList;
import java.util.List;

public class SipSettings {
    public int logLevel = 0;				// PJSIP log level
    public int logConsoleLevel = 4;			// PJSIP log level to the console
    public int toneGenCountry = 0;          // country of the generated tones
    public String spear="";					// comma separated list of Spear SIP addresses
    public String username = "";			// Username to authenticate registration
    public String password = "";			// Password to authenticate registration
    public String userAgent = "";			// User Agent (visible in call signaling)
    public String log = Environment.getExternalStorageDirectory() + "/pjsip.log";  // logging file
    public boolean useSrtp = true;			// use SRTP
    public boolean useTls = true;			// use SIPS signaling
    public boolean useEchoCanceller = false; // if to use a software echo canceller
    public boolean useBraroLor = false;        // BlueDiamond sound
    public boolean usePreRingback = true;   // use pre-ringback
    public float vqcOrangeLevel = 275.0f / 10000.0f;		// MOS orange threshold
    public float vqcRedLevel = 1300.0f / 10000.0f;		// MOS red threshold
    public List<String> codecs = new ArrayList<String>();	// list of audio codecs to be used

    public SipSettings(Context context) {
        codecs.add("ISAC/16000/1");
        codecs.add("G722/16000/1");
        codecs.add("PCMU/8000/1");

        // This is read here, and createSipSettings reads it again.
        useSrtp = Prefs.isSRTPEnabled(context);
    }

    /**
     * Joins the entries with commas and adds none at the end, for example [a, b, c] becomes
     * "a,b,c". An empty list gives "".
     */
    public SipSettings setDomain(List<String> spearList) {
        int count = 0, length = spearList.size();
        StringBuilder spears = new StringBuilder();
        for (String spear : spearList) {
            count++;
            spears.append(spear);
            if (count < length) {
                spears.append(",");
            }
        }
        this.spear = spears.toString();
        return this;
    }

    public String getUser() {
        return username;
    }

    public SipSettings setUser(String username) {
        this.username = username;
        return this;
    }

    public String getPass() {
        return password;
    }

    public SipSettings setPass(String password) {
        this.password = password;
        return this;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public SipSettings setCodecs(List<String> codecs) {
        this.codecs = codecs;
        return this;
    }

    /**
     * This is a prefix match: an entry "PCMU/8000/1" enables "PCMU/8000/1..." as well. The first
     * matching entry ends the search.
     */
    public boolean isCodecEnabled(String codec) {
        boolean contains = false;
        for (String localCodec : codecs) {
            if (codec.startsWith(localCodec)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    private boolean dirty;

    public boolean isDirty() {
        return dirty;
    }

    public SipSettings setDirty() {
        this.dirty = true;
        return this;
    }

    SipSettings clearDirty() {
        this.dirty = false;
        return this;
    }

    public int getCodecPriority(String codec) {
        // The last two characters of codec are dropped before lookup, so for example "G722/16000/1
        // x" would become "G722/16000/1". A codec shorter than 2 characters throws.
        String localCodec = codec.substring(0, codec.length() - 2);
        // Entries earlier in the list get a higher priority: with three codecs, index 0 gives 3
        // and index 2 gives 1.
        return codecs.contains(localCodec) ? codecs.size() - codecs.indexOf(localCodec) : 0; // "0" means the codec is not activated
    }

    public void setCountryTone(int toneGenCountry) {
        this.toneGenCountry = toneGenCountry;
    }

    /**
     * Both levels are given in units of 1/10000, so 1300 becomes 0.13f. The default field values
     * follow the same scale.
     */
    public void setVCQThreshold(int redLevel, int orangeLevel) {
        this.vqcRedLevel = redLevel / 10000.0f;
        this.vqcOrangeLevel = orangeLevel / 10000.0f;
    }
}
