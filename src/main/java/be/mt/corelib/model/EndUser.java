/*
 * Jackson-mapped end user with two string arrays, names and numbers, null until filled.
 */
package be.mt.corelib.model;

public class EndUser extends JacksonModel {

    public String[] names;
    public String[] numbers;
}
