/*
 * ORMLite-persisted SIP server with a probe status, a delay and the time of its last check. Its
 * natural order ranks servers that can make calls first.
 */
package be.mt.corelib.model;

import com.j256.ormlite.field.DatabaseField;

public class SipServer extends JacksonModel implements Comparable<SipServer> {

    public  static int STATUS_OK = 0;
    public  static int STATUS_NO_RTCP = 1;
    public  static int STATUS_NOT_RESPONDING = 6;
    public  static int STATUS_BUSY_EVERYWHERE = 7;
    public  static int STATUS_UNTESTED = 10;


    public @DatabaseField(generatedId = true) int id;

    public @DatabaseField String url = "";

    /**
     * New servers start with delay 200, so until delays are measured they rank by url within each
     * status.
     */
    public @DatabaseField int delay = 200;

    /**
     * 0 : OK.
     * 1 : no rtcp response.
     * 6 : not responding.
     * 7 : busy everywhere response
     * 10 : untested
     */
    public @DatabaseField int status = STATUS_UNTESTED;

    public @DatabaseField long lastCheck = 0L;

    public boolean canMakeCalls() {
        // Only status 0 counts; untested (10) or any failure code returns false.
        return status == STATUS_OK;
    }

    public int compareTo(SipServer sipServer) {
        // Lower status codes come first, so STATUS_OK (0) beats STATUS_UNTESTED (10); ties go to
        // the lower delay, then to url. For example, status 0 with delay 300 sorts before status 1
        // with delay 50.
        if (status != sipServer.status) {
            return ((Integer)status).compareTo(sipServer.status);
        } else if (delay != sipServer.delay) {
            return ((Integer)delay).compareTo(sipServer.delay);
        }
        return url.compareTo(sipServer.url);
    }

    @Override
    public String toString() {
        return url;
    }
}
