package com.brivetra.saadlimbi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A LayoutManager that adapts the number of columns so that the tiles keep a size close to a
 * target size derived from the screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * The weak reference keeps a detached RecyclerView from being held in memory. While it is
	 * empty, computeSpanCount returns the default.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	// Initial span count
	protected int spanCount;

	/**
	 * Constructor for initial configuration
	 * @param context  Current Context, must not be null
	 * @param spanCount  The size of the initial span count
	 */
	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	/**
	 * Each time the Layout Manager's span count is set (or updated manually) the current
	 * span count is saved.
	 *
	 * @param spanCount New span count
	 */
	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// Stores the span count set from outside; onAttachedToWindow and SpanUpdater use it as
		// the default for the next computation and apply their result through super, so a
		// computed span never becomes the default.
		this.spanCount = spanCount;
	}

	/**
	 * Each time the Layout Manager is attached to a RecyclerView we (re-)store a weak reference
	 * to the RecyclerView and re-configure the view tile sizes.
	 *
	 * @param view View to which the Layout Manager is being attached.
	 */
	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<>(view); // Save a reference to the recycler view
		super.setSpanCount(computeSpanCount(spanCount)); // Update the span count
	}

	/**
	 * Each time the Layout Manager is detached from a RecyclerView we (re-)store a null reference
	 * to the RecyclerView.
	 *
	 * @param view View from which the Layout Manager is being detached.
	 * @param recycler Recycler used by the RecyclerView
	 */
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		recyclerRef = new WeakReference<>(null);
	}

	/**
	 * Method to compute a new span count for the tile view grid.
	 *
	 * @param defaultSpanCount  Default span count to fallback if any error occurs.
	 * @return  The new span count
	 */
	protected final int computeSpanCount(int defaultSpanCount)
	{
		int span = defaultSpanCount;

		// Check: we must know the RV and know its dimensions
		final RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null)
		{
			return defaultSpanCount;
		}
		else if (recyclerView.getWidth() == 0)
		{
			// Wait until view has all measurements before getting its dimensions:
			// the listener unregisters itself and then re-sizes the grid
			recyclerView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(new SpanUpdater(recyclerView));
			return defaultSpanCount;
		}

		// Context required for some of the calculations
		final Context context = recyclerView.getContext();

		// Adapt the span count if required for this device
		if (ScreenUtils.useSquareTiles(context))
		{
			// Only span counts from the default up to the default plus 8 are tried, so the result
			// is never below the default.
			int maxSpan = defaultSpanCount + 8;
			int spanWithMinDelta = defaultSpanCount;
			int previousDelta = Integer.MAX_VALUE;

			final int width = recyclerView.getWidth();
			final int screenShortestSize = ScreenUtils.getShortestScreenSize(context);

			// Calculate the number of columns that gives the tile size closest in size to the
			// target tile size
			final int targetTileSize = screenShortestSize / defaultSpanCount;
			int minDelta = Integer.MAX_VALUE;
			for (int i = 0; defaultSpanCount + i <= maxSpan; i++)
			{
				final int candidateSpan = defaultSpanCount + i;
				final int currentTileSize = width / candidateSpan;

				final int delta = Math.abs(currentTileSize - targetTileSize);
				if (delta < minDelta)
				{
					minDelta = delta;
					spanWithMinDelta = candidateSpan;
				}
				else if (delta > previousDelta)
				{
					// optimization: stop searching if delta starts increasing again
					break;
				}
				previousDelta = delta;
			}

			span = spanWithMinDelta;
		}
		else
		{
			// Otherwise keep the default span count
			span = defaultSpanCount;
		}

		return span;
	}

	/**
	 * Small helper class to adjust the span count once the view has been laid out.
	 *
	 * {@see ViewTreeObserver.OnGlobalLayoutListener}
	 */
	protected final class SpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		/**
		 * Constructor for initial construction.
		 * @param recyclerView Recycler view the grid is based on
		 */
		public SpanUpdater(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

		/**
		 * Updates the tile view span count post-layout.
		 */
		@Override
		public final void onGlobalLayout()
		{
			// removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); older versions
			// need the deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				//noinspection deprecation
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				// The listener is removed before setSpanCount, so the relayout this triggers does
				// not run it again.
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
