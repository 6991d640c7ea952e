/*
 * Checked exception with no message or fields, thrown by parseIdFromEnduser when an account string
 * fails parsing.
 */
package be.mt.cherry.contacts;

public class EnduserInvalidException extends Exception {

	private static final long serialVersionUID = 1L;

}
