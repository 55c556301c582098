package com.dravolio.PhotoMask.Share;

/**
 * Error reported to the listeners
 */
public class SocialAuthError extends Throwable {
	private static final long serialVersionUID = 1L;
    // Stores reference to underlying exception
    private final Exception innerException;

    /**
     * Constructor
     *
     * @param message
     * 			Message to be displayed.
     * @param inner
     * 			Underlying exception.
     */
    public SocialAuthError(String message,Exception inner){
    	// The inner exception is kept apart from the Throwable cause, so getCause() returns null;
    	// use getInnerException().
    	super(message);
    	innerException = inner;
    }

    public Exception getInnerException(){
    	return innerException;
    }
}
