package com.dravolio.PhotoMask.Share;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An app that can share an image: its icon, its label and the intent that sends to it.
 */
public class AppList {
	Drawable drawable;
	String appName;
	Intent intent;

	public String getAppName() {
		return appName;
	}
}
