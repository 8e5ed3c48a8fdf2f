package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import net.melterex.tongtongtongv5.R;

/**
 * ListView with a pull-to-refresh header (lv_header) and paging: pulling the header past its
 * height and releasing calls onRefresh, reaching the last row calls onNext.
 */
public class ReloadListView extends ListView {

	public interface OnRefreshListener{
		public void onRefresh();
		public void onNext();
	}

	Header header;

	public ReloadListView(Context context) {
		super(context);
		init();
	}

	public ReloadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		header = new Header(this);
		setOnScrollListener(header);
	}

	public void setonRefreshListener(OnRefreshListener l){
		header.listner = l;
	}

	public void onRefreshComplete(){
		header.set(Header.DONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// the header also comes back when the adapter changes (errors, empty reloads)
		if(adapter != null) adapter.registerDataSetObserver(header.observer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		header.touch(ev);
		return super.onTouchEvent(ev);
	}

	/**
	 * The lv_header view and its states, and the refresh and paging calls, shared with
	 * ReloadExpanListView. The header hides behind a negative top padding.
	 */
	static class Header implements AbsListView.OnScrollListener{
		static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
		ListView lv;
		OnRefreshListener listner;
		int nextTotal = -1;
		View view;
		ImageView arrow;
		ProgressBar bar;
		int height;
		int state = DONE;
		float startY = -1;

		DataSetObserver observer = new DataSetObserver(){
			public void onChanged(){
				if(state == REFRESHING) set(DONE);
			}
			public void onInvalidated(){
				onChanged();
			}
		};

		Header(ListView lv){
			this.lv = lv;
			view = inflate(lv.getContext(), R.layout.lv_header, null);
			arrow = (ImageView)view.findViewById(R.id.lvHeaderArrowIv);
			bar = (ProgressBar)view.findViewById(R.id.lvHeaderProgressBar);
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = view.getMeasuredHeight();
			if(height <= 0) height = (int)(50 * lv.getResources().getDisplayMetrics().density);
			lv.addHeaderView(view, null, false);
			set(DONE);
		}

		void set(int s){
			state = s;
			startY = -1;
			view.setPadding(0, s == REFRESHING ? 0 : -height, 0, 0);
			arrow.setVisibility(s == REFRESHING ? View.GONE : View.VISIBLE);
			arrow.setRotation(0);
			bar.setVisibility(s == REFRESHING ? View.VISIBLE : View.GONE);
		}

		// a release after pulling the header past its height refreshes
		void touch(MotionEvent ev){
			if(state == REFRESHING) return;
			boolean atTop = lv.getFirstVisiblePosition() == 0;
			switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				startY = atTop ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if(startY < 0){
					if(atTop) startY = ev.getY();
					break;
				}
				int off = (int)((ev.getY() - startY) / 2);
				if(off <= 0){
					if(state != DONE) set(DONE);
					if(!atTop) startY = -1;
					break;
				}
				state = off >= height ? RELEASE : PULL;
				arrow.setRotation(state == RELEASE ? 180 : 0);
				view.setPadding(0, off - height, 0, 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(state == RELEASE && ev.getAction() == MotionEvent.ACTION_UP){
					set(REFRESHING);
					if(listner != null) listner.onRefresh();
					return;
				}
				set(DONE);
				break;
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == SCROLL_STATE_IDLE && lv.getCount() > lv.getHeaderViewsCount()
					&& lv.getLastVisiblePosition() >= lv.getCount() - 1 && listner != null){
				nextTotal = lv.getCount();
				listner.onNext();
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// once per new row count, so a failed page is not retried by every layout pass
			if(totalItemCount > lv.getHeaderViewsCount() && firstVisibleItem + visibleItemCount >= totalItemCount
					&& totalItemCount != nextTotal && listner != null){
				nextTotal = totalItemCount;
				listner.onNext();
			}
		}
	}
}
