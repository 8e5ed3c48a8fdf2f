/*
 * Lists the user's store entries from the store_rev_list endpoint, one page at a time, in a
 * ReloadListView. Pull-to-refresh and the loading-layout retry both clear the paging guards and
 * reload page 1, and onNext asks for mCurrentPage+1. loadData is the only writer of mData's
 * contents apart from removeItem. Each request runs on a worker thread and its reply is applied on
 * a Handler on the UI thread. A tap opens StoreView with the row id. A long press offers delete,
 * which calls store_rev_delete and drops the row on code 0.
 */
package net.melterex.tongtongtongv5.tab3;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.ActionSheet;
import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.tab1.StoreView;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.Navigation;
import net.melterex.tongtongtongv5.views.NetImageView;
import net.melterex.tongtongtongv5.views.ReloadListView;
import net.melterex.tongtongtongv5.views.ResizeNetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreRev extends BaseActivity {
	ReloadListView vListView;
	Adapter mAdapter;
	ArrayList<JSONObject> mData;
	/**
	 * Not read or written anywhere below.
	 */
	int mReloadPage;
	/**
	 * Page number of the request in flight, or 0 when idle; loadData returns early while it is
	 * non-zero.
	 */
	int mLoadingPage;
	/**
	 * Last page whose rows were appended; onNext loads the page after it.
	 */
	int mCurrentPage;
	/**
	 * Set when the server returns "[]" or a page shorter than Api.PAGE_LIMIT; it blocks all
	 * further loads until a refresh clears it.
	 */
	boolean mPageEnd;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_reloadlistview);
        ((Navigation)findViewById(R.id.navigation)).title.setText(R.string.t3_4);
        mData = new ArrayList<JSONObject>();
		mAdapter = new Adapter();
		vListView = (ReloadListView)findViewById(R.id.listview);
		vListView.setAdapter(mAdapter);
		vListView.setonRefreshListener(new ReloadListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing mLoadingPage lets the refresh start even if another page request is
				// still in flight.
				mLoadingPage = 0;
				mPageEnd = false;
				loadData(1);
			}
			
			@Override
			public void onNext() {
				loadData(mCurrentPage+1);
			}
		});
		vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final JSONObject row = (JSONObject)parent.getAdapter().getItem(position);
				Intent intent = new Intent(StoreRev.this, StoreView.class);
				try {
					// The id is passed as a string extra, built by appending an empty string to
					// the int.
					intent.putExtra("data_key", row.getInt("id")+"");
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		vListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final JSONObject row = (JSONObject)parent.getAdapter().getItem(position);
				ActionSheet ac = new ActionSheet(StoreRev.this, new String[]{getString(R.string.delete)});
				ac.setItemChangeListner(new ActionSheet.ItemChangeListner() {
					@Override
					public void onChange(int index) {
						if(index == 0){
							removeItem(row);
						}
					}
				});
				ac.show();
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
		setRefListner(new LoadingLayout.LoadingLayoutListner() {
			@Override
			public void onRef() {
				mLoadingPage = 0;
				mPageEnd = false;
				loadData(1);
			}
		});
		
		loadData(1);
    }
	
	private void loadData(final int page){		
		//重复加载
		if(mLoadingPage != 0 || mPageEnd) return;
		mLoadingPage = page;
		// The full-screen loading state is used only for the first fill; later pages load behind
		// the existing rows.
		if(mData.size() == 0){
			setState(LoadingLayout.STATE_LOADING);
		}
		final Handler hand = new Handler(){
			public void handleMessage(Message msg) {
				// Branches: a network error shows the network state only when nothing is listed
				// yet. An empty reply with an empty list shows no-data. "[]" ends paging and, for
				// page 1, clears the list. Anything else is parsed as an array of rows.
				String result = (String) msg.obj;
				setState(LoadingLayout.STATE_NORMAL);
				//网络不可用
				if(result.equals("ERROR_NETWORK")){
					if(mData.size() == 0){
						setState(LoadingLayout.STATE_NETWORK);
					}
				} else if(result.equals("") && mData.size() == 0){
					//数据不存在
					setState(LoadingLayout.STATE_NODATA);
				} else if(result.equals("[]")){
					mPageEnd = true;
					if(page == 1) mData.clear();
					//数据不存在
					if(mData.size() == 0){
						setState(LoadingLayout.STATE_NODATA);
					}
				} else {
					//返回数据成功
					try {
						// A page-1 reply while rows are present means a refresh. The old rows are
						// dropped before the new ones are appended, and the pull indicator is
						// closed.
						if(page == 1 && mData.size() > 0){
							//清空数据
							mData.clear();
							Toast.makeText(StoreRev.this, R.string.reload, 2000).show();
							vListView.onRefreshComplete();
						}
						JSONArray re = new JSONArray(result);
						for(int i=0;i<re.length();i++){
							JSONObject it = re.getJSONObject(i);
							//计算距离
							if(MainActivity.location() != null && it.getDouble("lat") != 0 && it.getDouble("lng") != 0){
								// The distance is added only when the device location is known and
								// the row's lat and lng are both non-zero.
								// Location.distanceBetween writes metres into results[0], which is
								// truncated to int and formatted by StringUtil.areaFormat into
								// "area".
								float[] results = new float[1];
						        Location.distanceBetween(it.getDouble("lat"), it.getDouble("lng"), MainActivity.location().getLatitude(), MainActivity.location().getLongitude(), results);
						        it.put("area", StringUtil.areaFormat((int)results[0]));
							}
							mData.add(it);
						}
						if(re.length() < Api.PAGE_LIMIT) mPageEnd = true;
						mCurrentPage = page;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The guard is cleared on every branch, including errors and parse failures, so
				// the next scroll or refresh can load again.
				mLoadingPage = 0;
				mAdapter.notifyDataSetChanged();
			};
		};
		
		new Thread(){
			public void run() {				
				String url = "http://backend.example/client.php?action=store_rev_list&token="+Cache.getString(StoreRev.this, "login_token");
				url += "&page="+page;
				// Coordinates are added to the query only when a location is available.
				if(MainActivity.location() != null){
					url += "&lat="+MainActivity.location().getLatitude()+"&lng="+MainActivity.location().getLongitude();
				}
				String result = Http.requestGet(url, false);
				
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			};
		}.start();
	}

	private void removeItem(final JSONObject row) {
		final Handler hand = new Handler(){
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				//网络不可用
				if(result.equals("ERROR_NETWORK")){
					Toast.makeText(StoreRev.this, R.string.more_net, 2000).show();
				} else {					
					//成功
					try {
						JSONObject re = new JSONObject(result);
						if(re.getInt("code") == 0) {
							// The row removed is the same JSONObject instance that getItem
							// returned to the long-press handler.
							mData.remove(row);
							mAdapter.notifyDataSetChanged();
						}
						// The server message is shown on both success and failure codes.
						if(!re.getString("message").equals("")) {
							Toast.makeText(StoreRev.this, re.getString("message"), 2000).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread(){
			public void run() {				
				String url = "http://backend.example/client.php?action=store_rev_delete&token="+Cache.getString(StoreRev.this, "login_token");
				try {
					// If the row has no int id, the exception is only printed and the request is
					// still sent without an id.
					url += "&id="+row.getInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String result = Http.requestGet(url, false);
				
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			};
		}.start();
	}

	class Adapter extends BaseAdapter{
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
			// Every row reports id 0, so list positions rather than ids identify rows.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so every field below is set again for each row to avoid
			// showing values from an earlier row.
			if(convertView == null){
				convertView = View.inflate(StoreRev.this, R.layout.cell_store_list, null);
			}
			// The name is dark grey for type "normal" and red for every other type. A missing
			// "area" key gives empty text through optString.
			JSONObject row = mData.get(position);
			try {
				((NetImageView)convertView.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")), R.drawable.store_list_noimage);
				((TextView)convertView.findViewById(R.id.store_name)).setText(row.getString("name"));
				((TextView)convertView.findViewById(R.id.store_subtitle)).setText(row.getString("subtitle"));
				((TextView)convertView.findViewById(R.id.store_memo)).setText(row.getString("memo"));
				((TextView)convertView.findViewById(R.id.store_area)).setText(row.optString("area"));
				((TextView)convertView.findViewById(R.id.store_name)).setTextColor(row.getString("type").equals("normal") ? 0xFF4B4B4B : 0xFFCC6666);
				LinearLayout iconlayout = (LinearLayout)convertView.findViewById(R.id.icon_layout);
				iconlayout.setVisibility(row.getJSONArray("icon").length() > 0 ? View.VISIBLE : View.GONE);
				LinearLayout.LayoutParams param;
				// Every icon slot is hidden first, then only the first N slots are shown, where N
				// is the icon array length. Icons beyond the number of child views are dropped.
				// Example: 3 slots and 2 icons show slots 0 and 1 and leave slot 2 hidden.
				for(int i=0;i<iconlayout.getChildCount();i++){
					ResizeNetImageView icon = (ResizeNetImageView)iconlayout.getChildAt(i);
					icon.setVisibility(View.GONE);
					if(i < row.getJSONArray("icon").length()){
						param = (LinearLayout.LayoutParams)icon.getLayoutParams();
						param.width = 0;
						icon.setLayoutParams(param);
						icon.setImage(Api.GET_IMG_ROOT(row.getJSONArray("icon").getString(i)));
						icon.setVisibility(View.VISIBLE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
