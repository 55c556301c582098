/*
 * Shows a picture as a full-screen 3D Processing sketch and gives it a four-item arc menu.
 * onCreate reads the picture path from the launching intent and passes it to a new MaskImage3D. It
 * then adds the sketch as a fragment and builds the menu. Menu taps change the sketch's state:
 * save, switch to its minimum or maximum cell size, or kill. Back, the back menu item and
 * onDestroy all call setKill, so the sketch's draw loop closes it and finishes this activity.
 */
package com.dravolio.PhotoMask.Processing_P3D;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.capricorn.ArcLayout;
import com.capricorn.ArcMenu;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Commons.PicassoUtil;
import com.dravolio.PhotoMask.R;
import com.dravolio.PhotoMask.RecyclingImageGrid.PhotoMaskUtils;

import processing.core.PApplet;

public class Mask3DActivity  extends Activity {
	public static final String FILE_NAME_INFO = "Mask3DActivityFileName";

	private MaskImage3D maskApplet3D = null;
	
	/* arced menu */
	private final int pos_save=0;
    /**
     * Each position is an index into ITEM_DRAWABLES, so these values must match the drawable
     * order: 0 save, 1 high3d, 2 back, 3 low3d.
     */
    private final int pos_high3d=1;
    private final int pos_back=2;
    private final int pos_low3d=3;
    private final int ITEM_DRAWABLES[] = {R.drawable.save, R.drawable.high3d,R.drawable.back_to_image,R.drawable.low3d};
    /**
     * Menu child size in dp, converted to pixels in initArcMenu.
     */
    private final int arcMenuSizeDp=42;
	private ArcMenu arcMenu   =  null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (PhotoMaskUtils.StrictModeEnabled)  PhotoMaskUtils.enableStrictMode();
		
		// *PARAM
    	CONSTANTS.lockOrientation(this);
    	
    	// *GUI
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// The window feature and flags are set before setContentView, because requestWindowFeature
    	// cannot be called once content has been added.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tridieffect);
		
		// *PARAM
		Intent intent= getIntent();
		// The launching intent must carry FILE_NAME_INFO with the picture's full path, because
		// getExtras() is read without a null check.
		String myPicture = intent.getExtras().getString(FILE_NAME_INFO);
		PicassoUtil.clearCache();
		
		// *Processing Init stuff
		maskApplet3D = new  MaskImage3D();
		// This runs before the fragment is added, because the sketch's setup loads this file and
		// builds the save path from its folder.
		maskApplet3D.selectedPicture(myPicture); // selected Picture in the former activity is sent to Processing app
		addProcessingSketch(maskApplet3D, R.id.processing_3d);

		// *Arced Menu
		initArcMenu(); 

		// *UX message
		displayMsg("The 3D rendering may take 30 seconds.",5);
	}
	
	@Override
    protected void onPause(){
            super.onPause();
    }
    
    
    private void initArcMenu() {
    	RelativeLayout   ll= (RelativeLayout) findViewById(R.id.arc_menu1);
        arcMenu = new ArcMenu(getApplicationContext());
        
        for (int i = 0; i < ITEM_DRAWABLES.length; i++) {
            ImageView item = new ImageView(this);
            item.setImageResource(ITEM_DRAWABLES[i]);
            // The final copy lets each anonymous listener keep its own item index for comparison
            // with the pos_ constants.
            final int position =  i;
            arcMenu.addItem(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == pos_save   &&   maskApplet3D != null) {
                       displayMsg("Saving the picture...",1);
                       // The menu is removed while saving; the sketch then writes its cached
                       // render, closes itself and finishes the activity.
                       if (arcMenu != null)  arcMenu.removeAllViews();
                       maskApplet3D.saveModifiedPicture();
                    }
                    if (position == pos_back   &&   maskApplet3D != null) {
                        maskApplet3D.setKill();
                    }
                    if (position == pos_low3d   &&   maskApplet3D != null) {
                        displayMsg("Lower granularity. Please wait.",1);
                        // Low granularity is the larger maximum cell size. setNewCellSize ignores
                        // a size equal to the current one, so repeated taps change nothing.
                        maskApplet3D.setNewCellSize(maskApplet3D.getMaxCellSize());
                    }
                    if (position == pos_high3d   &&   maskApplet3D != null) {
                        displayMsg("Higher granularity. Please wait.",1);
                        maskApplet3D.setNewCellSize(maskApplet3D.getMinCellSize());
                    }
                }
            });
        }
        ll.addView(arcMenu);
        ArcLayout mArcLayout = (ArcLayout) findViewById(R.id.item_layout);
        // The items are laid out along an arc from 90 to 360 degrees.
        mArcLayout.setArc(90.0F, 360.0F);
        mArcLayout.setChildSize(ComputeSize.pxFromDp(arcMenuSizeDp));
        arcMenu.setExpanded(true);
    }
    
   
	public void addProcessingSketch(PApplet processing,  int fragmentPosition) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The "processing3D" tag identifies the sketch fragment. The commit is asynchronous, so
		// the sketch starts after onCreate returns.
		ft.add(fragmentPosition, processing, "processing3D");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	// ************************ Releasing memory stuff ****************
	@Override
	protected void onDestroy() {
		if (maskApplet3D != null) maskApplet3D.setKill();
		super.onDestroy();
		System.gc();
		System.runFinalization();
	}
	// On intercept user press "BACK button", finish activity
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // The sketch is also killed here, so its draw loop stops even though back has already
        // begun finishing the activity.
        if (maskApplet3D != null) maskApplet3D.setKill();
    }
	
	/**
	 * Shows count short toasts in a row. For example, count 5 keeps the message on screen for
	 * about five short toast durations as they queue.
	 */
	private void displayMsg(String msg, int count){
		for (int i=1;i<=count;i++)
			Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_SHORT).show();
	}
	
    @Override
    public void onLowMemory() {
    		// If app runs low on memory try to clear up some memory
    		super.onLowMemory();
            System.gc();
            System.runFinalization();
            System.gc();
    }

}
