/*
 * Wraps a numeric SIP response status code and turns it into a readable reason phrase through a
 * fixed switch table. The code is kept as given, and the text is looked up again on each
 * getMessage call, so any int can be wrapped, including values that are not SIP codes.
 */
package be.mt.corelib.call;

public class SipCode {

    /**
     * Set only in the constructor and never changed afterwards; there is no range check, so 0 or
     * negative values are stored as they are.
     */
    private int mCode;

    public SipCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Delegates to the private overload with the stored code, so the result depends only on the
     * value given at construction.
     */
    public String getMessage() {
        return getMessage(mCode);
    }

    /**
     * Only the listed codes get a phrase; codes inside a class that are not listed fall through to
     * the default. For example, 486 returns "Busy Here", but 201 gets no entry of its own.
     */
    private String getMessage(int sipCode) {
        switch (sipCode) {
            // 1xx Provisional
            case 100: return "Trying";
            case 180: return "Ringing";
            case 181: return "Call is Being Forwarded";
            case 182: return "Queued";
            case 183: return "Session in Progress";
            case 199: return "Early Dialog Terminated";

            // 2xx Successful
            case 200: return "OK";
            case 202: return "Accepted";
            case 204: return "No Notification";

            // 3xx Redirection
            case 300: return "Multiple Choices";
            case 301: return "Moved Permanently";
            case 302: return "Moved Temporarily";
            case 305: return "Use Proxy";
            case 380: return "Alternative Service";

            // 4xx Request Failure
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found (User not found)";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict (Deprecated)";
            case 410: return "Gone";
            case 412: return "Conditional Request Failed";
            case 413: return "Request Entity Too Large";
            case 414: return "Request-URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Unsupported URI Scheme";
            case 417: return "Unknown Resource-Priority";
            case 420: return "Bad Extension";
            case 421: return "Extension Required";
            case 422: return "Session Interval Too Small";
            case 423: return "Interval Too Brief";
            case 424: return "Bad Location Information";
            case 428: return "Use Identity Header";
            case 429: return "Provide Referrer Identity";
            case 433: return "Anonymity Disallowed";
            case 436: return "Bad Identity-Info";
            case 437: return "Unsupported Certificate";
            case 438: return "Invalid Identity Header";
            case 450: return "Absolute date of expiration";
            case 451: return "Number of calls";
            case 452: return "Length of calling with reset interval";
            case 453: return "Destination group";
            case 454: return "Out of credit";
            case 455: return "User agent not supported";
            case 470: return "Consent Needed";
            case 478: return "Rtp Blocked (firewall)";
            case 479: return "Network lost";
            case 480: return "Temporarily Unavailable";
            case 481: return "Call/Transaction Does Not Exist";
            case 482: return "Loop Detected";
            case 483: return "Too Many Hops";
            case 484: return "Address Incomplete";
            case 485: return "Ambiguous";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 488: return "Not Acceptable Here";
            case 489: return "Bad Event";
            case 491: return "Request Pending";
            case 493: return "Undecipherable";
            case 494: return "Security Agreement Required";

            // 5xx Server Failure
            case 500: return "Server Internal Error";
            case 501: return "Not Implemented: The SIP request method is not implemented here";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Server Time-out";
            case 505: return "Version Not Supported: The server does not support this version of the SIP protocol";
            case 513: return "Message Too Large";
            case 514: return "Cannot terminate the call in the PSTN world";
            case 515: return "Cannot terminate the call (Acme Voice routing error)";
            case 517: return "Pending device activation";
            case 518: return "Suspended enduser";
            case 580: return "Precondition Failure";

            // 6xx Global Failure
            case 600: return "Busy Everywhere";
            case 603: return "Decline";
            case 604: return "Does Not Exist Anywhere";
            case 606: return "Not Acceptable";

            // Every branch returns a string literal or a concatenation, so callers never get null.
            // An unlisted code such as 201 yields "<201::unknown>", and -1 yields "<-1::unknown>".
            default: return "<" + sipCode + "::unknown>";
        }
    }
}
