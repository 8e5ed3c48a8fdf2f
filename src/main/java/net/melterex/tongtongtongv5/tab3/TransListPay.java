/*
 * Shows a paged list of payment records fetched from the server as JSON arrays, with
 * pull-to-refresh, load-more and an overlay for the loading, network-error and empty states.
 * loadData runs one page request on a background thread and posts the reply string to a Handler,
 * which sorts the reply into a state, appends rows to mData and refreshes Adapter. mLoadingPage
 * and mPageEnd are shared by every entry point and gate loadData, so each refresh path clears them
 * before asking for page 1.
 */
package net.melterex.tongtongtongv5.tab3;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.NetImageView;
import net.melterex.tongtongtongv5.views.ReloadListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易记录列表（trans_pay）
 */
public class TransListPay extends RelativeLayout {

	ReloadListView vListView;
	Adapter mAdapter;

	// 数据
	ArrayList<JSONObject> mData;

	/**
	 * Page number of the request in flight, or 0 when none is running; loadData refuses to start
	 * while it is non-zero.
	 */
	int mLoadingPage;
	int mReloadPage;
	/**
	 * Last page whose rows were added; onNext asks for the one after it, so after page 2 it
	 * requests page 3.
	 */
	int mCurrentPage;
	/**
	 * Set once a reply is empty or shorter than a full page, after which load-more does nothing
	 * until a refresh clears it.
	 */
	boolean mPageEnd;

	private LoadingLayout loadingLayout = null;
	/**
	 * Used by the overlay's retry button, so a retry unlocks paging and restarts from page 1.
	 */
	LoadingLayout.LoadingLayoutListner refListner = new LoadingLayout.LoadingLayoutListner() {
		@Override
		public void onRef() {
			mLoadingPage = 0;
			mPageEnd = false;
			loadData(1);
		}
	};

	public TransListPay(Context context) {
		super(context);
		init();
	}

	private void init() {
		View.inflate(getContext(), R.layout.tab3_trans_pay, this);

		mData = new ArrayList<JSONObject>();
		mAdapter = new Adapter();
		vListView = (ReloadListView) findViewById(R.id.listview);
		vListView.setAdapter(mAdapter);
		vListView.setonRefreshListener(new ReloadListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mLoadingPage = 0;
				mPageEnd = false;
				loadData(1);
			}

			@Override
			public void onNext() {
				loadData(mCurrentPage + 1);
			}
		});
		loadData(1);
	}

	// 加载数据
	private void loadData(final int page) {
		// 正在加载中或者记录已经到底
		if (mLoadingPage != 0 || mPageEnd) {
			return;
		}
		mLoadingPage = page;

		// The full overlay is shown only over an empty list; later pages load behind the rows
		// already shown.
		if (mData.size() == 0) {
			setState(LoadingLayout.STATE_LOADING);
		}

		// 消息处理器
		final Handler hand = new Handler() {
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				setState(LoadingLayout.STATE_NORMAL);
				// A network error shows the retry overlay only when nothing is listed; with rows
				// present the error is dropped and the rows stay.
				if (result.equals("ERROR_NETWORK")) {
					if (mData.size() == 0) {
						setState(LoadingLayout.STATE_NETWORK);
					}
				} else if (result.equals("") && mData.size() == 0) {
					setState(LoadingLayout.STATE_NODATA);
				} else if (result.equals("[]")) {
					mPageEnd = true;
					// An empty array for page 1 means there are no records any more, so old rows
					// are dropped before the no-data check.
					if (page == 1) {
						mData.clear();
					}
					if (mData.size() == 0) {
						setState(LoadingLayout.STATE_NODATA);
					}
				} else {
					try {
						// A successful page 1 while rows exist is a refresh: the old rows are
						// replaced and the pull-to-refresh header is closed.
						if (page == 1 && mData.size() > 0) {
							mData.clear();
							Toast.makeText(getContext(), R.string.reload, 2000)
									.show();
							vListView.onRefreshComplete();
						}
						JSONArray arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							mData.add(arr.getJSONObject(i));
						}
						// Only a short page ends paging; a page of exactly Api.PAGE_LIMIT rows
						// leaves it open, and the next request may then come back as "[]".
						if (arr.length() < Api.PAGE_LIMIT) {
							mPageEnd = true;
						}
						mCurrentPage = page;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs after every reply, including failures, so a finished request never blocks
				// the next loadData.
				mLoadingPage = 0;
				mAdapter.notifyDataSetChanged();
			};
		};

		// 请求线程
		new Thread() {
			public void run() {
				String r = "http://api.sample.example/client.php?action=trans_pay";
				r += "&token=" + Cache.getString(getContext(), "login_token");
				r += "&page=" + page;
				r = Http.requestGet(r, false);
				Message m = new Message();
				m.obj = r;
				hand.sendMessage(m);
			};
		}.start();
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 */
	public void setState(int state, int resId) {
		// The text is set after setState(state) so it overrides the default text that each state
		// writes.
		setState(state);
		loadingLayout.loadingText.setText(resId);
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 */
	public void setState(int state, String text) {
		setState(state);
		loadingLayout.loadingText.setText(text);
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 */
	public void setState(int state) {
		// Every state change passes through here, so the overlay is looked up and its listeners
		// are wired on the first call only.
		if (loadingLayout == null) {
			loadingLayout = (LoadingLayout) findViewById(R.id.loadingArea);
			loadingLayout.loadingButton
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							setState(LoadingLayout.STATE_NORMAL);
							if (refListner != null) {
								refListner.onRef();
							}
						}
					});

			// 禁止点击反应
			loadingLayout.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes every touch, so the list underneath cannot be
					// scrolled or tapped while the overlay shows.
					return true;
				}
			});
		}
		switch (state) {
		case LoadingLayout.STATE_NORMAL:
			loadingLayout.loadingBar.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			break;
		case LoadingLayout.STATE_LOADING:
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.loadingBar.setVisibility(View.VISIBLE);
			loadingLayout.loadingText.setText(R.string.loading);
			loadingLayout.loadingButton.setVisibility(View.GONE);
			break;
		case LoadingLayout.STATE_NETWORK:
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.loadingBar.setVisibility(View.GONE);
			loadingLayout.loadingText.setText(R.string.more_net);
			loadingLayout.loadingButton.setVisibility(View.VISIBLE);
			break;
		case LoadingLayout.STATE_NODATA:
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.loadingBar.setVisibility(View.GONE);
			loadingLayout.loadingText.setText(R.string.no_data);
			loadingLayout.loadingButton.setVisibility(View.GONE);
			break;
		}
	}

	class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View
						.inflate(getContext(), R.layout.cell_trans_pay, null);
			}
			// All fields are read in one try block, so a row missing a key leaves that cell's
			// remaining fields unset.
			JSONObject obj = mData.get(position);

			// 数据
			try {
				((TextView) convertView.findViewById(R.id.tv_date)).setText(obj
						.getString("date"));
				((TextView) convertView.findViewById(R.id.tv_pay)).setText(obj
						.getString("pay"));
				((TextView) convertView.findViewById(R.id.tv_price)).setText(obj
						.getString("price"));
				((TextView) convertView.findViewById(R.id.tv_yue)).setText(obj
						.getString("yue"));

				((NetImageView) convertView.findViewById(R.id.image))
						.setImage(Api.GET_IMG_ROOT(obj.getString("img")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
