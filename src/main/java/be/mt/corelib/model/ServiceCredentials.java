/*
 * Deprecated holder of a result string and a credentials string.
 */
package be.mt.corelib.model;

@Deprecated
public class ServiceCredentials extends JacksonModel {
    public String result;
    public String credentials;
}
