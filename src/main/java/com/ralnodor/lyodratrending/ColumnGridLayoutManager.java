/*
 * A grid layout manager that, on wide screens, raises its column count so columns stay close to
 * the width they would have across the whole screen at the requested count. Attaching stores the
 * RecyclerView weakly and recomputes the span; if the view has no width yet, a one-shot layout
 * listener recomputes it after layout.
 */
package com.ralnodor.lyodratrending;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * Requested count kept by setSpanCount; it is the baseline for each recomputation.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	protected final int computeSpanCount(int defaultSpanCount)
	{
		RecyclerView recyclerView = this.recyclerViewRef.get();
		
		if (recyclerView == null)
			return defaultSpanCount;
		else if (recyclerView.getWidth() == 0)
		{
			// Width 0 means the view is not laid out yet, so the span is recomputed after the next
			// layout pass.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRefreshListener(recyclerView));
			return defaultSpanCount;
		}
		
		Context context = recyclerView.getContext();
		
		if (!ScreenUtils.isWideScreen(context))
			return defaultSpanCount;
		
		final int viewWidth = recyclerView.getWidth();
		// Target column width. Example: screen 1200, default 2 gives 600; a view of 1000 yields
		// 500 (diff 100) at 2 and 333 (diff 267) at 3, so the loop breaks and 2 is kept.
		final int columnWidthPixels = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
		
		int closestColWidth;
		int minDifference = Integer.MAX_VALUE;
		int bestSpanCount = defaultSpanCount;
		int prevDifference = Integer.MAX_VALUE;
		
		// Pick the span count whose column width comes closest to the target width
		for (int i = 0; i < 9; i++)
		{
			int spanCount = defaultSpanCount + i;
			
			closestColWidth = viewWidth / spanCount;
			
			int difference = Math.abs(closestColWidth - columnWidthPixels);
			
			if (difference < minDifference)
			{
				bestSpanCount = spanCount;
				minDifference = difference;
			}
			else if (difference > prevDifference)
			{
				break;
			}
			
			prevDifference = difference;
		}
		
		return bestSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		
		// The stored request is passed, not the current span, so repeated attaches do not compound
		// an already widened count.
		int spanCount = this.computeSpanCount(this.spanCount);
		super.setSpanCount(spanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		
		// With no view, computeSpanCount falls back to the requested count.
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	
	/**
	 * Set the span count
	 * 
	 * @param spanCount		The span (column) count
	 */
	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		
		this.spanCount = spanCount;
	}

	
	protected final class SpanRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
	    private RecyclerView recyclerView;
	    
	    public SpanRefreshListener(RecyclerView recyclerView)
	    {
	        this.recyclerView = recyclerView;
	    }

	    @Override
	    @SuppressWarnings("deprecation")
		public final void onGlobalLayout()
	    {
	    	// Removing itself first keeps the listener one-shot.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    		this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	    	else
	    		this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        
	    	// Calls the superclass directly so the stored request is not overwritten.
	    	ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
	    }
	}
}
