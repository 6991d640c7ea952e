/*
 * Jackson-mapped preference holding a single privacybit flag, false unless set.
 */
package be.mt.corelib.model;

public class EnduserPreference extends JacksonModel {

    public boolean privacybit;
}
