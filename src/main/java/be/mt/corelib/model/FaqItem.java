/*
 * One FAQ chapter in the faq_items table, with a generated id that JSON ignores and entries that
 * load eagerly.
 */
package be.mt.corelib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

@DatabaseTable(tableName = "faq_items")
public class FaqItem extends JacksonModel implements Serializable {

    private static final long serialVersionUID = -5589488027986432762L;

    @JsonIgnore
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String chapter;

    /**
     * ORMLite fills this from Entry rows whose faq_item_id points here, and Jackson fills it when
     * JSON is parsed.
     */
    @ForeignCollectionField(eager = true)
    public Collection<Entry> entries;
}
