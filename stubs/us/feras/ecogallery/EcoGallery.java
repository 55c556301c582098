/*
 * Replacement for the EcoGallery library's EcoGallery, which no registry serves.
 * Written for this app: only what its screens call.
 */
package us.feras.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

/**
 * A horizontal strip of the adapter's views, spaced apart, that can be scrolled sideways.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

    private final LinearLayout strip;
    private SpinnerAdapter adapter;
    private int spacing = 0;

    public EcoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        addView(strip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Space between two items, in pixels. */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
        fillStrip();
    }

    /**
     * Unlike the library's gallery, which watches the adapter for changes, this stub reads the
     * adapter only here and in setSpacing, building every item view at once, so a later
     * notifyDataSetChanged does not refresh the strip.
     */
    public void setAdapter(SpinnerAdapter adapter) {
        this.adapter = adapter;
        fillStrip();
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return adapter;
    }

    private void fillStrip() {
        strip.removeAllViews();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View item = adapter.getView(i, null, strip);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = i == 0 ? 0 : spacing;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    performItemClick(item, position, adapter.getItemId(position));
                }
            });
            strip.addView(item, params);
        }
    }
}
