/*
 * Shows the stores of one category as an expandable list that is filled page by page from a JSON
 * web request, with an optional horizontal ad strip as the first group. loadData starts a
 * background thread that sends the request and posts the response string to a Handler. The Handler
 * merges the items into mData, which holds at most one group each of type ad, best and normal, and
 * then refreshes both adapters. Adapter draws the groups and rows of mData, and hands out
 * vAdListView as the single child of the ad group, where AdAdapter draws that group's items.
 * Reordering, pull-to-refresh and the loading layout's retry all restart at page 1, and the list's
 * onNext callback asks for the page after mCurrentPage.
 */
package net.melterex.tongtongtongv5.tab1;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.HorizontalListView;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.NetImageView;
import net.melterex.tongtongtongv5.views.ReloadExpanListView;
import net.melterex.tongtongtongv5.views.ResizeNetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreList extends BaseActivity{
	
	/**
	 * vAdListView is not part of the layout but is returned as a child row by Adapter; vEmptyView
	 * is returned in place of a first header whose title and subtitle are both empty.
	 */
	ReloadExpanListView vListView;
	Button vButtonArea, vButtonHit;
	HorizontalListView vAdListView;
	View vEmptyView;
	
	/**
	 * mOrder is "area" or "hit" and is sent as the order parameter; mData holds group objects with
	 * type, head and item keys.
	 */
	String mOrder;
	ArrayList<JSONObject> mData;
	JSONObject mCategoryData;
	/**
	 * mLoadingPage is the page being fetched and 0 when idle, so a nonzero value blocks another
	 * loadData call; mCurrentPage is the last page whose items were merged.
	 */
	int mLoadingPage, mReloadPage;
	int mCurrentPage;
	int mRequest;	// counts the page requests: only the latest one's answer is shown
	/**
	 * Set once a page comes back as "[]" or with fewer than Api.PAGE_LIMIT items, and stops
	 * further loadData calls until a reorder or pull-to-refresh clears it.
	 */
	boolean mPageEnd;
	Adapter mAdapter;
	AdAdapter mAdAdapter;
	/**
	 * mAdViewResize makes the strip height get measured from a real ad cell only once.
	 */
	int mAdWidth, mAdHeight;
	boolean mAdViewResize;
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab1_store_list);
		
		mOrder = "area";
		String key = this.getIntent().getStringExtra("data_key");
		// Later code reads the img, name, id, ad, best and normal fields of this category object;
		// if ad, best or normal is missing, every page fails to parse and nothing is merged.
		mCategoryData = (JSONObject)MainActivity.params(this).get(key);
		try {
			((NetImageView)findViewById(R.id.icon_img)).setImage(Api.GET_IMG_ROOT(mCategoryData.getString("img")), R.drawable.store_category_noimage);
			((TextView)findViewById(R.id.category_text)).setText(mCategoryData.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mData = new ArrayList<JSONObject>();
		vEmptyView = new View(this);
		
		// Both order buttons share this listener; pressing the order that is already active does
		// nothing, otherwise the tab looks swap and the list restarts at page 1 under the new
		// order.
		View.OnClickListener orderClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.btn_order_area){
					if(mOrder.equals("area")) return;
					mOrder = "area";
					vButtonArea.setBackgroundResource(R.drawable.store_list_tab_out);
					vButtonArea.setTextColor(0xffffffff);
					vButtonHit.setBackgroundResource(R.drawable.style_btn_order);
					vButtonHit.setTextColor(getResources().getColor(R.drawable.color_trh));
				}
				else{
					if(mOrder.equals("hit")) return;
					mOrder = "hit";
					vButtonHit.setBackgroundResource(R.drawable.store_list_tab_out);
					vButtonHit.setTextColor(0xffffffff);
					vButtonArea.setBackgroundResource(R.drawable.style_btn_order);
					vButtonArea.setTextColor(getResources().getColor(R.drawable.color_trh));
				}
				
				// Clearing mData first means page 1 arrives into an empty list, so the reload
				// toast is skipped; resetting mLoadingPage lets the call through even if a request
				// is still in flight, and the request counter then makes its answer be ignored.
				mData.clear();
				mPageEnd = false;
				mLoadingPage = 0;
				loadData(1);
			}
		};
		
		vButtonArea = (Button)findViewById(R.id.btn_order_area);
		vButtonHit = (Button)findViewById(R.id.btn_order_hit);
		vButtonArea.setOnClickListener(orderClick);
		vButtonHit.setOnClickListener(orderClick);
		
		mAdapter = new Adapter();
		mAdAdapter = new AdAdapter();
		vListView = (ReloadExpanListView)findViewById(R.id.listview);
		vListView.setGroupIndicator(null);
		vListView.setAdapter(mAdapter);
		// groups always stay expanded
		vListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				vListView.expandGroup(groupPosition);
			}
		});
		vListView.setonRefreshListener(new ReloadExpanListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh keeps the old rows visible; the handler drops them only when the
				// page 1 data arrives.
				mLoadingPage = 0;
				mPageEnd = false;
				loadData(1);
			}
			@Override
			public void onNext() {
				loadData(mCurrentPage + 1);
			}
		});
		
		// If Device.width returns 720, each ad image is (int)(720*0.71875) = 517 px wide and
		// (int)(517*0.5860465) = 302 px high, and the strip starts at (int)(302*1.6) = 483 px high
		// until a real cell is measured.
		float per = 0.71875f;
		float hper = 0.5860465f;
		mAdWidth = (int)(Device.width(this) * per);
		mAdHeight = (int)(mAdWidth * hper);
		vAdListView = new HorizontalListView(this);
		vAdListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
				(int)(mAdHeight * 1.60f)));
		vAdListView.setAdapter(mAdAdapter);
		vAdListView.setBackgroundColor(0xffffffff);
		// A touch that starts on the outer list lets the strip's parent intercept again, undoing
		// the request the strip makes below; returning false keeps normal list handling.
		vListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(vAdListView.getParent() != null){
					vAdListView.getParent().requestDisallowInterceptTouchEvent(false);
				}
				return false;
			}
		});
		// keep the parent list from stealing horizontal swipes on the ad strip
		vAdListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		// Ad positions index straight into the items of mData's first group, which AdAdapter shows
		// only when that group is the ad group.
		vAdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					int store_id = mData.get(0).getJSONArray("item").getJSONObject(position).getInt("id");
					NaviActivity.startActivity(StoreView.class, store_id+"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		// Looks the store up through the adapter's getChild and opens its detail screen with the
		// id as a string.
		vListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				try {
					JSONObject item = (JSONObject)parent.
							getExpandableListAdapter().getChild(groupPosition, childPosition);
					int store_id = item.getInt("id");
					NaviActivity.startActivity(StoreView.class, store_id+"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		
		this.setRefListner(new LoadingLayout.LoadingLayoutListner() {
			@Override
			public void onRef() {
				mLoadingPage = 0;
				loadData(1);
			}
		});
		
		
		loadData(1);
	}
	
	/**
	 * Only one request runs at a time and none once the last page is reached; the full-screen
	 * loading state shows only while nothing is listed.
	 */
	private void loadData(final int page){
		if(mLoadingPage != 0) return;
		if(mPageEnd) return;
		mLoadingPage = page;
		if(mData.size() == 0) setState(LoadingLayout.STATE_LOADING);
		final int request = ++mRequest;
		
		// The Handler is built on the thread that calls loadData, so its handleMessage runs there,
		// not on the request thread.
		final Handler hand = new Handler(){
			public void handleMessage(Message msg) {
				if(request != mRequest) return;	// overtaken by a reorder or refresh
				String result = (String)msg.obj;
				setState(LoadingLayout.STATE_NORMAL);
				
				// "ERROR_NETWORK" is the failure marker from the request; when rows are already
				// listed they stay and no error state is shown.
				if(result.equals("ERROR_NETWORK")){
					if(mData.size() == 0) setState(LoadingLayout.STATE_NETWORK);
				}
				else if(result.equals("") && mData.size() == 0){
					setState(LoadingLayout.STATE_NODATA);
				}
				else if(result.equals("[]")){
					mPageEnd = true;
					if(mData.size() == 0 ){
						setState(LoadingLayout.STATE_NODATA);
					}
				}
				else{
					try {
						// A page 1 answer while rows are listed is a refresh: the old groups are
						// dropped before merging and the pull-to-refresh indicator is closed.
						if(page == 1 && mData.size() > 0){
							mData.clear();
							Toast.makeText(StoreList.this, R.string.reload, 2000).show();
							vListView.onRefreshComplete();
						}
						
						// New group templates take their headers from the category; each one is
						// added to mData only if no group of that type exists yet and it received
						// at least one item.
						JSONObject added_ad = new JSONObject();
						added_ad.put("type", "ad");
						added_ad.put("head", mCategoryData.getJSONObject("ad"));
						added_ad.put("item", new JSONArray());
						
						JSONObject added_best = new JSONObject();
						added_best.put("type", "best");
						added_best.put("head", mCategoryData.getJSONObject("best"));
						added_best.put("item", new JSONArray());
						
						JSONObject added_normal = new JSONObject();
						added_normal.put("type", "normal");
						added_normal.put("head", mCategoryData.getJSONObject("normal"));
						added_normal.put("item", new JSONArray());
						
						// groups already present from earlier pages
						JSONObject in_added_ad = null, in_added_best = null, in_added_normal = null;
						
						for(int i = 0 ; i < mData.size() ; i++ ){
							JSONObject row = mData.get(i);
							if(row.getString("type").equals("ad")){
								in_added_ad = row;
							}
							else if(row.getString("type").equals("best")){
								in_added_best = row;
							}
							else if(row.getString("type").equals("normal")){
								in_added_normal = row;
							}
						}
						
						JSONArray re = new JSONArray(result);
						// len counts the items across all groups of the page, e.g. 3 ad items and
						// 5 normal ones give 8, which is compared with Api.PAGE_LIMIT below.
						int len = 0;
						for(int i = 0 ; i < re.length() ; i++){
							JSONObject r = re.getJSONObject(i);
							JSONArray its = r.getJSONArray("item");
							for(int j = 0 ; j < its.length() ; j++){
								len ++;
								JSONObject it = its.getJSONObject(j);
								
								// The distance in metres to the current location is truncated to
								// int and formatted by StringUtil.areaFormat; items with no
								// current location, or with a latitude or longitude of exactly 0,
								// get an empty area.
								if(MainActivity.location() != null &&
										it.getDouble("lat") != 0 &&
										it.getDouble("lng") != 0){
									float results[] = new float[1];
									Location.distanceBetween(it.getDouble("lat"), it.getDouble("lng"), 
											MainActivity.location().getLatitude(), MainActivity.location().getLongitude(), results);
									it.put("area", StringUtil.areaFormat((int)results[0]));
								}
								else{
									it.put("area", "");
								}
								
								// Items join an existing group of their type, so later pages
								// extend it instead of adding a second one; any type other than ad
								// or best goes into the normal group.
								if(r.getString("type").equals("ad")){
									if(in_added_ad != null) in_added_ad.getJSONArray("item").put(it);
									else added_ad.getJSONArray("item").put(it);
								}
								else if(r.getString("type").equals("best")){
									if(in_added_best != null) in_added_best.getJSONArray("item").put(it);
									else added_best.getJSONArray("item").put(it);
								}
								else{
									if(in_added_normal != null) in_added_normal.getJSONArray("item").put(it);
									else added_normal.getJSONArray("item").put(it);
								}
								
							}
						}
						// The ad group is inserted at the front and the others are appended, so a
						// present ad group is always group 0, as both adapters expect.
						if(in_added_ad == null && added_ad.getJSONArray("item").length() > 0) mData.add(0, added_ad);
						if(in_added_best == null && added_best.getJSONArray("item").length() > 0) mData.add(added_best);
						if(in_added_normal == null && added_normal.getJSONArray("item").length() > 0) mData.add(added_normal);
						
						if(len < Api.PAGE_LIMIT){
							mPageEnd = true;
						}
						mCurrentPage = page;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs for every outcome, including a parse failure, so the next load is not
				// blocked.
				mLoadingPage = 0;
				mAdapter.notifyDataSetChanged();
				mAdAdapter.notifyDataSetChanged();
				// Every group is expanded again after each change, and a page 1 answer jumps back
				// to the first group.
				for(int i = 0 ; i < mAdapter.getGroupCount() ; i++){
					vListView.expandGroup(i);
				}
				if(page == 1 && mAdapter.getGroupCount() > 0){
					vListView.setSelectedGroup(0);
				}
			}
		};
		
		// The request runs off the UI thread; the URL carries the cached login token, the order,
		// page and category id and, when known, the current latitude and longitude, and the raw
		// response string goes back through the Handler.
		new Thread(){
			@Override
			public void run() {
				String url = "http://v5.api.example/client.php?action=store_list&token=" + Cache.getString(StoreList.this, "login_token");
				url += "&order=" + mOrder;
				url += "&page=" + page;
				try {
					url += "&category_id=" + mCategoryData.getInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(MainActivity.location() != null){
					url += "&lat=" + MainActivity.location().getLatitude() + "&lng=" + MainActivity.location().getLongitude();
				}
				String result = Http.requestGet(url, false);
				Message msg = new Message();
				msg.obj = result;
				msg.what = 0;
				hand.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Groups map one-to-one onto mData; all ids are 0 and are not stable.
	 */
	class Adapter extends BaseExpandableListAdapter{

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			JSONObject item = null;
			try {
				// If the item can't be read, null is returned.
				item = mData.get(groupPosition).getJSONArray("item").getJSONObject(childPosition);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(mData.size() == 0) return convertView;
			// the ad group shows a single child: the horizontal ad strip
			try {
				if(mData.get(0).getString("type").equals("ad") && 
						groupPosition == 0) return vAdListView;	
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			View v = convertView;
			// A recycled view may be the ad strip, which must not be reused as a store cell, so a
			// fresh cell is inflated instead.
			if(v == null || v == vAdListView) v = View.inflate(StoreList.this, R.layout.cell_store_list, null);
			try {
				JSONObject row = mData.get(groupPosition).getJSONArray("item").getJSONObject(childPosition);
				((NetImageView)v.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")), R.drawable.store_list_noimage);
				((TextView)v.findViewById(R.id.store_name)).setText(row.getString("name"));
				
				((TextView)v.findViewById(R.id.store_subtitle)).setText(row.getString("subtitle"));
				((TextView)v.findViewById(R.id.store_memo)).setText(row.getString("memo"));
				((TextView)v.findViewById(R.id.store_area)).setText(row.getString("area"));
				((TextView)v.findViewById(R.id.store_name)).setTextColor(
						mData.get(groupPosition).getString("type").equals("normal") ? 0xff4b4b4b : 0xffcc6666);
				
				// Every icon slot is hidden first so a recycled cell keeps no icons from an
				// earlier row; only as many icons as the layout has slots are shown, and further
				// icon entries are ignored.
				LinearLayout iconlayout = (LinearLayout)v.findViewById(R.id.icon_layout);
				iconlayout.setVisibility(row.getJSONArray("icon").length() > 0 ? View.VISIBLE : View.GONE );
				
				for(int j = 0 ; j < iconlayout.getChildCount() ; j++){
					ResizeNetImageView icon = (ResizeNetImageView)iconlayout.getChildAt(j);
					icon.setVisibility(View.GONE);
					if(j < row.getJSONArray("icon").length()){
						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)icon.getLayoutParams();
						param.width = 0;
						icon.setLayoutParams(param);
						
						icon.setImage(Api.GET_IMG_ROOT(row.getJSONArray("icon").getString(j)));
						icon.setVisibility(View.VISIBLE);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			try {
				// The ad group reports one child, the strip, whatever its item count; other groups
				// report their item count, and 0 if the group can't be read.
				count = mData.get(groupPosition).getString("type").equals("ad") ? 1 : mData.get(groupPosition).getJSONArray("item").length();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mData.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if(mData.size() == 0) return convertView;
			
			try {
				// The first group, when it is not the ad group and its head has an empty title and
				// subtitle, gets the empty view so no header shows.
				if(groupPosition == 0 && !mData.get(groupPosition).getString("type").equals("ad") && 
						mData.get(0).getJSONObject("head").getString("title").equals("") &&
						mData.get(0).getJSONObject("head").getString("subtitle").equals("")
						) return vEmptyView;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			View v = convertView;
			// The shared empty view must not be recycled as a real header, so a fresh one is
			// inflated instead.
			if(v == null || v == vEmptyView) v = View.inflate(StoreList.this, R.layout.cell_store_list_head, null);
			try {
				((TextView)v.findViewById(R.id.text_title)).setText(
						mData.get(groupPosition).getJSONObject("head").getString("title"));
				((TextView)v.findViewById(R.id.text_subtitle)).setText(
						mData.get(groupPosition).getJSONObject("head").getString("subtitle"));
				// The top line shows only above normal group headers.
				v.findViewById(R.id.top_line).setVisibility(
				mData.get(groupPosition).getString("type").equals("normal") ? View.VISIBLE : View.INVISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Items come from mData's first group; the count is 0 unless that group is the ad group.
	 */
	class AdAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			if(mData.size() == 0) return 0;
			int count = 0;
			try {
				if(mData.get(0).getString("type").equals("ad"))
					count = mData.get(0).getJSONArray("item").length();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			if(mData.size() == 0) return null;
			Object obj = null;
			try {
				obj = mData.get(0).getJSONArray("item").getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(mData.size() == 0) return convertView;
			View v = convertView;
			if(v == null) v = View.inflate(StoreList.this, R.layout.hcell_store_ad, null);
			// Each ad image gets the fixed size computed in onCreate.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)v.findViewById(R.id.image).getLayoutParams();
			param.width = mAdWidth;
			param.height = mAdHeight;
			v.findViewById(R.id.image).setLayoutParams(param);
			
			
			try {
				JSONObject row = mData.get(0).getJSONArray("item").getJSONObject(position);
				((NetImageView)v.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")), R.drawable.store_list_ad_noimage);
				((TextView)v.findViewById(R.id.store_name)).setText(row.getString("name"));
				((TextView)v.findViewById(R.id.store_subtitle)).setText(row.getString("subtitle"));
				((TextView)v.findViewById(R.id.store_area)).setText(row.getString("area"));
				
				LinearLayout iconlayout = (LinearLayout)v.findViewById(R.id.icon_layout);
				iconlayout.setVisibility(row.getJSONArray("icon").length() > 0 ? View.VISIBLE : View.GONE );
				
				for(int j = 0 ; j < iconlayout.getChildCount() ; j++){
					ResizeNetImageView icon = (ResizeNetImageView)iconlayout.getChildAt(j);
					icon.setVisibility(View.GONE);
					if(j < row.getJSONArray("icon").length()){
						LinearLayout.LayoutParams iparam = (LinearLayout.LayoutParams)icon.getLayoutParams();
						iparam.width = 0;
						icon.setLayoutParams(iparam);
						
						icon.setImage(Api.GET_IMG_ROOT(row.getJSONArray("icon").getString(j)));
						icon.setVisibility(View.VISIBLE);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// once, size the ad strip to the height of a laid-out cell
			if(!mAdViewResize){
				mAdViewResize = true;
				final View rv = v;
				v.post(new Runnable() {
					@Override
					public void run() {
						// Posted so it runs after the cell is laid out and getHeight is real; the
						// strip is made 3 px taller than the cell.
						AbsListView.LayoutParams param = (AbsListView.LayoutParams)vAdListView.getLayoutParams();
						param.height = rv.getHeight() + 3;
						vAdListView.setLayoutParams(param);
					}
				});
			}
			
			return v;
		}
		
	}


}
