package com.dravolio.PhotoMask.Share;

/**
 * Listener to receive operation execution events
 *
 * @param <T> Type of result which will be provided to the listener in case of successful execution of the operation
 */
public interface SocialAuthListener<T> {

	/**
	 * This event is called when the operation completes successfully
	 *
	 * @param provider Name of the provider on which the operation is executed
	 * @param result Result of the operation
	 */
	public void onExecute(String provider , T result);


	/**
	 * This event is called when exception occurs while execution of the operation
	 *
	 * @param e Exception indicating the type of the error occurred
	 */
	public void onError(SocialAuthError e);
}
