/*
 * Pairs a GPUImage filter with its adjuster and keeps a progress value for it, starting at 50.
 * Filter and adjuster are fixed at construction, and only the progress can change afterwards.
 */
package com.dravolio.PhotoMask.Edit;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class CumulativeFiltersInfo
{
	private GPUImageFilter filter;
	private GPUImageFilterTools.FilterAdjuster filterAdjustment;
	private int progress = 50; //Is actually the default progress value.
	
	
	public CumulativeFiltersInfo(GPUImageFilter filter, GPUImageFilterTools.FilterAdjuster filterAdjustment)
	{
		super();
		this.filter = filter;
		this.filterAdjustment = filterAdjustment;
	}
	
	public void setProgress(int value){
		this.progress = value;
	}
	
	public int getProgress(){
		return progress;
	}
	
	public GPUImageFilter getFilter()
	{
		return filter;
	}
	
	public GPUImageFilterTools.FilterAdjuster getFilterAdjustment()
	{
		return filterAdjustment;
	}
	
}
