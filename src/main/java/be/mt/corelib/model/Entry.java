/*
 * One FAQ entry, stored in the faq_entries table and mapped from JSON. It belongs to a FaqItem
 * through the faq_item_id column and may hang under a parent Entry through entry_id. It loads its
 * own children eagerly, so the entries form a tree that is loaded in full.
 */
package be.mt.corelib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

@DatabaseTable(tableName = "faq_entries")
public class Entry extends JacksonModel implements Serializable {

    private static final long serialVersionUID = 4333200008666720134L;
    public static final String FAQ_ID_FIELD_NAME = "faq_item_id";
    public static final String ENTRY_ID_FIELD_NAME = "entry_id";

    @JsonIgnore
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String chapter;

    @DatabaseField
    public String format;

    @DatabaseField
    public String body;

    @DatabaseField
    public String encoding;

    @DatabaseField
    public String title;

    /**
     * id, faqItem, parent and topLevelChapter are JsonIgnore, so nesting in the JSON comes only
     * from entries.
     */
    @JsonIgnore
    @DatabaseField(columnName = FAQ_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    public FaqItem faqItem;

    @JsonIgnore
    @DatabaseField(canBeNull = true, columnName = ENTRY_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    public Entry parent;

    @ForeignCollectionField(eager = true)
    public Collection<Entry> entries;

    /**
     * This is neither a DatabaseField nor serialized, so it exists only in memory.
     */
    @JsonIgnore
    public String topLevelChapter;
}
