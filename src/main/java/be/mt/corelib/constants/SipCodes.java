/*
 * Integer codes compared against SIP responses by listeners such as UserStatusListener. Interface
 * fields are implicitly public static final, so implementers can use them unqualified.
 */
package be.mt.corelib.constants;

public interface SipCodes {

    /**
     * Standard SIP status codes: 1xx ringing values, 4xx client errors, 5xx server errors and 6xx
     * global failures.
     */
    public final static int SIP_BUSY = 486;
    public final static int SIP_REQUEST_TERMINATED = 487;
    public final static int SIP_BUSY_EVERYWHERE = 600;
    public final static int SIP_DECLINE = 603;
    public final static int SIP_GENERATE_RINGBACK = 180;
    public final static int SIP_REMOTE_GENERATE_RINGBACK = 183;
    public final static int SIP_ADDRESS_INCOMPLETE = 484;
    public final static int SIP_NOT_FOUND = 404;
    public final static int SIP_UNAUTHORIZED = 401;
    public final static int SIP_PAYMENT_REQUIRED = 402;
    public final static int SIP_FORBIDDEN = 403;
    public final static int SIP_REQUEST_TIMEOUT = 408;
    public final static int SIP_SERVICE_TIMEOUT = 504;
    public final static int SIP_SERVICE_UNAVAILABLE = 503;
    public final static int SIP_INTERNAL_SERVER_ERROR = 500;
    public final static int SIP_TRANSACTION_DOES_NOT_EXIST_ANYMORE = 481;
    public final static int SIP_NUMBER_NOT_REACHABLE = 480;

    /**
     * Codes with the CHERRY prefix, in the same 4xx and 5xx ranges as the standard codes above;
     * 516, 517 and 518 are handled by UserStatusListener.
     */
    public final static int SIP_CHERRY_OUT_OF_CREDIT = 454;
    public final static int SIP_CHERRY_COUNTRY_NOT_ALLOWED = 453;
    public final static int SIP_CHERRY_MAX_MINUTES_REACHED = 452;
    public final static int SIP_CHERRY_MAX_CALLS_REACHED = 451;
    public final static int SIP_CHERRY_TOPUP_EXPIRED = 450;
    public final static int SIP_CHERRY_USER_SUSPENDED = 518;
    public final static int SIP_CHERRY_NOT_VERIFIED = 516;
    public final static int SIP_CHERRY_ROUTING_PROBLEM = 513;
    public final static int SIP_CHERRY_NETWORK_LOST = 479;
    public final static int SIP_CHERRY_RTP_BLOCKED = 478;
    public final static int SIP_CHERRY_APPLICATION_STILL_PROCESSING = 517;
    public final static int SIP_CHERRY_BAD_KARMA = 514;
    /**
     * Not a SIP status; its value lies far outside the three-digit response range.
     */
    public final static int PJSIP_EAUTHSTALECOUNT = 171111;
    /**
     * Negative, so it can never equal a real SIP status.
     */
    public final static int CH_NO_ERROR = -1;
}
