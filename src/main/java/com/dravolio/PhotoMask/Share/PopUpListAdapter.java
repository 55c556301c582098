/*
 * Fills the share popup's list with one row per AppList entry: each row is inflated from
 * alert_customlist, and its icon and label are set from that entry's drawable and appName. The
 * adapter holds the list it was given rather than a copy, so the count and the rows come from that
 * list each time the list view asks.
 */
package com.dravolio.PhotoMask.Share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravolio.PhotoMask.R;

import java.util.ArrayList;

/**
 * Rows of the share popup, an icon and a label per app, in the order of the list.
 */
public class PopUpListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<AppList> appList;

	public PopUpListAdapter(Context context, ArrayList<AppList> appList) {
		this.context = context;
		this.appList = appList;
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id names the same app only while the list keeps its
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as it is and only a null convertView inflates a new one; both
		// paths then set the icon and the label, so no earlier app's values stay on a reused row.
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.alert_customlist, parent, false);
		AppList app = appList.get(position);
		((ImageView) row.findViewById(R.id.icon)).setImageDrawable(app.drawable);
		((TextView) row.findViewById(R.id.label)).setText(app.appName);
		return row;
	}
}
