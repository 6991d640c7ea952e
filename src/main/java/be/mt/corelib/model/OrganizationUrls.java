/*
 * Single-row ORMLite record of organization URLs; every instance defaults to the same fixed key,
 * ORGANIZATION_URLS_ID (1).
 */
package be.mt.corelib.model;

import com.j256.ormlite.field.DatabaseField;

public class OrganizationUrls extends JacksonModel {

    public static final int ORGANIZATION_URLS_ID = 1;

    public @DatabaseField(id = true) int id = ORGANIZATION_URLS_ID;

    public @DatabaseField String PASSWORD_URL;
    public @DatabaseField String DEVICES_URL;
    public @DatabaseField String FAQ_URL;
    public @DatabaseField String HELP_URL;
    public @DatabaseField String ONLINE_HELP;
    public @DatabaseField String API_CALLBACK;


}
