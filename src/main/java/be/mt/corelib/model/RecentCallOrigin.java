/*
 * ORMLite row in recent_call_origin that links a recent call id to the origin string it came from.
 */
package be.mt.corelib.model;

import be.mt.corelib.util.DebugLog;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="recent_call_origin")    
public class RecentCallOrigin {

    /**
     * These match the field names, which ORMLite uses as column names by default, so they can
     * serve as column names in queries.
     */
    public static final String ORIGIN = "origin";
    public static final String RECENT_CALL_ID = "recentCallId";
    @DatabaseField(generatedId = true)
    private int mId = -1;

    @DatabaseField
    private String origin;

    /**
     * Unique, so the table holds at most one origin per recent call id; a second insert with the
     * same id fails in the database.
     */
    @DatabaseField(unique = true)
    
    private long recentCallId;


    /**
     * No-argument constructor ORMLite uses when reading rows.
     */
    public RecentCallOrigin() {

    }

    public RecentCallOrigin(long recentCallId, String origin) {
        this.recentCallId = recentCallId;
        this.origin = origin;
        DebugLog.i("rci: " + this.recentCallId);
    }

    public String getOrigin() {
        return origin;
    }

    public long getRecentCallId() {
        return recentCallId;
    }
}
