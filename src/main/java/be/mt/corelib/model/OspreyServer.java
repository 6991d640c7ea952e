/*
 * ORMLite-persisted Osprey server whose url field holds no scheme; each getter builds a full HTTPS
 * endpoint by prefixing it and adding a fixed path.
 */
package be.mt.corelib.model;

import com.j256.ormlite.field.DatabaseField;

public class OspreyServer extends JacksonModel {


	public @DatabaseField(generatedId = true) long id;

	public @DatabaseField int priority;

	public @DatabaseField String url;

    public @DatabaseField long timeoutStartTime;

    private final static String HTTPS_PREFIX ="https://";


    public String getClientApiUrl() {
    	return HTTPS_PREFIX + url + "/client/api";
    }
    
    /**
     * 
     * @return The TCS URL for this osprey server, prefixed with HTTPS.
     */
    public String getUrlTCS() {
    	return HTTPS_PREFIX + url + "/whl/tcs/";
    }
    
    public String getUrlSupport() {
    	return HTTPS_PREFIX + url + "/whl/support/";
    }
    
    public String getUrlInviteFriend() {
    	return HTTPS_PREFIX + url + "/whl/invite/";
    }
    
    public String toString() {
    	// Leaves out priority; only id, url and timeoutStartTime are shown.
    	return String.format("id: %d \nurl: %s\ntimeoutstarttime: %d", id, url, timeoutStartTime);
    }

}
