package be.mt.corelib.model;

import be.mt.corelib.util.CryptoUtil;

import com.j256.ormlite.field.DatabaseField;

public class ContactIdentity extends JacksonModel {

    public enum IdentityType {
        TEL, EMAIL
    }

    private static final String SEPERATOR = ":";

    public static final String HASH_FIELD_NAME = "hash";
    public static final String CONTACT_ID_FIELD_NAME = "contact_id";
    public static final String END_USER_ID_FIELD_NAME = "end_user_id";

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    public IdentityType identityType;

    @DatabaseField
    public String rawIdentityValue;

    /**
     * -1 until assigned.
     */
    @DatabaseField(columnName = END_USER_ID_FIELD_NAME)
    public long endUserId = -1;

    @DatabaseField(columnName = HASH_FIELD_NAME)
    public String identityHash;

    @DatabaseField
    public String identityValue;

    @DatabaseField(columnName = CONTACT_ID_FIELD_NAME)
    public String contactId;


    public ContactIdentity() {
    }

    public ContactIdentity(String contactId, IdentityType identityType, String identityValue, String rawIdentityValue) {
        this.contactId = contactId;
        this.identityValue = identityValue;
        this.identityType = identityType;
        // The hash covers the uppercased type, a colon and the value, so the same value with a
        // different type gives a different hash. identityType must not be null.
        this.identityHash = CryptoUtil.sha256Hash(identityType.toString().toUpperCase() + SEPERATOR + identityValue);
        this.rawIdentityValue = rawIdentityValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof ContactIdentity)) return false;

        ContactIdentity that = (ContactIdentity) o;

        // Equality is by hash and contact, as the hash code is; a ContactIdentity built with the
        // no-argument constructor has a null hash and throws here.
        return this.identityHash.equals(that.identityHash) && this.contactId.equals(that.contactId);
    }

    @Override
    public int hashCode() {
        // The hash is taken from contactId, so one identity shared by two contacts is kept for
        // each. A null contactId throws.
        return this.contactId.hashCode();
    }
}
