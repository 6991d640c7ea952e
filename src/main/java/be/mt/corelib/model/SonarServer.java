/*
 * Adds nothing to SipServer; fields, status codes and ordering are inherited unchanged.
 */
package be.mt.corelib.model;

public class SonarServer extends SipServer {

}
