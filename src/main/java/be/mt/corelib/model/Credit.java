/*
 * Jackson-mapped balance with a float money_left and an int expiration_date.
 */
package be.mt.corelib.model;

public class Credit extends JacksonModel {

    public float money_left;
    public int expiration_date;

}
