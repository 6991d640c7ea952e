/*
 * Turns a JSONRPCException from the JSON-RPC client into one of the library's typed exceptions.
 * Each static check looks at a single exception and either throws its own exception type or
 * returns normally. A caller's catch block can therefore run several checks in a row and fall
 * through to a generic handler when none matches. Transport failures are recognised by the
 * exception's cause, and server faults by having no cause plus a fixed substring in the message.
 * Matching uses contains, so the first check in a caller's chain that finds its substring decides
 * the result.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.IdentityRejectedException;
import be.mt.corelib.remote.exception.IdentityVerificationExpiredException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.MaxDevicesException;
import be.mt.corelib.remote.exception.NackException;
import be.mt.corelib.remote.exception.NoSuchPromoCodeException;
import be.mt.corelib.remote.exception.NotSupportedException;
import be.mt.corelib.remote.exception.PendingOrderExistsException;
import be.mt.corelib.remote.exception.PromoCodeAlreadyUsedException;
import be.mt.corelib.remote.exception.TechErrorException;
import be.mt.corelib.remote.exception.TelNotAcceptableException;
import be.mt.corelib.remote.exception.UnknownUserException;
import be.mt.corelib.remote.exception.UserAlreadyExistsException;
import be.mt.corelib.remote.exception.UserSuspendedException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Holds no state; each check depends only on the exception passed in, so the checks can be shared
 * by every RPC wrapper.
 */
public class ExceptionChecker {

    // ***** Exceptions thrown from json rpc lib *****
    public static final void checkIOException(final JSONRPCException e) throws IOException {
        // A connect timeout is first handed to RemoteHelper as unexpected. ConnectTimeoutException
        // is an InterruptedIOException, so if that handler returns, the next check rethrows it as
        // an IOException.
        if (e.getCause() instanceof ConnectTimeoutException) {
            RemoteHelper.handleUnexpectedException(e);
        }
        // Any other IOException cause, such as a read failure, is unwrapped and rethrown, so
        // callers see the plain IOException instead of the RPC wrapper.
        if (e.getCause() instanceof IOException) {
            throw (IOException) e.getCause();
        }
    }
    // *** end Exceptions thrown from json rpc lib *****

    // ***** Fault error thrown from middleware *****
    public static final void checkCredentialsException(final JSONRPCException e) throws CredentialsException {
        // Requiring a null cause limits this to faults reported in the server's reply rather than
        // transport errors, and the same guard opens every check below. The message only has to
        // contain the code, so "Fault: ERROR_CREDENTIALS (bad hash)" matches, and the new
        // exception carries the bare code with the original as its cause.
        if (e.getCause() == null && e.getMessage().contains("ERROR_CREDENTIALS")) {
            throw new CredentialsException("ERROR_CREDENTIALS", e);
        }
    }

