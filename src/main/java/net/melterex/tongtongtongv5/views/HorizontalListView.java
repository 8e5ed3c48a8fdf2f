/*
 * Lays adapter views out in one horizontal row and scrolls them by moving the left offset of the
 * first child. Touches go to a GestureDetector, whose callbacks only add to mDelta or start the
 * Scroller and then request a layout. onLayout applies the pending delta and any fling progress,
 * recycles children that leave on either side, and fetches new ones from the adapter, reusing
 * recycled views. It also clamps the row at both ends. While a fling runs, each layout posts the
 * next one, so the fling advances one layout at a time.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Horizontally scrolling list. Children get their own width and the view's height; views that
 * scroll out are kept for reuse as convertView. Drag and fling scroll it, a tap is an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	ListAdapter mAdapter;
	int mFirst = 0;		// adapter position of the first child
	int mOffset = 0;	// left edge of the first child, <= 0
	/**
	 * Positive values move the content left, because onLayout subtracts this from mOffset and then
	 * resets it to 0.
	 */
	int mDelta = 0;		// pending scroll to the left, in pixels
	/**
	 * Scroller x already applied, so each layout adds only the distance covered since the previous
	 * one.
	 */
	int mLastFlingX = 0;
	Scroller mScroller;
	GestureDetector mGesture;
	/**
	 * Detached children waiting to be handed back to the adapter as convertView: recycle appends
	 * at the tail and obtain polls from the head.
	 */
	LinkedList<View> mRecycle = new LinkedList<View>();

	/**
	 * On any data change every child is dropped and the row is rebuilt on the next layout. The
	 * position is kept unless the first index is now past the end, e.g. mFirst 5 with a new count
	 * of 3 restarts at item 0.
	 */
	DataSetObserver mObserver = new DataSetObserver() {
		public void onChanged() {
			clear();
			if(mFirst >= mAdapter.getCount()){
				mFirst = 0;
				mOffset = 0;
			}
			requestLayout();
		}
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init();
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		mScroller = new Scroller(getContext());
		mGesture = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
			// A touch stops a running fling, and returning true lets the detector go on to report
			// scrolls and flings for this gesture.
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current x, so dragging the finger left
				// gives a positive value and the content moves left.
				mDelta += (int)distanceX;
				requestLayout();
				return true;
			}
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastFlingX = 0;
				// The fling runs on x only, starting at 0 with the negated velocity, so a
				// rightward finger fling gives falling x values, a negative mDelta and content
				// moving right.
				mScroller.fling(0, 0, (int)-velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				requestLayout();
				return true;
			}
			public boolean onSingleTapUp(MotionEvent e) {
				// The hit test is by x only, and child i is adapter position mFirst + i because
				// children are kept in adapter order.
				for(int i = 0 ; i < getChildCount() ; i++){
					View c = getChildAt(i);
					if(e.getX() >= c.getLeft() && e.getX() < c.getRight()){
						performItemClick(c, mFirst + i, mAdapter.getItemId(mFirst + i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered first so its changes no longer reset this view.
		if(mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if(mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
		clear();
		// The children just recycled came from the old adapter and are discarded here, so they are
		// never offered as convertView to the new one.
		mRecycle.clear();
		mFirst = 0;
		mOffset = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children see each event first; the detector then sees every event, even one a child
		// consumed, and returning true keeps the whole gesture coming here.
		super.dispatchTouchEvent(ev);
		mGesture.onTouchEvent(ev);
		return true;
	}

	private void clear(){
		while(getChildCount() > 0) recycle(0);
	}

	private void recycle(int index){
		// The child goes into the recycle list before removeViewInLayout detaches it without
		// requesting another layout.
		mRecycle.add(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	/**
	 * Gets the view for position from the adapter, inserts it at child index and measures it. The
	 * width is exact when the layout params give a positive width, otherwise unrestricted; the
	 * height is always exactly the row height passed in.
	 */
	private View obtain(int position, int index, int height){
		View v = mAdapter.getView(position, mRecycle.poll(), this);
		LayoutParams lp = v.getLayoutParams();
		// Views without params get WRAP_CONTENT width and MATCH_PARENT height.
		if(lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addViewInLayout(v, index, lp, true);
		v.measure(lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return v;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(mAdapter == null) return;
		int w = r - l, h = b - t, count = mAdapter.getCount();
		// computeScrollOffset advances the fling and returns false once it has finished.
		if(mScroller.computeScrollOffset()){
			int x = mScroller.getCurrX();
			mDelta += x - mLastFlingX;
			mLastFlingX = x;
		}
		// At most two passes: the second runs only when the end clamp below has set a new mDelta
		// to pull the row back.
		for(int pass = 0 ; pass < 2 ; pass++){
			mOffset -= mDelta;
			mDelta = 0;
			// drop children gone off the left edge, add the ones coming in
			while(getChildCount() > 0 && mOffset + getChildAt(0).getMeasuredWidth() <= 0){
				mOffset += getChildAt(0).getMeasuredWidth();
				recycle(0);
				mFirst++;
			}
			// If scrolling removed every child and ran past the end, the row restarts at the last
			// item, or at 0 when the adapter is empty.
			if(getChildCount() == 0 && mFirst >= count){
				mFirst = Math.max(0, count - 1);
				mOffset = 0;
			}
			// This fills the gap on the left. For example, with mOffset 30 and mFirst 4, item 3 of
			// width 100 goes in at index 0 and mOffset becomes -70.
			while(mOffset > 0 && mFirst > 0){
				mFirst--;
				mOffset -= obtain(mFirst, 0, h).getMeasuredWidth();
			}
			// No gap is allowed before item 0, and hitting the start also stops the fling.
			if(mFirst == 0 && mOffset > 0){
				mOffset = 0;
				mScroller.forceFinished(true);
			}
			// place the children, adding on the right until the width is filled
			int x = mOffset, n = 0;
			for( ; x < w && mFirst + n < count ; n++){
				// Existing children are reused in order, and only the missing ones are obtained,
				// at index n.
				View c = n < getChildCount() ? getChildAt(n) : obtain(mFirst + n, n, h);
				c.layout(x, 0, x + c.getMeasuredWidth(), h);
				x += c.getMeasuredWidth();
			}
			while(getChildCount() > n) recycle(getChildCount() - 1);
			// at the end: pull back so the last child ends at the right edge
			if(x < w && mFirst + getChildCount() >= count && (mFirst > 0 || mOffset < 0)){
				// For example, with w 480 and the last child ending at x 400, mDelta becomes -80
				// and the next pass shifts the row 80 to the right. The fill and the clamp at item
				// 0 then keep it from overshooting the start.
				mDelta = x - w;
				mScroller.forceFinished(true);
				continue;
			}
			break;
		}
		// The posted layout fetches the next fling position, because nothing else calls onLayout
		// while the finger is up.
		if(!mScroller.isFinished()){
			post(new Runnable() {
				public void run() {
					requestLayout();
				}
			});
		}
	}
}
