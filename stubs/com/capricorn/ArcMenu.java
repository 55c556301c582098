/*
 * Replacement for the ArcMenu library's ArcMenu, which no registry serves.
 * Written for this app: only what its screens call.
 */
package com.capricorn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dravolio.PhotoMask.R;

/**
 * A round control with items laid on an arc around it (layout arc_menu). The control shows or
 * hides the items.
 */
public class ArcMenu extends RelativeLayout {

    private final ArcLayout mArcLayout;

    public ArcMenu(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.arc_menu, this);
        mArcLayout = (ArcLayout) findViewById(R.id.item_layout);
        findViewById(R.id.control_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mArcLayout.setExpanded(!mArcLayout.isExpanded());
            }
        });
    }

    public void addItem(View item, final OnClickListener listener) {
        mArcLayout.addView(item);
        item.setOnClickListener(listener);
    }

    public void setExpanded(boolean expanded) {
        mArcLayout.setExpanded(expanded);
    }
}
