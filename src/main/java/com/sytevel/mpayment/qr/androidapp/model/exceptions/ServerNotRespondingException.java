/*
 * Checked exception whose four constructors pass the message, the cause or both straight to
 * Exception.
 */
package com.sytevel.mpayment.qr.androidapp.model.exceptions;

public class ServerNotRespondingException extends Exception {

	public ServerNotRespondingException() {

    }

    public ServerNotRespondingException(String message) {
        super(message);
    }

    public ServerNotRespondingException(Throwable cause) {
        super(cause);
    }

    public ServerNotRespondingException(String message, Throwable cause) {
        super(message, cause);
    }    
}
