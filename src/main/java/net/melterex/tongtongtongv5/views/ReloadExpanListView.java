/*
 * Puts ReloadListView.Header on an expandable list. init adds the header and makes it the scroll
 * listener, and onTouchEvent passes every touch to it before the list's own handling. The
 * adapter's data changes end a running refresh through the header's observer. Callers set the
 * listener and call onRefreshComplete when a load finishes.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView with the same pull-to-refresh header and paging as ReloadListView.
 */
public class ReloadExpanListView extends ExpandableListView {

	/**
	 * This has the same onRefresh and onNext pair, so the header accepts it as its listener.
	 */
	public interface OnRefreshListener extends ReloadListView.OnRefreshListener{
	}

	ReloadListView.Header header;

	public ReloadExpanListView(Context context) {
		super(context);
		init();
	}

	public ReloadExpanListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		header = new ReloadListView.Header(this);
		setOnScrollListener(header);
	}

	public void setonRefreshListener(OnRefreshListener l){
		header.listner = l;
	}

	public void onRefreshComplete(){
		header.set(ReloadListView.Header.DONE);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// The observer is added to each adapter passed in, and a null adapter skips it.
		if(adapter != null) adapter.registerDataSetObserver(header.observer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The header sees the event whether or not the list then consumes it.
		header.touch(ev);
		return super.onTouchEvent(ev);
	}
}
