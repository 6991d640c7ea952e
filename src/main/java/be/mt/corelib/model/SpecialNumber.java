/*
 * Rule for a special dialed number, mapped by Jackson and stored with ORMLite. It holds a number
 * or a number regex, an organization, an action name and a process order.
 */
package be.mt.corelib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;

public class SpecialNumber extends JacksonModel {

    /**
     * A local database key only; Jackson neither reads nor writes it.
     */
    @JsonIgnore
    public @DatabaseField(generatedId = true) int id;

    public @DatabaseField String number;

    public @DatabaseField String number_regex;

    public @DatabaseField String action;

    public @DatabaseField String organization;

    public @DatabaseField int process_order;

    /**
     * UNRECOGNIZED is the fallback that getAction() returns for any action string not listed here.
     */
    public enum ACTION {
        REDIRECT, REDIRECT_POPUP, CALL, CALL_POPUP, CANCEL_POPUP, UNRECOGNIZED;
    }

    public ACTION getAction() {
        // An unknown or null action string maps to UNRECOGNIZED.
        if (action == null) {
            return ACTION.UNRECOGNIZED;
        }
        try {
            // valueOf needs an exact, case-sensitive match, so "call" yields UNRECOGNIZED while
            // "CALL" yields CALL.
            return ACTION.valueOf(action);
        } catch (IllegalArgumentException e) {
            return ACTION.UNRECOGNIZED;
        }
    }


    public String getOrganization() {
        return organization;
    }

    public String getNumber() {
        return number;
    }

    public String getNumberRegex() {
        return number_regex;
    }

    public int getProcessOrder() {
        return process_order;
    }
}
