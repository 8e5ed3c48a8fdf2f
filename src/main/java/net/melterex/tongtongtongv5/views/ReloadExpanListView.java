package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView with the same pull-to-refresh header and paging as ReloadListView.
 */
public class ReloadExpanListView extends ExpandableListView implements AbsListView.OnScrollListener{

	public interface OnRefreshListener{
		public void onRefresh();
		public void onNext();
	}

	OnRefreshListener listner;
	ReloadListView.Header header;
	int nextTotal = -1;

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
		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener l){
		listner = l;
	}

	public void onRefreshComplete(){
		header.set(ReloadListView.Header.DONE);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		if(adapter != null) adapter.registerDataSetObserver(header.observer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(header.touch(ev, getFirstVisiblePosition() == 0) && listner != null) listner.onRefresh();
		return super.onTouchEvent(ev);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == SCROLL_STATE_IDLE && getCount() > getHeaderViewsCount()
				&& getLastVisiblePosition() >= getCount() - 1 && listner != null){
			nextTotal = getCount();
			listner.onNext();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(totalItemCount > getHeaderViewsCount() && firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount != nextTotal && listner != null){
			nextTotal = totalItemCount;
			listner.onNext();
		}
	}
}
