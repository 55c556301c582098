package com.dravolio.PhotoMask.Share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for sharing
 */
public final class ShareUtil {

	public static int UI_DENSITY;
	public static int UI_YAHOO_ALLOW;
	public static int UI_SIZE;
	public static int UI_RESOLUTION;
	public static String[]priorityProviders = {"facebook",
			"twitter",
			"instagram",
			"foursquare",
			"tumblr",
			"linkedin",
			"myspace",
			"flickr",
			"flipboard",
			"runkeeper",
			"yammer",
			"salesforce"};

	/**
	 * Encodes the values of the Bundle as URL query parameters
	 *
	 * @param parameters the parameters to encode
	 * @return query string of key=value pairs joined by '&', or an empty string for null
	 */
	public static String encodeUrl(Bundle parameters) {
		// A null Bundle yields an empty query string. Pairs follow the Bundle's key order, e.g.
		// {a:"1", b:"x y"} gives "a=1&b=x+y".
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Every value is read with getString, so each value is expected to be a String.
		for (String key : parameters.keySet()) {
			if (first)
				first = false;
			else
				sb.append("&");
			sb.append(URLEncoder.encode(key) + "="
					+ URLEncoder.encode(parameters.getString(key)));
		}
		return sb.toString();
	}

	/**
	 * Parse the query parameters of the URL and provide the values in a Map
	 *
	 * @param str the URL
	 * @return Map containing parameter key, value pair.
	 */
	public static Map<String, String> decodeUrl(String str) {
		Map<String, String> params = new HashMap<String, String>();
		if (str != null) {
			// Keys and values are URL-decoded. A pair without '=' or with an empty value is
			// dropped, since split leaves a single element for "k" and "k=".
			String[] array = str.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=", 2);
				if (v.length > 1 && v[1].length() > 0) {
					params.put(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder
							.decode(v[1]) : null);
				}
			}
		}
		return params;
	}

	/**
	 * Parse the query parameters of the URL and provide the values in a Map
	 *
	 * @param url the URL
	 * @return Map containing parameter key, value pair.
	 */
	public static Map<String, String> parseUrl(String url) {
		// hack to prevent MalformedURLException

		url = url.replace("fbconnect", "http");
		try {
			URL u = new URL(url);

			Map<String, String> map = decodeUrl(u.getQuery());
			// Fragment parameters are added after the query ones, so a key present in both takes
			// its value from the fragment.
			map.putAll(decodeUrl(u.getRef()));

			return map;
		} catch (MalformedURLException e) {
		}

		// A URL that still fails to parse gives an empty map rather than an exception.
		return new HashMap<String, String>();
	}

	/**
	 * Shows alert dialog with given title and message.
	 *
	 * @param context
	 * 			Application's context.
	 * @param title
	 * 			Title message
	 * @param message
	 * 			Alert message
	 */
	public static void showAlert(Context context, String title, String message) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * Tests if network is available.
	 *
	 * @param context
	 * 			Application's context.
	 * @return
	 * 			True in case network is available, False otherwise
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean status = false;
		// Without the INTERNET permission the result is false, whatever the connection state.
		if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED) {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
			// getActiveNetworkInfo may return null when no network is active, which also counts as
			// unavailable.
			if (null != activeNetwork && activeNetwork.isConnected()) {
				status = true;
			}
		}
		return status;
	}

	// helper fn for the sort
	private static ArrayList<AppList> sortProvidersBasedOnPriority(ArrayList<AppList> addedProviders)
	{
		//sort the providers based on importance
		ArrayList<AppList> sortedProviders = new ArrayList<AppList>();
		//for the priorityProviders
		for (int i=0; i<priorityProviders.length; i++)
		{
			for (Iterator<AppList> iterator = addedProviders.iterator(); iterator.hasNext();) {
				AppList app = iterator.next();
				if (app.getAppName().toLowerCase().contains(priorityProviders[i]))
				{
					sortedProviders.add(app);
					iterator.remove();
					break;
				}
			}
		}

		//for the rest
		for (AppList item : addedProviders )
		{
			sortedProviders.add(item);
		}

		return sortedProviders;
	}

	//to query all the intents and provide list to the share menu
	public static ArrayList<AppList> queryIntentActivities(Context c)
	{
		ArrayList<AppList> list_of_image_sharable_app = new ArrayList<AppList>();


		// Lists every activity that accepts ACTION_SEND with an image MIME type. Each entry gets
		// its own intent, pinned with setPackage to that app.
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");

		final PackageManager pm = c.getPackageManager();
		final List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
		if (!resInfo.isEmpty()) {
			for (final ResolveInfo resolveInfo : resInfo) {

				final String packageName = resolveInfo.activityInfo.packageName;
				final Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("image/*");

				AppList pInfo = null;
		        //system apps are always added
		        if((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
		        {
		        	targetedShareIntent.setPackage(packageName);
		        	pInfo = new AppList();
		        }
		        //if non-system, compare with the apps already in the list
		        else
		        {
		        	boolean app_to_add = true;

		        	// A non-system app is skipped when its package name contains the lowercased
		        	// label of an app already listed. The result depends on the order
		        	// PackageManager returns.
		        	for (AppList item : list_of_image_sharable_app)
		        	{
		        		//if the entry is there in the app list, dont add
		                String crt_app_name = item.getAppName().toLowerCase();
		        		if (packageName.toLowerCase().contains(crt_app_name)){
		        			app_to_add = false;
		        			break;
		        		}
		        	}
		        	if (app_to_add)
		        	{
	        			targetedShareIntent.setPackage(packageName);
	        			pInfo = new AppList();
		        	}
		        }

		        if (pInfo != null) {

		        	Drawable appIcon = resolveInfo.activityInfo.applicationInfo.loadIcon(c.getPackageManager());
		        	String appNAme = resolveInfo.activityInfo.applicationInfo.loadLabel(c.getPackageManager()).toString();
		        	pInfo.drawable = appIcon;
		        	pInfo.appName = appNAme;
		        	pInfo.intent = targetedShareIntent;

		        	list_of_image_sharable_app.add( pInfo );
		        }
            }
		}

		//sort the providers based on importance
		list_of_image_sharable_app = sortProvidersBasedOnPriority(list_of_image_sharable_app);

		return list_of_image_sharable_app;
	}

	//to get the density and size class of the screen



    public static void getDisplayDpi(Context ctx){

        //Set Resolution
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // The screen diagonal in inches is sqrt((w/xdpi)^2 + (h/ydpi)^2), rounded. Example:
        // 720x1280 at 320 dpi gives sqrt(2.25^2 + 4^2) ≈ 4.59, which rounds to 5.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches;
        int screenInch,widthPixel;

        widthPixel=wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();

        screenInches = Math.sqrt(x+y);
        screenInch = (int) Math.round(screenInches);

        int dpiDevice = dm.densityDpi;

        try {

            // Only the static fields assigned in the matching branch change. Other fields, and
            // every field for densities not listed, keep their values from an earlier call or stay
            // at 0.
            switch(dm.densityDpi){
                case DisplayMetrics.DENSITY_LOW:
                    UI_DENSITY = DisplayMetrics.DENSITY_LOW;
                    if(screenInch<=7){
                        UI_SIZE = 4;
                        UI_YAHOO_ALLOW=125;
                    }else{
                        UI_SIZE = 10;

                    }
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    UI_DENSITY = DisplayMetrics.DENSITY_MEDIUM;
                    if(screenInch<=7){
                        if(widthPixel==320){
                            UI_YAHOO_ALLOW=105;
                            UI_SIZE = 3;
                        }else if(widthPixel==480){
                            UI_YAHOO_ALLOW=200;
                            UI_SIZE = 4;
                        }else{
                            UI_YAHOO_ALLOW=1;
                            UI_SIZE = 7;
                        }
                    }else{
                        UI_SIZE = 10;
                        UI_YAHOO_ALLOW=1;
                    }
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    UI_DENSITY = DisplayMetrics.DENSITY_XHIGH;
                    // Here the threshold is strictly under 7 inches, while the low and medium
                    // branches use 7 inches or less. A phone gets the size class 4.
                    if(screenInch<7){
                        UI_SIZE = 4;
                        UI_YAHOO_ALLOW=55;
                    }else if(widthPixel>=720&&widthPixel<1280){
                        UI_SIZE = 7;
                        UI_YAHOO_ALLOW=475;
                    }else if(widthPixel>=1280){
                        UI_SIZE = 10;
                        UI_YAHOO_ALLOW=1;
                    }else{
                        UI_YAHOO_ALLOW=1;
                    }
                    break;
                case DisplayMetrics.DENSITY_TV:
                    UI_DENSITY = DisplayMetrics.DENSITY_TV;
                    UI_YAHOO_ALLOW=95;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    UI_DENSITY = DisplayMetrics.DENSITY_HIGH;
                    UI_YAHOO_ALLOW=375;
                    break;


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
