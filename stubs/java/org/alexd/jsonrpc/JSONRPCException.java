// A stand-in for the android-json-rpc library's JSONRPCException (org.alexd.jsonrpc), written from its callers here.
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

    public JSONRPCException(Object error) {
        super(error.toString());
    }

    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
