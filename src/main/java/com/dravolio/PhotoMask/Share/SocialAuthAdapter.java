/*
 * Attaches a share popup to a view. enable queries the image-sharing apps once through ShareUtil,
 * and each click on the view opens a PopupWindow listing them through PopUpListAdapter. Picking an
 * entry closes the popup, attaches the current filename as a file URI and a fixed hashtag text to
 * that app's intent, and hands the intent to StartActivityAsyncTask. The click handler reads
 * filename only when an entry is picked, so setFilename changes what later picks share. enable
 * also reports a missing network to the listener, so a listener must be set before enable is
 * called.
 */
package com.dravolio.PhotoMask.Share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a popup list of the apps that can share an image and
 * sends the image to the chosen one.
 */

public class SocialAuthAdapter {

	private String filename = null;
	public static final String PROVIDER = "provider";
	public static final String SHARE_MMS = "share_mms";
	public static final String SHARE_MAIL = "share_mail";
    private final String hashTag = "#PhotoMask";
    private final String sourceTag = " by @PhotoMask3D";



    /**
	 * Constructor. Instantiate the object
	 *
	 * @param listener
	 * 			<code>DialogListener</code> which is notified of errors.
	 * @param filename
	 * 			Path of the image file to share.
	 */
	public SocialAuthAdapter (DialogListener listener,String filename){
		dialogListener = listener;
		this.filename = filename;
	}

	public void setListener(DialogListener listener) {
		dialogListener = listener;
	}
	// The listener for error events
	private DialogListener dialogListener;

	public void enable(final View actionView){
		final Context ctx = actionView.getContext();
		final ListView pList = new ListView(ctx);
		pList.setLayoutParams(new LinearLayout.LayoutParams(500, 500));
		pList.setBackgroundColor(0x99474747);

		// The list is built once, here, and every pick reuses the same Intent objects, so putExtra
		// overwrites the extras left by earlier picks.
		final ArrayList<AppList> appList = ShareUtil.queryIntentActivities(ctx);

		actionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pList.setAdapter(new PopUpListAdapter(ctx, appList));
				pList.setDivider(new ColorDrawable(0x99474747));
				final PopupWindow popupWindow = new PopupWindow(ctx);
				popupWindow.setFocusable(true);
				WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
				// The integer math runs before the float conversion: a display 1080 pixels wide
				// gives 1080*2/3 = 720.
				float width = wm.getDefaultDisplay().getWidth()*2 / 3 ;
				popupWindow.setWidth((int)width);
				popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
				popupWindow.setContentView(pList);
				popupWindow.showAsDropDown(actionView,10,10);

				pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						popupWindow.dismiss();

						if (position < 0) return;
						Intent crt_provider = appList.get(position).intent;
						// Without a filename the popup still closes, but nothing is shared.
						if (filename != null) {
							((Activity)ctx).getWindow().getDecorView().findViewById(android.R.id.content);

							// The text becomes "#PhotoMask by @PhotoMask3D" followed by a newline.
							String message = hashTag + sourceTag +"\n";

							crt_provider.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
							crt_provider.putExtra(Intent.EXTRA_TEXT, message);

							new StartActivityAsyncTask(crt_provider, ctx, appList.get(position).getAppName()).execute();
						}
					} }); } });

		// This check runs after the click handler is installed, so the menu works even when
		// offline; dialogListener must not be null here.
		if(!ShareUtil.isNetworkAvailable(ctx)){
			dialogListener.onError(new SocialAuthError("Please check your Internet connection",new Exception("")));
		}
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}


}
