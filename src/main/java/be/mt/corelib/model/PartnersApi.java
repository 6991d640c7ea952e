/*
 * Field holder for partner register, login and add-number URLs plus a credentials string.
 */
package be.mt.corelib.model;

public class PartnersApi extends JacksonModel {

    public String register_url;

    public String login_url;

    public String add_number_url;

    public String credentials;

}
