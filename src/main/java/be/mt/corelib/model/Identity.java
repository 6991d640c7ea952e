/*
 * Holds a typed identity value with three int flags, which the boolean constructor stores as 0 or
 * 1. Identities compare and hash by type and value only, so sorted and hashed collections treat
 * two that differ only in id or flags as duplicates.
 */
package be.mt.corelib.model;

import java.io.Serializable;
import java.util.Objects;

public class Identity extends JacksonModel implements Comparable<Identity>, Serializable {
    private static final long serialVersionUID = 1L;

    public String type = "";
    public String value = "";
    /**
     * No constructor sets it; it stays 0 unless assigned.
     */
    public int id;
    public int callwith;
    public int callable;
    public int verified;

    public Identity(String type, String value) {
        super();
        this.type = type;
        this.value = value;
        this.callwith = 0;
        this.callable = 0;
        this.verified = 0;
    }

    public Identity(String type, String value, int callwith, int callable, int verified) {
        super();
        this.type = type;
        this.value = value;
        this.callwith = callwith;
        this.callable = callable;
        this.verified = verified;
    }

    /**
     * Booleans are stored as 1 or 0; isVerified treats any nonzero verified value as true.
     */
    public Identity(String type, String value, boolean callwith, boolean callable, boolean verified) {
        super();
        this.type = type;
        this.value = value;
        this.callwith = callwith ? 1 : 0;
        this.callable = callable ? 1 : 0;
        this.verified = verified ? 1 : 0;
    }

    public boolean isVerified() {
        return this.verified != 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when type and value match; id and the flags are ignored. hashCode uses
        // the same fields, so hash-based collections treat such identities as one.
        if (o instanceof Identity) return compareTo((Identity)o) == 0;
        // A non-Identity argument falls back to Object equality, which is false unless o is this
        // object.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    @Override
    public int compareTo(Identity o) {
        // Orders by type, then by value: (TEL, b) comes after (TEL, a), and (EMAIL, x) comes
        // before (TEL, a). A null type or value throws.
        return type.equals(((Identity) o).type) ?
                value.compareTo((((Identity) o).value))
                : (type.compareTo(((Identity) o).type));
    }

}
