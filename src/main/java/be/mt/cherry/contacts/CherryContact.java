/*
 * Parcelable value holder for one contact's number, display name, presence, data id, contact id
 * and enduser id, with defaults of "" and 0. The parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, and CREATOR uses it to rebuild instances.
 */
package be.mt.cherry.contacts;

import android.os.Parcel;
import android.os.Parcelable;

public class CherryContact implements Parcelable {

    public final static String DEFAULT_PHONE_NB = "";
    public static final Creator<CherryContact> CREATOR = new Creator<CherryContact>() {
        @Override
        public CherryContact createFromParcel(Parcel source) {
            return new CherryContact(source);
        }

        @Override
        public CherryContact[] newArray(int size) {
            return new CherryContact[size];
        }
    };
    private String phoneNumber = DEFAULT_PHONE_NB;
    private String displayName = "";
    private int presence = 0;
    private long dataId = 0;
    private long contactId = 0;
    private long enduserId = 0;

    public CherryContact() {
    }

    /**
     * The reads must stay in the same order and types as writeToParcel; any mismatch shifts every
     * later field.
     */
    public CherryContact(Parcel source) {
        phoneNumber = source.readString();
        displayName = source.readString();
        presence = source.readInt();
        dataId = source.readLong();
        contactId = source.readLong();
        enduserId = source.readLong();
    }

    public CherryContact(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getPresence() {
        return presence;
    }

    public void setPresence(int presence) {
        this.presence = presence;
    }

    public long getDataId() {
        return dataId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setDataId(long id) {
        this.dataId = id;
    }

    public void setContactId(long id) {
        this.contactId = id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getEnduserId() {
        return enduserId;
    }

    public void setEnduserId(long id) {
        enduserId = id;
    }

    /**
     * Derives the XMPP account from enduserId through ContactsUtil, so it depends on that id
     * having been set.
     */
    public String getXmppAccount() {
        return ContactsUtil.createXmppAccountFromEnduserId(enduserId);
    }

    /**
     * Compares display names only, case-sensitively; the class does not declare Comparable.
     */
    public int compareTo(CherryContact another) {
        return this.getDisplayName().compareTo(another.getDisplayName());
    }

    /**
     * Any presence above 0 counts as available; 0 and negative values do not.
     */
    public boolean isAvailable() {
        return (presence > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phoneNumber);
        dest.writeString(displayName);
        dest.writeInt(presence);
        dest.writeLong(dataId);
        dest.writeLong(contactId);
        dest.writeLong(enduserId);
    }
}
