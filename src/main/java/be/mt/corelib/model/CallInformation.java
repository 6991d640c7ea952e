/*
 * Plain public holder for a call's name, number, date text and integer type.
 */
package be.mt.corelib.model;

public class CallInformation {
	public String name;
	public String number;
	public String date;
	public int type;
}
