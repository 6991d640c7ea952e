// A stand-in for the app's backend (osprey): the JSON-RPC methods behind POST /client/api.
package backend;

import backend.State.Fault;
import backend.State.Identity;
import backend.State.User;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Rpc {

    private static final JsonNodeFactory F = JsonNodeFactory.instance;

    // Types of the 30 tgp.callSummaryEx params: s string, i integer, n number, b boolean.
    private static final String CALL_SUMMARY_TYPES = "sssiibssnnnsiiiiibbbinisnnnnsn";
    private static final String[] CALL_SUMMARY_KEYS = {
            "user", "hash", "fingerprint", "cell_id", "lac", "crypted", "codecs", "remote_number",
            "call_started", "call_ended", "voice_duration", "direction", "quality_rating",
            "ho_to_wifi_ok", "ho_to_gsm_ok", "ho_to_wifi_failed", "ho_to_gsm_failed", "handover_enabled",
            "always_on_wifi", "incoming_voip_calls", "handover_triggers", "packet_loss", "sip_server_port",
            "sip_call_id", "vqi_unknown", "vqi_green", "vqi_orange", "vqi_red", "ssid", "wifi_rssi"};

    // {language, chapter, title, body with %s for the flavour}
    private static final String[][] FAQ = {
            {"en", "Getting started", "How do I make a call?", "<p>Pick a contact or dial a number and press the call button in %s.</p>"},
            {"en", "Getting started", "Why must I verify my number?", "<p>Your number is shown to the people you call, so we check that it is yours.</p>"},
            {"en", "Calls", "What happens when I leave Wi-Fi?", "<p>The call is handed over to the mobile network when handover is on.</p>"},
            {"nl", "Aan de slag", "Hoe bel ik?", "<p>Kies een contact of vorm een nummer en druk op de belknop in %s.</p>"},
            {"nl", "Aan de slag", "Waarom moet ik mijn nummer bevestigen?", "<p>Je nummer wordt getoond aan wie je belt, dus controleren we dat het van jou is.</p>"},
    };

    // {code, levels, en, nl, fr}
    private static final String[][] RATING_REASONS = {
            {"ECHO", "1,2,3", "I heard an echo", "Ik hoorde echo", "J'entendais un \u00e9cho"},
            {"NOISE", "1,2,3", "There was noise on the line", "Er was ruis op de lijn", "Il y avait du bruit"},
            {"ONE_WAY", "1,2", "Only one side could hear", "Slechts een kant was hoorbaar", "Un seul c\u00f4t\u00e9 s'entendait"},
            {"DROPPED", "1", "The call was cut off", "Het gesprek werd afgebroken", "L'appel a \u00e9t\u00e9 coup\u00e9"},
            {"DELAY", "2,3,4", "The sound was delayed", "Het geluid was vertraagd", "Le son \u00e9tait en retard"},
    };

    private final Backend backend;
    private final State s;

    Rpc(Backend backend, State state) {
        this.backend = backend;
        this.s = state;
    }

    /** The result of method, or a Fault. base is https://host:port as the client addressed us. */
    JsonNode call(String method, JsonNode params, String base) {
        P p = new P(method, params);
        synchronized (s) {
            switch (method) {
                case "whl.requestCredentialsWithLogin":
                    return requestCredentialsWithLogin(p);
                case "whl.createEnduser":
                    return createEnduser(p);
                case "whl.getAlrPassword":
                    return F.textNode(auth(p, 2).xmppPassword);
                case "whl.isKazooEnabled":
                    return F.booleanNode(auth(p, 2).kazoo);
                case "whl.myIdentities":
                    return myIdentities(auth(p, 2));
                case "whl.addIdentity":
                    return addIdentity(p);
                case "whl.changeMyCallingIdentity":
                    return changeMyCallingIdentity(p);
                case "whl.requestVerificationForIdentity":
                    return requestVerificationForIdentity(p);
                case "whl.requestVerificationSms":
                    return requestVerificationSms(p);
                case "whl.verifyIdentityWithCode":
                    return verifyIdentityWithCode(p);
                case "whl.isNumberVerified":
                    return F.textNode(auth(p, 2).currentCallWith.verified ? "VERIFIED" : "NOT_VERIFIED");
                case "whl.getSpearServers":
                    return serverList(p, s.spearHost);
                case "whl.getKeyholeServers":
                    return serverList(p, s.keyholeHost);
                case "whl.getSonarServers":
                    return serverList(p, s.sonarHost);
                case "whl.getSapperServers":
                    return serverList(p, s.sapperHost);
                case "whl.getCurrentTerms":
                    return getCurrentTerms(p);
                case "whl.acceptTerms":
                    return acceptTerms(p);
                case "whl.getFaq":
                    return getFaq(p);
                case "whl.getOrganizationUrls":
                    return getOrganizationUrls(p, base);
                case "whl.getSpecialNumbers":
                    return getSpecialNumbers(p);
                case "whl.getHandoverNumbers":
                    return getHandoverNumbers(p);
                case "whl.getRatingReasons":
                    return getRatingReasons(p);
                case "whl.reportClientVersionEx":
                    return reportClientVersionEx(p);
                case "whl.getEnduserData":
                    return getEnduserData(p);
                case "tgp.supportWizardSummary":
                    return supportWizardSummary(p);
                case "tgp.callSummaryEx":
                    return callSummaryEx(p);
                case "tgp.updateCallSummary":
                    return updateCallSummary(p);
                case "tgp.getEnduserPreferences":
                    return F.objectNode().put("privacybit", auth(p, 2).privacyBit);
                case "tgp.updateEnduserPreferences": {
                    User u = auth(p, 3);
                    u.privacyBit = p.bool(2);
                    return F.booleanNode(true);
                }
                case "v1.enable_call_forwarding":
                    return enableCallForwarding(p);
                case "v1.disable_call_forwarding":
                    auth(p, 2).forwardingNumber = null;
                    return F.booleanNode(true);
                case "v1.set_incoming_calls": {
                    User u = auth(p, 3);
                    u.incomingCalls = p.bool(2);
                    return F.booleanNode(true);
                }
                case "v1.set_voice_mail": {
                    User u = auth(p, 3);
                    u.voiceMail = p.bool(2);
                    return F.booleanNode(true);
                }
                case "v1.activate_promo_code":
                    return activatePromoCode(p);
                case "whl.prepareTagging":
                    return prepareTagging(p);
                case "whl.updatePhoneBook":
                    return updatePhoneBook(p);
                case "whl.getStatus":
                    return getStatus(p);
                case "whl.checkCallability":
                    return checkCallability(p);
                case "whl.epoch":
                    p.arity(0);
                    return F.numberNode(System.currentTimeMillis() / 1000);
                default:
                    throw new Fault("ERROR_METHOD_NOT_FOUND", "Unknown method " + method);
            }
        }
    }

    private User auth(P p, int arity) {
        p.arity(arity);
        return s.authenticate(p.str(0), p.str(1));
    }

    private static String credentials(User u) {
        return u.ospreyUser + ":" + u.ospreyPass + ":" + u.euid;
    }

    private JsonNode requestCredentialsWithLogin(P p) {
        p.arity(3);
        String login = p.str(0);
        String password = p.str(1);
        String deviceId = p.str(2);
        User u = s.byLogin(login);
        if (u == null) {
            throw new Fault("ERROR_UNK_USER", "No user with this login");
        }
        if (!u.loginPassword.equals(password)) {
            throw new Fault("ERROR_CREDENTIALS", "Wrong password");
        }
        if (!u.devices.contains(deviceId)) {
            if (u.devices.size() >= State.MAX_DEVICES) {
                throw new Fault("ERROR_MAX_DEVICES", "This account already has " + State.MAX_DEVICES + " devices");
            }
            u.devices.add(deviceId);
        }
        return F.textNode(credentials(u));
    }

    private JsonNode createEnduser(P p) {
        p.arity(4);
        User u = s.createEnduser(p.str(0), p.str(1), p.str(2), p.str(3));
        backend.log("created user " + u.euid + " (" + u.login + ", " + u.currentCallWith.value + ")");
        backend.onUserCreated.onUserCreated(u.euid, u.xmppPassword);
        return F.textNode(credentials(u));
    }

    private JsonNode myIdentities(User u) {
        ObjectNode result = F.objectNode();
        result.putArray("current_call_with").add(u.currentCallWith.type).add(u.currentCallWith.value);
        ArrayNode possible = result.putArray("possible_call_withs");
        for (Identity i : u.identities) {
            possible.addArray().add(i.type).add(i.value).add(i.callable).add(i.verified);
        }
        return result;
    }

    private JsonNode addIdentity(P p) {
        User u = auth(p, 7);
        String type = p.str(2);
        String number = p.str(3);
        p.bool(4);
        if (!"TEL".equals(type) || !number.matches("\\d{6,15}")) {
            throw new Fault("ERROR_INVALID_PARAMETERS", "Not a TEL identity " + number);
        }
        Identity i = u.identity(type, number);
        if (i != null && i.verified) {
            throw new Fault("ERROR_IDENTITY_ALREADY_VERIFIED", "This number is already verified");
        }
        if (i != null) {
            throw new Fault("ERROR_IDENTITY_EXISTS", "This number is already added");
        }
        if (s.ownerOf(number) != null) {
            throw new Fault("ERROR_IDENTITY_REJECTED", "This number belongs to another user");
        }
        u.identities.add(new Identity("TEL", number));
        return F.textNode("OK");
    }

    private JsonNode changeMyCallingIdentity(P p) {
        User u = auth(p, 3);
        JsonNode id = p.get(2);
        if (!id.isArray() || id.size() != 2 || !id.get(0).isTextual() || !id.get(1).isTextual()) {
            throw new Fault("ERROR_INVALID_PARAMETERS", "The identity must be [type, value]");
        }
        Identity i = u.identity(id.get(0).asText(), id.get(1).asText());
        if (i == null || !i.verified) {
            throw new Fault("ERROR_IDENTITY_REJECTED", "Only a verified own number can be used");
        }
        u.currentCallWith = i;
        return F.booleanNode(true);
    }

    private JsonNode requestVerificationForIdentity(P p) {
        User u = auth(p, 6);
        Identity i = u.identity(p.str(2), p.str(3));
        if (i == null) {
            throw new Fault("ERROR_IDENTITY_NOT_FOUND", "No such number on this account");
        }
        return sendCode(i);
    }

    private JsonNode requestVerificationSms(P p) {
        User u = auth(p, 4);
        p.bool(2);
        return sendCode(u.currentCallWith);
    }

    private JsonNode sendCode(Identity i) {
        if (i.verified) {
            throw new Fault("ERROR_IDENTITY_ALREADY_VERIFIED", "This number is already verified");
        }
        String code = s.newCode(i);
        backend.log("verification code for " + i.value + ": " + code);
        return F.textNode("OK");
    }

    private JsonNode verifyIdentityWithCode(P p) {
        User u = auth(p, 5);
        String code = p.str(2).trim();
        Identity i = u.identity(p.str(3), p.str(4));
        if (i == null) {
            throw new Fault("ERROR_IDENTITY_NOT_FOUND", "No such number on this account");
        }
        if (i.verified) {
            return F.textNode("VERIFIED");
        }
        if (i.code == null || System.currentTimeMillis() > i.codeExpiry) {
            throw new Fault("ERROR_IDENTITY_VERIFICATION_EXPIRED", "No valid code, request a new one");
        }
        if (i.attemptsLeft <= 0) {
            return F.textNode("MAX_ATTEMPTS");
        }
        if (!i.code.equals(code)) {
            i.attemptsLeft--;
            if (i.attemptsLeft == 0) {
                return F.textNode("MAX_ATTEMPTS");
            }
            return F.objectNode().put("status", "ERROR").put("remaining", i.attemptsLeft);
        }
        i.verified = true;
        i.code = null;
        return F.textNode("OK");
    }

    private JsonNode serverList(P p, String host) {
        auth(p, 4);
        p.str(2);
        p.bool(3);
        return F.arrayNode().add(host);
    }

    private JsonNode getCurrentTerms(P p) {
        p.arity(3);
        String flavour = p.str(0);
        String locale = p.str(1);
        ObjectNode result = F.objectNode().put("timestamp", s.termsTimestamp);
        if (p.str(2).equals(String.valueOf(s.termsTimestamp))) {
            return result.putNull("terms");
        }
        return result.put("terms", terms(flavour, language(locale), s.termsTimestamp));
    }

    /** The terms text for a flavour and language (English when unknown). */
    static String terms(String flavour, String language, long version) {
        String f = Backend.html(flavour);
        if (language.equals("nl")) {
            return "<h2>Algemene voorwaarden</h2><p>Dit zijn de voorwaarden van de dienst <b>" + f
                    + "</b>. Door de dienst te gebruiken aanvaard je ze.</p><p>Versie " + version + "</p>";
        }
        return "<h2>Terms and conditions</h2><p>These are the terms of the <b>" + f
                + "</b> service. By using the service you accept them.</p><p>Version " + version + "</p>";
    }

    static String language(String locale) {
        return locale.split("[_-]")[0].toLowerCase();
    }

    private JsonNode acceptTerms(P p) {
        User u = auth(p, 3);
        long version = p.lng(2);
        if (version != s.termsTimestamp) {
            return F.booleanNode(false);
        }
        u.acceptedTerms = version;
        return F.booleanNode(true);
    }

    private JsonNode getFaq(P p) {
        p.arity(5);
        String flavour = p.str(0);
        p.str(1);
        p.str(2);
        String language = language(p.str(3));
        ObjectNode result = F.objectNode().put("timestamp", s.faqTimestamp);
        if (p.lng(4) >= s.faqTimestamp) {
            return result.putNull("faq");
        }
        if (!language.equals("nl")) {
            language = "en";
        }
        Map<String, ArrayNode> chapters = new LinkedHashMap<String, ArrayNode>();
        for (String[] row : FAQ) {
            if (!row[0].equals(language)) {
                continue;
            }
            if (!chapters.containsKey(row[1])) {
                chapters.put(row[1], F.arrayNode());
            }
            // A question carries no chapter: the level list shows an entry's chapter before its title.
            chapters.get(row[1]).addObject().put("format", "html")
                    .put("body", String.format(row[3], Backend.html(flavour)))
                    .put("encoding", "utf-8").put("title", row[2]).putArray("entries");
        }
        ArrayNode faq = result.putArray("faq");
        for (Map.Entry<String, ArrayNode> chapter : chapters.entrySet()) {
            faq.addObject().put("chapter", chapter.getKey()).set("entries", chapter.getValue());
        }
        return result;
    }

    private JsonNode getOrganizationUrls(P p, String base) {
        p.arity(2);
        String query = "?flavour=" + Backend.url(p.str(0)) + "&locale=" + Backend.url(p.str(1));
        return F.objectNode()
                .put("PASSWORD_URL", base + "/whl/password/" + query)
                .put("DEVICES_URL", base + "/whl/devices/" + query)
                .put("FAQ_URL", base + "/whl/faq/" + query)
                .put("HELP_URL", base + "/whl/support/" + query)
                .put("ONLINE_HELP", base + "/whl/help/" + query)
                .put("API_CALLBACK", base + "/client/api");
    }

    private JsonNode getSpecialNumbers(P p) {
        p.arity(1);
        p.str(0);
        List<String[]> rows = new ArrayList<String[]>();
        rows.addAll(s.specialNumbers);
        Collections.sort(rows, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return Integer.parseInt(a[4]) - Integer.parseInt(b[4]);
            }
        });
        ArrayNode result = F.arrayNode();
        for (String[] row : rows) {
            result.addObject().put("number", row[0]).put("number_regex", row[1]).put("action", row[2])
                    .put("organization", row[3]).put("process_order", Integer.parseInt(row[4]));
        }
        return result;
    }

    private JsonNode getHandoverNumbers(P p) {
        auth(p, 2);
        ArrayNode result = F.arrayNode();
        for (String[] row : s.handoverNumbers) {
            result.addObject().put("mcc", Integer.parseInt(row[0])).put("mnc", row[1]).put("number", row[2])
                    .put("weight", Integer.parseInt(row[3]));
        }
        return result;
    }

    private JsonNode getRatingReasons(P p) {
        p.arity(3);
        p.str(0);
        String language = language(p.str(1));
        p.str(2);
        int column = language.equals("nl") ? 3 : language.equals("fr") ? 4 : 2;
        ObjectNode result = F.objectNode().put("last_updated", System.currentTimeMillis());
        ObjectNode reasons = result.putObject("reasons");
        for (String[] row : RATING_REASONS) {
            ObjectNode reason = reasons.putObject(row[0]);
            ArrayNode levels = reason.putArray("levels");
            for (String level : row[1].split(",")) {
                levels.add(Integer.parseInt(level));
            }
            reason.put("text", row[column]);
        }
        return result;
    }

    private JsonNode reportClientVersionEx(P p) {
        User u = auth(p, 8);
        ObjectNode report = F.objectNode();
        String[] keys = {"platform", "version", "manufacturer", "model", "os_version", "locale"};
        for (int i = 0; i < keys.length; i++) {
            report.put(keys[i], p.str(i + 2));
        }
        u.lastClientReport = report;
        return F.textNode("OK");
    }

    private JsonNode getEnduserData(P p) {
        auth(p, 3);
        User other = s.byEuid(String.valueOf(p.lng(2)));
        if (other == null) {
            throw new Fault("ERROR_UNK_USER", "No user with this id");
        }
        ObjectNode result = F.objectNode();
        result.putArray("names").add(other.login);
        ArrayNode numbers = result.putArray("numbers");
        for (Identity i : other.identities) {
            if (i.type.equals("TEL")) {
                numbers.add(i.value);
            }
        }
        return result;
    }

    private JsonNode supportWizardSummary(P p) {
        User u = auth(p, 14);
        p.lng(2);
        u.supportSummaries.add(p.a);
        return F.booleanNode(true);
    }

    private JsonNode callSummaryEx(P p) {
        p.bad = "ERROR_TECH_ERROR";
        User u = auth(p, CALL_SUMMARY_TYPES.length());
        Map<String, Object> summary = new LinkedHashMap<String, Object>();
        for (int i = 2; i < CALL_SUMMARY_TYPES.length(); i++) {
            switch (CALL_SUMMARY_TYPES.charAt(i)) {
                case 's':
                    summary.put(CALL_SUMMARY_KEYS[i], p.str(i));
                    break;
                case 'i':
                    summary.put(CALL_SUMMARY_KEYS[i], p.lng(i));
                    break;
                case 'b':
                    summary.put(CALL_SUMMARY_KEYS[i], p.bool(i));
                    break;
                default:
                    summary.put(CALL_SUMMARY_KEYS[i], p.num(i));
                    break;
            }
        }
        String direction = p.str(11);
        if (!direction.equals("incoming") && !direction.equals("outgoing")) {
            throw new Fault("ERROR_TECH_ERROR", "Bad direction " + direction);
        }
        int id = s.newSummaryId();
        u.callSummaries.put(id, summary);
        return F.numberNode(id);
    }

    private JsonNode updateCallSummary(P p) {
        p.bad = "ERROR_TECH_ERROR";
        User u = auth(p, 4);
        Map<String, Object> summary = u.callSummaries.get((int) p.lng(2));
        JsonNode data = p.get(3);
        if (summary == null || !data.isObject()) {
            throw new Fault("ERROR_TECH_ERROR", "No such call summary " + p.get(2));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = data.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            summary.put(field.getKey(), field.getValue());
        }
        return F.booleanNode(true);
    }

    private JsonNode enableCallForwarding(P p) {
        User u = auth(p, 3);
        String number = p.str(2);
        if (!number.matches("\\+?\\d{3,15}")) {
            throw new Fault("ERROR_TECH_ERROR", "Not a phone number " + number);
        }
        u.forwardingNumber = number;
        return F.booleanNode(true);
    }

    private JsonNode activatePromoCode(P p) {
        User u = auth(p, 3);
        String code = p.str(2).trim().toUpperCase();
        if (!s.promoCodes.contains(code)) {
            throw new Fault("ERROR_NO_SUCH_PROMO_CODE", "Unknown promo code");
        }
        if (!u.usedPromoCodes.add(code)) {
            throw new Fault("ERROR_PROMO_CODE_ALREADY_USED", "This promo code was already used");
        }
        return F.booleanNode(true);
    }

    private JsonNode prepareTagging(P p) {
        User u = auth(p, 3);
        List<String> hashes = new ArrayList<String>(u.phoneBook.values());
        Collections.sort(hashes);
        StringBuilder book = new StringBuilder();
        for (String hash : hashes) {
            book.append(hash);
        }
        ObjectNode result = F.objectNode();
        result.putArray("callable_types").add("TEL");
        return result.put("checksumbook_match", p.str(2).equalsIgnoreCase(State.sha256Hex(book.toString())));
    }

    private JsonNode updatePhoneBook(P p) {
        User u = auth(p, 6);
        u.checksumTags = p.str(2);
        boolean clear = p.bool(3);
        String[] put = p.strs(4);
        String[] delete = p.strs(5);
        if (clear) {
            u.phoneBook.clear();
        }
        for (String hash : put) {
            u.phoneBook.put(hash.toLowerCase(), hash);
        }
        for (String hash : delete) {
            u.phoneBook.remove(hash.toLowerCase());
        }
        // sha256("TEL:" + number) of every other user's callable numbers
        Map<String, String> owners = new HashMap<String, String>();
        for (User other : s.users) {
            for (Identity i : other.identities) {
                if (other != u && i.callable) {
                    owners.put(State.sha256Hex(i.type + ":" + i.value), other.euid);
                }
            }
        }
        Map<String, String> tags = new HashMap<String, String>();
        ObjectNode result = F.objectNode();
        ArrayNode putResult = result.putArray("put");
        for (Map.Entry<String, String> entry : u.phoneBook.entrySet()) {
            String euid = owners.get(entry.getKey());
            if (euid != null) {
                tags.put(entry.getValue(), euid);
                putResult.addObject().put("end_user_id", euid).put("hash", entry.getValue());
            }
        }
        ArrayNode deleteResult = result.putArray("delete");
        for (Map.Entry<String, String> old : u.reportedTags.entrySet()) {
            if (!old.getValue().equals(tags.get(old.getKey()))) {
                deleteResult.addObject().put("end_user_id", old.getValue()).put("hash", old.getKey());
            }
        }
        u.reportedTags = tags;
        return result.put("clear_tags", clear);
    }

    private JsonNode getStatus(P p) {
        User u = auth(p, 4);
        p.str(2);
        p.str(3);
        if (u.isVerified()) {
            return F.objectNode().put("state", "ACTIVE");
        }
        return F.objectNode().put("state", "PENDING").put("reason", "The phone number is not verified yet")
                .put("code", "DEVICE_PENDING");
    }

    private JsonNode checkCallability(P p) {
        User u = auth(p, 3);
        String destination = p.str(2);
        if (!u.isVerified()) {
            throw new Fault("ENDUSER_STATUS_PENDING", "The phone number is not verified yet");
        }
        if (!destination.matches("\\+?\\d{3,15}|enduser_\\d+")) {
            throw new Fault("DESTINATION_NOT_ALLOWED", "Cannot call " + destination);
        }
        return F.objectNode().put("plan_friendly_name", "Local unlimited").put("plan_name", "local-unlimited");
    }

    /** Positional params of one request, checked as they are read. */
    private static final class P {
        final String method;
        final JsonNode a;
        String bad = "ERROR_INVALID_PARAMETERS";

        P(String method, JsonNode params) {
            this.method = method;
            this.a = params != null && params.isArray() ? params : F.arrayNode();
        }

        void arity(int n) {
            if (a.size() != n) {
                throw new Fault(bad, method + " takes " + n + " parameters, not " + a.size());
            }
        }

        JsonNode get(int i) {
            return a.get(i);
        }

        private Fault wrong(int i, String what) {
            return new Fault(bad, "Parameter " + (i + 1) + " of " + method + " must be " + what);
        }

        String str(int i) {
            if (!a.get(i).isTextual()) {
                throw wrong(i, "a string");
            }
            return a.get(i).asText();
        }

        boolean bool(int i) {
            if (!a.get(i).isBoolean()) {
                throw wrong(i, "a boolean");
            }
            return a.get(i).asBoolean();
        }

        long lng(int i) {
            if (!a.get(i).isIntegralNumber()) {
                throw wrong(i, "an integer");
            }
            return a.get(i).asLong();
        }

        double num(int i) {
            if (!a.get(i).isNumber()) {
                throw wrong(i, "a number");
            }
            return a.get(i).asDouble();
        }

        String[] strs(int i) {
            JsonNode array = a.get(i);
            if (!array.isArray()) {
                throw wrong(i, "an array of strings");
            }
            String[] result = new String[array.size()];
            for (int j = 0; j < result.length; j++) {
                if (!array.get(j).isTextual()) {
                    throw wrong(i, "an array of strings");
                }
                result[j] = array.get(j).asText();
            }
            return result;
        }
    }
}
