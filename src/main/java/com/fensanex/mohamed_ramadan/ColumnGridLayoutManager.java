package com.fensanex.mohamed_ramadan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that recalculates the number of columns of a RecyclerView from its width.
 * 
 * @see RecyclerView
 * @see ScreenUtils
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/** Weak reference to the attached recycler view. */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/** The span count last given to this manager; the column count is worked out from it. */
	protected int lastSpanCount;
	
	/**
	 * Creates an ColumnGridLayoutManager class
	 * 
	 * @param context - the application context
	 * @param spanCount - the initial span count to set for the layout manager.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	/**
	 * Calculates the column span count. If the RecyclerView has not been measured yet, the 
	 * given span count is returned and the calculation is repeated after its layout.
	 * 
	 * @param spanCount - the span count to calculate the column span count for.
	 * @return an optimal column span count based on the width of the RecyclerView and deltas in span
	 */
	protected final int calculateSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		int updatedSpanCount = spanCount;
		
		if (recyclerView == null) {
			return updatedSpanCount;
		}
		
		// A width of 0 means the view has not been laid out yet, so the count is worked out again
		// from the layout listener once the view is measured.
		if (recyclerView.getWidth() == 0) {
			// the view has not yet been measured. add a ViewTreeObserver to be notified of when the view has been measured
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new GlobalLayoutSpanUpdater(recyclerView));
			
			return updatedSpanCount;
		}
		
		Context context = recyclerView.getContext();
		
		// On screens that are not wide the span count is returned unchanged.
		if (!ScreenUtils.isWideScreen(context)) {
			recyclerView.getWidth();
		} else {
			// pick the column count whose column width is closest to the screen width per column
			int width = recyclerView.getWidth();
			int screenWidth = ScreenUtils.getScreenWidth(context);
			// Example: a screen width of 1200 with spanCount 3 gives 400 per column; a view width
			// of 1600 then compares 533, 400 and 320 per column for 3, 4 and 5 columns and settles
			// on 4.
			int widthPerColumn = screenWidth / spanCount;
			int columns = spanCount;
			int deltaMin = Integer.MAX_VALUE;
			int deltaMax = Integer.MAX_VALUE;
			int delta;
			
			// At most nine counts are tried, from spanCount to spanCount + 8; the loop stops early
			// once the delta starts rising after its minimum.
			for (int i = 0; i < 9; i++) {
				delta = Math.abs((width / (spanCount + i)) - widthPerColumn);
				
				if (delta < deltaMin) {
					deltaMin = delta;
					columns = spanCount + i;
				} else if (delta > deltaMax) {
					// the algorithm has found what may be considered the minimum delta
					updatedSpanCount = columns;
					break;
				}
				
				deltaMax = delta;
			}
			
			updatedSpanCount = columns;
		}
		
		return updatedSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		
		// The count is worked out again from the one given, so a reattached view gets a span
		// count that fits its current width. It is set through super, so the given count stays.
		super.setSpanCount(calculateSpanCount(this.lastSpanCount));
	}
	
	@Override
	public void onDetachedFromWindow(
			RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Recorded here so a count given by a caller is the base of later calculations; the
		// calculated counts are set through super and leave lastSpanCount alone.
		this.lastSpanCount = spanCount;
	}
	
	/**
	 * A ViewTreeObserver {@code OnGlobalLayoutListener} that updates 
	 * the span count of the {@link ColumnGridLayoutManager} and auto-removes 
	 * its global-layout listener when it has performed its job.
	 */
	protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		/** The recycler view that is listening for its view layout 
		 * to determine the span count of the GridLayoutManager. */
		private RecyclerView recyclerView;
		
		/**
		 * Constructor to set the RecyclerView layout tree observer.
		 * @param recyclerView - the recycler view that will be notified 
		 * when it is in a state to update of the column span count
		 */
		public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		/**
		 * This is an element of the {@code ViewTreeObserver.OnGlobalLayoutListener} interface.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			View view = this.recyclerView;
			
			// Ensure that this method is not called again
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions need
				// the deprecated spelling.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			// make modifications/perform action on the now measured view
			ColumnGridLayoutManager.super.setSpanCount(
					ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.lastSpanCount));
		}
		
	}
}
