/*
 * Holds the terms text with a timestamp.
 */
package be.mt.corelib.model;

public class TermsAndCondition extends JacksonModel {

    public long timestamp;

    public String terms;
}
