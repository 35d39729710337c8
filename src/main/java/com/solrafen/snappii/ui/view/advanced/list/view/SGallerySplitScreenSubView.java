/*
 * Horizontal gallery that finds the item under its horizontal centre and reports that item's
 * adapter position to a SelectItemListener after a 50 ms delay. With fireShowOnScroll set, the
 * custom LayoutManager pads both sides so edge items can reach the centre, and the centre check
 * runs on every scroll and after item removals or updates. setItemWidth must be called before
 * init, which throws otherwise.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class SGallerySplitScreenSubView extends SGalleryHorizontalSubView implements InvalidateItemsListener {
	
	public static interface SelectItemListener{
		public void itemSelected(int index);
	}
	
	private SelectItemListener selectItemListener;
	/**
	 * -1 means not set yet; init rejects it.
	 */
	private int itemWidth = -1;
	private boolean fireShowOnScroll  = false;
	private Handler handler;

	public SGallerySplitScreenSubView(Context context,boolean fireShowOnScroll, SelectItemListener selectItemListener) {
		super(context);
		this.selectItemListener = selectItemListener;
		this.fireShowOnScroll = fireShowOnScroll;
	}

	@Override
	public LinearLayoutManager createLayoutManager() {
		// The item width is read when the manager is created, so it must be set before that.
		return fireShowOnScroll ? new LayoutManager(getContext(), itemWidth, this) : super.createLayoutManager();
	}

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Re-checks which item is centred on every scroll step.
            if(fireShowOnScroll) {
                toCenterElements();
            }
            super.onScrolled(recyclerView, dx, dy);
        }

	@Override
	public void init() {
	    if (itemWidth < 0) {
	        throw new IllegalStateException("Item width is not specified.");
	    }
	    super.init();
	}

	@Override
	public void notifyInvalidated() {
		// Posted rather than run at once, so the check runs after the current message on the UI
		// thread finishes.
		post(new Runnable() {
			
			@Override
			public void run() {
				toCenterElements();				
			}
		});
	}
	
	public void setItemWidth(int itemWidth) {
	    this.itemWidth = itemWidth;
	}
	
	private void toCenterElements() {

		// Centre in the view's own coordinates, as the children's bounds are: half the width, e.g.
		// width 1080 gives 540.
		float center = getWidth() / 2F;
		int visibleItemCount = getVisibleItemCount();
		for(int index = 0; index <= visibleItemCount; index++) {
			View child = getChildAt(index);
			// Children without a layout position are skipped.
			if (child != null && isVisibleItem(child)) {
				float l = child.getLeft();
				float r = child.getRight();
				// The child must strictly contain the centre, and the first such child wins; an
				// edge lying exactly on the centre does not count.
				if(l < center && r > center) {
					int positionForView = getChildAdapterPosition(child);
					itemSelected(positionForView);
					return;
				}
			}
		}
	}
		
	public boolean isVisibleItem(View view) {
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
		return params.getViewLayoutPosition() != RecyclerView.NO_POSITION;
	}
	
	/**
	 * Each call cancels pending callbacks and replaces the handler, so only the last selection
	 * within 50 ms reaches the listener, e.g. positions 3 then 4 picked during one quick scroll
	 * report only 4.
	 */
	private void itemSelected(final int position){
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
		}
		// The new Handler posts to the calling thread's looper.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(selectItemListener != null) {
					selectItemListener.itemSelected(position);
				}
			}
		}, 50L);
	}

	private static final class LayoutManager extends LinearLayoutManager {

	    private int itemWidth;
		private InvalidateItemsListener listener;

		public LayoutManager(Context context, int itemWidth, InvalidateItemsListener listener) {
			super(context, HORIZONTAL, false);
			this.itemWidth = itemWidth;
			this.listener = listener;
		}

		@Override
		public int getPaddingLeft() {
			// Half the width minus half an item, e.g. width 1080 and item width 400 give 540 - 200
			// = 340, so the first item can sit centred.
			return (int) Math.round(getWidth() / 2d - itemWidth / 2d);
		}

		@Override
		public int getPaddingRight() {
			// The same padding on the right lets the last item reach the centre too.
			return getPaddingLeft();
		}

		@Override
		public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
			super.onItemsRemoved(recyclerView, positionStart, itemCount);
			listener.notifyInvalidated();
		}

		@Override
		public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
			super.onItemsUpdated(recyclerView, positionStart, itemCount);
			listener.notifyInvalidated();
		}

	}

}
