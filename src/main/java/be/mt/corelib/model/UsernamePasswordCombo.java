/*
 * Holds a username, password and enduser id.
 */
package be.mt.corelib.model;

public class UsernamePasswordCombo extends JacksonModel {
    
    public String username;
    public String password;
    public String enduserId;
    
    public UsernamePasswordCombo(String username, String password, String enduserId) {
        this.username = username;
        this.password = password;
        this.enduserId = enduserId;
    }
    
    /**
     * Leaves all three fields null for callers that fill them in afterwards.
     */
    public UsernamePasswordCombo() {
        
    }

}
