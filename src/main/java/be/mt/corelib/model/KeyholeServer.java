/*
 * ORMLite-persisted keyhole server entry whose natural order puts lower priority values first and
 * breaks ties by comparing url strings.
 */
package be.mt.corelib.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * 
 * A keyhole server object, ordered by priority and then by url.
 * 
 */
public class KeyholeServer extends JacksonModel implements Comparable<KeyholeServer> {

    public @DatabaseField(generatedId = true) long id;

    public @DatabaseField String url;
    
    public @DatabaseField int priority;

    @Override
    public String toString() {
        return url;
    }
    
    public int compareTo(KeyholeServer keyholeServer) {
        if (priority != keyholeServer.priority) {
            // Integer.compareTo avoids the overflow a subtraction could hit; priorities 1 and 3
            // give a negative result, so priority 1 sorts first.
            return ((Integer)priority).compareTo(keyholeServer.priority);
        }
        return url.compareTo(keyholeServer.url);
    }    

}
