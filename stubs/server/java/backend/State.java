// A stand-in for the app's backend (osprey): the users and the configuration it keeps in memory.
package backend;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

    public static final String REALM = "realm.example";
    public static final int MAX_DEVICES = 3;
    public static final int CODE_ATTEMPTS = 3;

    /** A fault the JSON-RPC side answers with {"code", "message": "<ERROR_CODE>: <text>"}. */
    public static class Fault extends RuntimeException {
        public Fault(String errorCode, String text) {
            super(errorCode + ": " + text.replace(":", ""));
        }
    }

    public static class Identity {
        public final String type;
        public final String value;
        public boolean callable = true;
        public boolean verified;
        public String code;
        public long codeExpiry;
        public int attemptsLeft;

        Identity(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    public static class User {
        public String euid;
        public String login;
        public String loginPassword;
        public String ospreyUser;
        public String ospreyPass;
        public String xmppPassword;
        public boolean kazoo;
        public final List<String> devices = new ArrayList<String>();
        public final List<Identity> identities = new ArrayList<Identity>();
        public Identity currentCallWith;
        public boolean privacyBit;
        public boolean voiceMail;
        public boolean incomingCalls = true;
        public String forwardingNumber;
        public final Set<String> usedPromoCodes = new HashSet<String>();
        /** Phone book hashes, lower case -> as the client sent them. */
        public final Map<String, String> phoneBook = new LinkedHashMap<String, String>();
        public String checksumTags = "";
        /** Hash -> euid of the tags last reported to this user. */
        public Map<String, String> reportedTags = new HashMap<String, String>();
        public final Map<Integer, Map<String, Object>> callSummaries = new LinkedHashMap<Integer, Map<String, Object>>();
        public final List<Object> supportSummaries = new ArrayList<Object>();
        public Object lastClientReport;
        public long acceptedTerms;

        public Identity identity(String type, String value) {
            for (Identity i : identities) {
                if (i.type.equalsIgnoreCase(type) && i.value.equals(value)) {
                    return i;
                }
            }
            return null;
        }

        public boolean isVerified() {
            for (Identity i : identities) {
                if (i.verified) {
                    return true;
                }
            }
            return false;
        }
    }

    // Osprey list: version key -> platform key; every platform is served by this server.
    public final Map<String, String> versions = new LinkedHashMap<String, String>();
    public String spearHost = "127.0.0.1";
    public String keyholeHost = "127.0.0.1";
    public String sonarHost = "127.0.0.1";
    public String sapperHost = "127.0.0.1";
    public long termsTimestamp = 1420070400000L;
    public long faqTimestamp = 1420070400000L;
    public long codeValidityMillis = 10 * 60 * 1000L;
    public final Set<String> promoCodes = new HashSet<String>();
    public final Map<String, boolean[]> deviceSettings = new HashMap<String, boolean[]>();
    /** Device -> how many times its settings were fetched. */
    public final Map<String, Integer> deviceSettingsFetches = new HashMap<String, Integer>();
    /** whl.getSpecialNumbers rows: {number, number_regex, action, organization, process_order}. */
    public final List<String[]> specialNumbers = new ArrayList<String[]>();
    /** whl.getHandoverNumbers rows: {mcc, mnc, number, weight}. */
    public final List<String[]> handoverNumbers = new ArrayList<String[]>();
    public final Map<String, String> lastCodes = new HashMap<String, String>();
    public final List<User> users = new ArrayList<User>();
    private int nextEuid = 1001;
    private int nextSummaryId = 1;
    private final SecureRandom random = new SecureRandom();

    public State() {
        versions.put("android-fourtalk", "local");
        promoCodes.add("WELCOME");
        promoCodes.add("FREEMONTH");
        promoCodes.add("4TALK2015");
        specialNumbers.add(new String[] {"112", "^112$", "CALL", "Emergency services", "1"});
        specialNumbers.add(new String[] {"1207", "^1207$", "CALL_POPUP", "Directory enquiries", "2"});
        specialNumbers.add(new String[] {"0900", "^(32|0)?90\\d{6}$", "CANCEL_POPUP", "Premium numbers", "3"});
        specialNumbers.add(new String[] {"1307", "^1307$", "REDIRECT", "Taxi line", "4"});
        specialNumbers.add(new String[] {"1407", "^1407$", "REDIRECT_POPUP", "Road assistance", "5"});
        handoverNumbers.add(new String[] {"206", "01", "3225550101", "2"});
        handoverNumbers.add(new String[] {"206", "10", "3225550110", "1"});
    }

    public synchronized User createEnduser(String email, String password, String phone, String deviceId) {
        if (!phone.matches("\\d{6,15}")) {
            throw new Fault("ERROR_TEL", "'" + phone + "' is not acceptable for TEL type");
        }
        if (!email.contains("@") || password.isEmpty()) {
            throw new Fault("ERROR_INVALID_PARAMETERS", "An email and a password are required");
        }
        if (byLogin(email) != null) {
            throw new Fault("ERROR_USER_EXISTS", "Another user with this email already exists");
        }
        if (ownerOf(phone) != null) {
            throw new Fault("ERROR_USER_EXISTS", "Another user with this phone number already exists");
        }
        User u = new User();
        u.euid = String.valueOf(nextEuid++);
        u.login = email.toLowerCase();
        u.loginPassword = password;
        u.ospreyUser = "u" + u.euid;
        u.ospreyPass = randomText(16);
        u.xmppPassword = randomText(20);
        u.devices.add(deviceId);
        u.currentCallWith = new Identity("TEL", phone);
        u.identities.add(u.currentCallWith);
        users.add(u);
        return u;
    }

    public synchronized User byLogin(String login) {
        for (User u : users) {
            if (u.login.equals(login.toLowerCase())) {
                return u;
            }
        }
        return null;
    }

    public synchronized User byEuid(String euid) {
        for (User u : users) {
            if (u.euid.equals(euid)) {
                return u;
            }
        }
        return null;
    }

    /** The user holding the TEL identity phone, or null. */
    public synchronized User ownerOf(String phone) {
        for (User u : users) {
            if (u.identity("TEL", phone) != null) {
                return u;
            }
        }
        return null;
    }

    /** The user whose ospreyUser is U and whose md5(U:realm:ospreyPass) is H, else ERROR_CREDENTIALS. */
    public synchronized User authenticate(String ospreyUser, String passHash) {
        for (User u : users) {
            if (u.ospreyUser.equals(ospreyUser)
                    && md5Hex(u.ospreyUser + ":" + REALM + ":" + u.ospreyPass).equalsIgnoreCase(passHash)) {
                return u;
            }
        }
        throw new Fault("ERROR_CREDENTIALS", "Invalid credentials");
    }

    /** A fresh 4-digit code for the identity, with CODE_ATTEMPTS attempts and an expiry. */
    synchronized String newCode(Identity identity) {
        identity.code = String.format("%04d", random.nextInt(10000));
        identity.codeExpiry = System.currentTimeMillis() + codeValidityMillis;
        identity.attemptsLeft = CODE_ATTEMPTS;
        lastCodes.put(identity.value, identity.code);
        return identity.code;
    }

    synchronized int newSummaryId() {
        return nextSummaryId++;
    }

    private String randomText(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static String md5Hex(String s) {
        return hex("MD5", s);
    }

    public static String sha256Hex(String s) {
        return hex("SHA-256", s);
    }

    private static String hex(String algorithm, String s) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
