/*
 * Holds a handover number with mcc, mnc and weight; mnc stays a string.
 */
package be.mt.corelib.model;

public class ServiceHandoverNumber extends JacksonModel {

    public int mcc;
    public String mnc;
    public String number;
    public int weight;

}
