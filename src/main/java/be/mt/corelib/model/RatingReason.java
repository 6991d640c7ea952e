/*
 * A rating reason made of a code, a localized description and the rating levels it applies to. It
 * is stored in the rating_reasons table through ORMLite and passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must read and write the fields in the same
 * order, or unparcelling misreads them.
 */
package be.mt.corelib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "rating_reasons")
public class RatingReason implements Parcelable{

    public RatingReason(String reasonCode, int[] levels, String localizedDescription) {
        this.reasonCode = reasonCode;
        this.levels = levels;
        this.description = localizedDescription;
    }

    @DatabaseField
    private String reasonCode;

    @DatabaseField
    private String description;

    /**
     * The int array is stored as one serialized column rather than a separate table.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] levels;

    /**
     * Android uses this creator to rebuild instances and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<RatingReason> CREATOR = new Parcelable.Creator<RatingReason>() {
        @Override
        public RatingReason createFromParcel(Parcel source) {
            return new RatingReason(source);
        }

        @Override
        public RatingReason[] newArray(int size) {
            return new RatingReason[size];
        }
    };

    /**
     * No-argument constructor that ORMLite needs to create rows read from the table.
     */
    public RatingReason() {

    }

    public RatingReason(Parcel source) {
        reasonCode = source.readString();
        // The length written separately by writeToParcel sizes the array first, because
        // readIntArray fills an existing array and needs it to have the matching length.
        int len = source.readInt();
        levels = new int[len];
        source.readIntArray(levels);
        description = source.readString();
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int[] getLevels() {
        return levels;
    }

    public void setLevels(int[] levels) {
        this.levels = levels;
    }

    public boolean appliesToLevel(int level) {
        // Linear scan that stops at the first match; levels {1, 2} with level 2 returns true, and
        // with level 3 returns false.
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == level) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reasonCode);
        dest.writeInt(levels.length);
        dest.writeIntArray(levels);
        dest.writeString(description);
    }
}
