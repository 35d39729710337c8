/*
 * Drag state lives in startPosition, draggedView and dragging. startDrag sets them from the
 * long-click listener, and stopDrag clears all but startPosition when the finger lifts or the
 * gesture is cancelled. While a drag is on, onTouchEvent keeps every event from the list. Moves go
 * to the drag listener, and on lift the row under the finger is found before the state is cleared
 * and the drop is reported.
 */
package com.solrafen.snappii.ui.view.draganddrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging: a long press on a row starts dragging it;
 * lifting the finger over another row drops it there and tells the {@link DropListener} the two
 * positions (header rows not counted). Other touches scroll and click as in a plain ListView.
 */
public class DragNDropListView extends ListView {

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    private boolean dragging;
    /**
     * Adapter position of the dragged row with headers counted; INVALID_POSITION when no drag is
     * on.
     */
    private int startPosition = INVALID_POSITION;
    private View draggedView;

    public DragNDropListView(Context context) {
        super(context);
        init();
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows cannot be dragged; returning false leaves the long press to the
                // list.
                if (position < getHeaderViewsCount()) {
                    return false;
                }
                startDrag(position);
                // True only when a drag actually started, which consumes the long press.
                return dragging;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragListener != null) {
                    dragListener.onDrag(x, y, this);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Found before stopDrag, while the touch point still refers to the drop target.
                int endPosition = pointToPosition(x, y);
                stopDrag();
                // A drop is reported only on ACTION_UP over a non-header row. With one header,
                // dragging from position 3 to 5 reports onDrop(2, 4), and dropping on the start
                // row reports equal positions.
                if (ev.getAction() == MotionEvent.ACTION_UP && endPosition != INVALID_POSITION
                        && endPosition >= getHeaderViewsCount() && dropListener != null) {
                    int headers = getHeaderViewsCount();
                    dropListener.onDrop(startPosition - headers, endPosition - headers);
                }
                startPosition = INVALID_POSITION;
                // Ends the list's own handling of the gesture, so no click follows the drop.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            default:
                // Every other action, such as a second pointer, is consumed while dragging.
                return true;
        }
    }

    private void startDrag(int position) {
        if (position == INVALID_POSITION) {
            return;
        }
        // The child index is the adapter position minus the first visible one. A row without a
        // child at that index starts no drag.
        View itemView = getChildAt(position - getFirstVisiblePosition());
        if (itemView == null) {
            return;
        }
        startPosition = position;
        draggedView = itemView;
        dragging = true;
        if (dragListener != null) {
            dragListener.onStartDrag(itemView);
        }
    }

    private void stopDrag() {
        dragging = false;
        // The drag listener gets the same view it received in onStartDrag.
        if (draggedView != null && dragListener != null) {
            dragListener.onStopDrag(draggedView);
        }
        draggedView = null;
    }
}