    public static final void checkMaxDevicesException(final JSONRPCException e) throws MaxDevicesException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_MAX_DEVICES")) {
            throw new MaxDevicesException("ERROR_MAX_DEVICES", e);
        }
    }

    public static final void checkPendingOrderExistsException(final JSONRPCException e) throws PendingOrderExistsException {
        // Matches a plain-text phrase rather than an upper-case error code, so the match depends
        // on the server's exact wording and case.
        if (e.getCause() == null && e.getMessage().contains("Pending Order exists")) {
            throw new PendingOrderExistsException("ERROR_MAX_DEVICES", e);
        }
    }

    public static final void checkUserSuspendedException(final JSONRPCException e) throws UserSuspendedException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_USER_SUSPENDED")) {
            throw new UserSuspendedException("ERROR_USER_SUSPENDED", e);
        }
    }

    public static final void checkUnknownUserException(final JSONRPCException e) throws UnknownUserException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_UNK_USER")) {
            throw new UnknownUserException("ERROR_UNK_USER", e);
        }
    }

    public static final void checkInvalidParametersException(final JSONRPCException e) throws InvalidParametersException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_INVALID_PARAMETERS")) {
            throw new InvalidParametersException("ERROR_INVALID_PARAMETERS", e);
        }
    }

    public static final void checkIdentityNotFoundException(final JSONRPCException e) throws IdentityNotFoundException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_IDENTITY_NOT_FOUND")) {
            throw new IdentityNotFoundException("ERROR_IDENTITY_NOT_FOUND", e);
        }
    }

    public static final void checkIdentityExistsException(final JSONRPCException e) throws IdentityExistsException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_IDENTITY_EXISTS")) {
            throw new IdentityExistsException("ERROR_IDENTITY_EXISTS", e);
        }
    }

    public static final void checkIdentityAreadyVerifiedException(final JSONRPCException e) throws IdentityAreadyVerifiedException {
        // Matches only the full ERROR_IDENTITY_ALREADY_VERIFIED code. The ERROR_SUB_VERIFIED
        // variant below raises the same exception type, so a caller that must react to both has to
        // call both checks.
        if (e.getCause() == null && e.getMessage().contains("ERROR_IDENTITY_ALREADY_VERIFIED")) {
            throw new IdentityAreadyVerifiedException("ERROR_IDENTITY_ALREADY_VERIFIED", e);
        }
    }

    public static final void checkIdentitySubAreadyVerifiedException(final JSONRPCException e) throws IdentityAreadyVerifiedException {
        // Shares IdentityAreadyVerifiedException with the check above; the two are told apart only
        // by the exception message, which is the ERROR_SUB_VERIFIED code here.
        if (e.getCause() == null && e.getMessage().contains("ERROR_SUB_VERIFIED")) {
            throw new IdentityAreadyVerifiedException("ERROR_SUB_VERIFIED", e);
        }
    }

    public static final void checkIdentityVerificationExpiredException(final JSONRPCException e) throws IdentityVerificationExpiredException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_IDENTITY_VERIFICATION_EXPIRED")) {
            throw new IdentityVerificationExpiredException("ERROR_IDENTITY_VERIFICATION_EXPIRED", e);
        }
    }

    public static final void checkMaxAttemptsException(final JSONRPCException e) throws MaxAttemptsException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_MAX_ATTEMPTS")) {
            throw new MaxAttemptsException("ERROR_MAX_ATTEMPTS", e);
        }
    }

    public static final void checkWrongFixedCliException(final JSONRPCException e) throws WrongFixedCliException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_WRONG_FIXED_CLI")) {
            throw new WrongFixedCliException("ERROR_WRONG_FIXED_CLI", e);
        }
    }

    public static final void checkTechErrorException(final JSONRPCException e) throws TechErrorException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_TECH_ERROR")) {
            throw new TechErrorException("ERROR_TECH_ERROR", e);
        }
    }
    // *** end Exceptions thrown from middleware *****

    // **** Some useful checks ****

    public static final void checkPhoneAlreadyExistsException(final JSONRPCException e) throws UserAlreadyExistsException {
        // Unlike the code-based checks, the three "Another user with this ..." checks and the TEL
        // check pass the server's full message to the new exception, so the text naming the
        // clashing field is kept.
        if (e.getCause() == null && e.getMessage().contains("Another user with this phone number")) {
            throw new UserAlreadyExistsException(e.getMessage(), e);
        }
    }

    public static final void checkLoginAlreadyExistsException(final JSONRPCException e) throws UserAlreadyExistsException {
        if (e.getCause() == null && e.getMessage().contains("Another user with this login")) {
            throw new UserAlreadyExistsException(e.getMessage(), e);
        }
    }

    public static final void checkEmailAlreadyExistsException(final JSONRPCException e) throws UserAlreadyExistsException {
        if (e.getCause() == null && e.getMessage().contains("Another user with this email")) {
            throw new UserAlreadyExistsException(e.getMessage(), e);
        }
    }

    public static final void checkTelNotAcceptableException(final JSONRPCException e) throws TelNotAcceptableException {
        // Matches anywhere in the message, so any text before "is not acceptable for TEL type" is
        // allowed and is kept in the thrown exception's message.
        if (e.getCause() == null && e.getMessage().contains("is not acceptable for TEL type")) {
            throw new TelNotAcceptableException(e.getMessage(), e);
        }
    }

    public static final void checkIdentityRejectedException(final JSONRPCException e) throws IdentityRejectedException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_IDENTITY_REJECTED")) {
            throw new IdentityRejectedException("ERROR_IDENTITY_REJECTED", e);
        }
    }

    public static final void checkNotSupportedException(final JSONRPCException e) throws NotSupportedException {
        // Any cause-less message containing "is not supported" matches, whatever it refers to. It
        // is reported with the fixed code ERROR_NOT_SUPPORTED rather than the server text.
        if (e.getCause() == null && e.getMessage().contains("is not supported")) {
            throw new NotSupportedException("ERROR_NOT_SUPPORTED", e);
        }
    }

    public static final void checkNackException(final JSONRPCException e) throws NackException {
        // Unlike the other checks, this one throws for any cause-less message containing
        // "ERRVOIP_", so checks a caller runs after it never see such faults.
        if (e.getCause() == null) {
            String eMessage = e.getMessage();
            if (eMessage.contains("ERRVOIP_")) {
                // The branches are tried in order and the first contained code wins. For example,
                // "ERRVOIP_DEVICE_NOT_PRESENT" gives DEVICE_NOT_PRESENT, while an unlisted code
                // such as "ERRVOIP_X" falls through to UNKNOWN.
                if (eMessage.contains("ERRVOIP_PENDING_ORDER")) {
                    throw new NackException(NackException.Reason.PENDING_ORDER, e);
                } else if (eMessage.contains("ERRVOIP_DEVICE_NOT_PRESENT")) {
                    throw new NackException(NackException.Reason.DEVICE_NOT_PRESENT, e);
                } else if (eMessage.contains("ERRVOIP_DEVICE_ALREADY_ADDED")) {
                    throw new NackException(NackException.Reason.DEVICE_ALREADY_ADDED, e);
                } else {
                    throw new NackException(NackException.Reason.UNKNOWN, e);
                }
            }
        }
    }

    public static final void checkNoSuchPromoCodeException(final JSONRPCException e) throws NoSuchPromoCodeException {
        // The two promo-code codes do not contain each other, so the order in which a caller runs
        // these two checks does not change the result.
        if (e.getCause() == null && e.getMessage().contains("ERROR_NO_SUCH_PROMO_CODE")) {
            throw new NoSuchPromoCodeException("ERROR_NO_SUCH_PROMO_CODE", e);
        }
    }

    public static final void checkPromoCodeAlreadyUsedException(final JSONRPCException e) throws PromoCodeAlreadyUsedException {
        if (e.getCause() == null && e.getMessage().contains("ERROR_PROMO_CODE_ALREADY_USED")) {
            throw new PromoCodeAlreadyUsedException("ERROR_PROMO_CODE_ALREADY_USED", e);
        }
    }

    // **** END Some useful checks ****
}
