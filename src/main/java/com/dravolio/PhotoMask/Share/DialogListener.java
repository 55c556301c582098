package com.dravolio.PhotoMask.Share;

import android.os.Bundle;

/**
 * Listener used to listen the events of authorization dialog.
 */
public interface DialogListener {

	/**
	 * Called when the dialog completes successfully
	 *
	 * @param values Bundle containing result values of successful completion of dialog
	 */
    void onComplete(Bundle values);

    /**
     * Called when there is any error occurs during dialog execution
     *
     * @param error Exception indicating the type of error occurred
     */
    void onError(SocialAuthError error);

    /** Called when back button is pressed during dialog execution */
    void onBack();

    /** Called when the authorization is cancelled */
    void onCancel();
  }
