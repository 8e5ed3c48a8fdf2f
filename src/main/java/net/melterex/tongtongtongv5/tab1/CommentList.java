/*
 * Shows a paged list of comments for one store, fetched over HTTP on background threads whose
 * replies come back to the UI thread through Handlers. onCreate reads the store id, restores the
 * liked comment ids from Cache and asks for page 1; loadData then appends later pages or, for page
 * 1, replaces the list, with mLoadingPage, mPageEnd and mRequest gating when a request may start
 * and whose answer counts. A like tap updates the row at once, plays an animation and sends the
 * like, rolling back if the reply is an error or empty. onDestroy writes the liked ids back under
 * the same cache key.
 */
package net.melterex.tongtongtongv5.tab1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.ImageViewActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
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

public class CommentList extends BaseActivity {

	ArrayList<JSONObject> mData;
	Adapter mAdapter; 
	
	ReloadListView vListView;
	int mLoadingPage,mCurrentPage,mReloadPage;
	/**
	 * Each loadData call takes the next number; its Handler drops the reply if mRequest has moved
	 * on since.
	 */
	int mRequest;	// counts the page requests: only the latest one's answer is shown
	boolean mPageEnd;
	
	int mStoreId;
	View vCommentLike;
	Animation mAnimation;
	ArrayList<String> mLikes=null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab1_comment_list);

		String data_key=getIntent().getStringExtra("data_key");
		// Integer.parseInt throws if data_key is missing or not a number, so callers must pass the
		// store id as a decimal string.
		mStoreId=Integer.parseInt(data_key);
		
		findViewById(R.id.btn_write).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writing requires a stored login token; without one the tap does nothing. The
				// listener is registered in the shared params map under the same store id string
				// that goes into data_key.
				String token=Cache.getLoginToken(CommentList.this,null);
				if(token!=null){
					MainActivity.params(CommentList.this).put(mStoreId+"", commentWriteListner);
					Intent intent=new Intent(CommentList.this, CommentWrite.class);
					intent.putExtra("data_key", mStoreId+"");
					startActivity(intent);
				}
			}
		});
		
		mAnimation=AnimationUtils.loadAnimation(this,R.anim.nn);
		
		//load like data
		mLikes=new ArrayList<String>();
		String key="comment_"+mStoreId;
		String re=Cache.getString(this, key);
		System.out.println(re);
		// An empty cache entry becomes an empty JSON array, so a store with no likes starts with
		// an empty list.
		if(re.equals("")) re="[]";
		try {
			JSONArray like=new JSONArray(re);
			for(int i=0;i<like.length();i++){
				mLikes.add(like.getString(i));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		((Navigation)findViewById(R.id.navigation)).title.setText(R.string.comment_title);
		
		vCommentLike=findViewById(R.id.area_like);

		mData=new ArrayList<JSONObject>();
		mAdapter=new Adapter();
		vListView=(ReloadListView)findViewById(R.id.listview);
		vListView.setAdapter(mAdapter);
		vListView.setonRefreshListener(new ReloadListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing mLoadingPage and mPageEnd lets loadData's guard pass even while an
				// older page is still loading; that older reply is then discarded through
				// mRequest.
				mPageEnd=false;
				mLoadingPage=0;
				loadData(1);
			}
			@Override
			public void onNext() {
				// Ignored by loadData while a page is in flight or after the last page was seen.
				loadData(mCurrentPage+1);
			}
		});
		
		setRefListner(new LoadingLayout.LoadingLayoutListner() {
			@Override
			public void onRef() {
				mPageEnd=false;
				mLoadingPage=0;
				loadData(1);
			}
		});
		
		loadData(1);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Saved as a JSON array of id strings, e.g. ["12","40"], the same form onCreate parses.
		if(mLikes!=null){
			
			String key="comment_"+mStoreId;
			JSONArray json=new JSONArray();
			for(String data:mLikes){
				json.put(data);
			}
			Cache.set(this, key, json.toString());
			
		}
		
		
	}
	
	CommentWrite.CommentWriteListner commentWriteListner=new CommentWrite.CommentWriteListner() {
		@Override
		public void onWrited() {
			// After a new comment, jump to the top and reload from page 1 so the new entry
			// appears.
			vListView.setSelection(0);
			vListView.setSelectionAfterHeaderView();
			vListView.smoothScrollToPosition(0);
			mPageEnd=false;
			mLoadingPage=0;
			loadData(1);
		}
	};
	
	private void loadData(final int page){
		// Only one page loads at a time and nothing loads once the end is reached; a non-zero
		// mLoadingPage means a request is pending.
		if(mLoadingPage==0 && !mPageEnd){
			mLoadingPage=page;
			// The full-screen loading state is used only when nothing is shown yet; otherwise the
			// list stays visible during paging.
			if(mData.size()==0){
					setState(LoadingLayout.STATE_LOADING);
			}
			final int request=++mRequest;
			
			final Handler hand=new Handler(){
				public void handleMessage(Message msg) {
					if(request!=mRequest) return;	// overtaken by a refresh
					String re=(String)msg.obj;
					setState(LoadingLayout.STATE_NORMAL);
					// A network error shows the error screen only on an empty list; with rows
					// already shown the failure is silent.
					if(re.equals("ERROR_NETWORK")){
						if(mData.size()==0){
							setState(LoadingLayout.STATE_NETWORK);
						}
					}else if(re.equals("") && mData.size()==0){
						setState(LoadingLayout.STATE_NODATA);
					}else if(re.equals("[]")){
						// An empty JSON array means no further pages, so paging stops until a
						// refresh resets mPageEnd.
						mPageEnd=true;
						if(mData.size()==0){
							setState(LoadingLayout.STATE_NODATA,R.string.comment_nodata);
						}
					}else{
						//ok
						try {
							// A page-1 reply while rows exist is a refresh: old rows are dropped
							// before appending and the pull indicator is closed.
							if(page==1 && mData.size()>0){
								mData.clear();
								Toast.makeText(CommentList.this,R.string.reload, 2000).show();
								vListView.onRefreshComplete();
							}
							JSONArray data=new JSONArray(re);
							for(int i=0;i<data.length();i++){
								mData.add(data.getJSONObject(i));
							}
							// A short page is treated as the last one, e.g. 7 rows when PAGE_LIMIT
							// is larger ends paging without another request.
							if(data.length() < Api.PAGE_LIMIT) mPageEnd=true;
							
							mCurrentPage=page;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Reset on every branch, errors included, so the next scroll or refresh can
					// start a request.
					mLoadingPage=0;
					mAdapter.notifyDataSetChanged();
				};
			};
			new Thread(){
				public void run() {
					// The token is read from the login_token cache entry on the worker thread; the
					// page number is the one captured when loadData was called.
					String url="http://api.example/client.php?action=comment_list";
					url+="&token="+Cache.getString(CommentList.this, "login_token");
					url+="&store_id="+mStoreId;
					url+="&page="+page;
					String re=Http.requestGet(url,false);
					Message msg=new Message();
					msg.obj=re;
					msg.what=0;
					hand.sendMessage(msg);
				};
			}.start();
		}
	}
	
	/**
	 * Likes are kept as strings, so the id is compared in its decimal string form with a linear
	 * scan.
	 */
	private boolean isLike(int cid){
		boolean re=false;
		String id=cid+"";
		for(int i=0;i<mLikes.size();i++){
			if(mLikes.get(i).equals(id)){
				re=true;
				break;
			}
		}
		return re;
	}
	
	View.OnClickListener imageClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			JSONObject data=(JSONObject)v.getTag();
			try {
				// The tag carries the row position and image index from getView; the index string
				// doubles as the params key and the data_key passed to the viewer.
				String key=data.getInt("index")+"";
				JSONArray images=mData.get(data.getInt("position")).getJSONArray("images");
				MainActivity.params(CommentList.this).put(key, images);
				Intent intent=new Intent(CommentList.this,ImageViewActivity.class);
				intent.putExtra("data_key", key);
				intent.putExtra("title", getString(R.string.view_image));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};
	
	View.OnClickListener likeClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final JSONObject row=(JSONObject)v.getTag();
			try {
				
				// A comment already liked is not sent again; the tap then has no effect.
				if(!isLike(row.getInt("id"))){
					mLikes.add(row.getInt("id")+"");
					// The count and liked id change before the server answers, so the row shows
					// the like immediately.
					row.put("like", row.getInt("like")+1);
					v.findViewById(R.id.icon_like).setBackgroundResource(R.drawable.ic_hart_se);
					((TextView)v.findViewById(R.id.text_like)).setTextColor(0xFFFD1A02);
					((TextView)v.findViewById(R.id.text_like)).setText(row.getInt("like")+"");
					
					
				//animation
					
					View vHost=(View)v.getParent().getParent();
					View vlike=(View)v.getParent();
					RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams)vCommentLike.getLayoutParams();
					// The floating heart is placed over the tapped button by adding the list's
					// top, the row's top and the button's top within it.
					param.leftMargin=vlike.getLeft();
					param.topMargin=vListView.getTop()+vHost.getTop()+v.getTop();
		
					
					vCommentLike.setLayoutParams(param);
					vCommentLike.setVisibility(View.VISIBLE);
					vCommentLike.startAnimation(mAnimation);
					// Hides the heart after 1000 ms, independent of how long the animation runs.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							vCommentLike.setVisibility(View.GONE);
						}
					}, 1000);
					final Handler hand=new Handler(){
						public void handleMessage(Message msg) {
							String re=(String)msg.obj;
							// On a network error or empty reply the optimistic like is undone:
							// count back by one, id removed, list redrawn.
							if(re.equals("ERROR_NETWORK") || re.equals("")){
								try {
									row.put("like", row.getInt("like")-1);
									for(int i=0;i<mLikes.size();i++){
										int id=Integer.parseInt(mLikes.get(i));
										if(id==row.getInt("id")){
											mLikes.remove(i);
											break;
										}
									}
									mAdapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								//do nothing
							}
						};
					};
					new Thread(){
						public void run() {
							String url="http://api.example/client.php?action=comment_like";
							url+="&token="+Cache.getString(CommentList.this, "login_token");
							url+="&store_id="+mStoreId;
							try {
								// If the id cannot be read the request is still sent, without a
								// comment_id.
								url+="&comment_id="+row.getInt("id");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							String re=Http.requestGet(url,false);
							Message msg=new Message();
							msg.obj=re;
							hand.sendMessage(msg);
						};
					}.start();

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}; 
	
	/**
	 * Binds each comment JSONObject to a recycled cell; like state comes from mLikes, not from the
	 * row data.
	 */
	class Adapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mData.size();	
		}
		@Override
		public Object getItem(int p) {
			return mData.get(p);
		}
		@Override
		public long getItemId(int p) {
			// Every row reports id 0.
			return 0;
		}
		@Override
		public View getView(int p, View row, ViewGroup parent) {
			if(row==null){
				row=View.inflate(CommentList.this, R.layout.cell_comment_list, null);
				// The like listener is attached once when a cell is inflated and survives
				// recycling; only the tag changes per row.
				row.findViewById(R.id.btn_like).setOnClickListener(likeClick);
			}
			
			JSONObject data=mData.get(p);
			try {
				((NetImageView)row.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(data.getString("img")));
				((TextView)row.findViewById(R.id.text_name)).setText(data.getString("name"));
				((TextView)row.findViewById(R.id.text_memo)).setText(data.getString("memo"));
				
				((TextView)row.findViewById(R.id.text_content)).setText(StringUtil.r2nl(data.getString("content")));
				
				((TextView)row.findViewById(R.id.text_like)).setText(data.getInt("like")+"");
				
				// Any value other than "M" shows the female icon.
				row.findViewById(R.id.icon_sex).setBackgroundResource(data.getString("sex").equals("M")?R.drawable.ic_sex_m:R.drawable.ic_sex_f);
				
				boolean isLike=isLike(data.getInt("id"));
				row.findViewById(R.id.icon_like).setBackgroundResource(isLike?R.drawable.ic_hart_se:R.drawable.ic_hart);
				((TextView)row.findViewById(R.id.text_like)).setTextColor(isLike?0xFFFD1A02:0xFF999999);
				row.findViewById(R.id.btn_like).setTag(data);
				
				LinearLayout iconLayout=(LinearLayout)row.findViewById(R.id.icon_layout);
				// All icon children are hidden first, then only the first n are shown, so a
				// recycled cell never keeps icons from a previous row.
				iconLayout.setVisibility(data.getJSONArray("icon").length()>0?View.VISIBLE:View.GONE);
				for(int i=0;i<iconLayout.getChildCount();i++){
					ResizeNetImageView icon=(ResizeNetImageView)iconLayout.getChildAt(i);
					icon.setVisibility(View.GONE);
					if(i<data.getJSONArray("icon").length()){
						LinearLayout.LayoutParams iparam=(LinearLayout.LayoutParams)icon.getLayoutParams();
						// Width is reset to 0 before each image is set so a size left from an
						// earlier row is not reused.
						iparam.width=0;
						icon.setLayoutParams(iparam);
						icon.setImage(Api.GET_IMG_ROOT(data.getJSONArray("icon").getString(i)));
						icon.setVisibility(View.VISIBLE);
					}
				}
				
				LinearLayout imageLayout=(LinearLayout)row.findViewById(R.id.image_layout);
				imageLayout.setVisibility(data.getJSONArray("images").length()>0?View.VISIBLE:View.GONE);
				for(int i=0;i<imageLayout.getChildCount();i++){
					NetImageView icon=(NetImageView)imageLayout.getChildAt(i);
					icon.setVisibility(View.GONE);
					// Images beyond the number of child views in image_layout are not shown.
					icon.setOnClickListener(imageClick);
					if(i<data.getJSONArray("images").length()){
						icon.setImage(Api.GET_IMG_ROOT(data.getJSONArray("images").getJSONObject(i).getString("thum")));
						icon.setVisibility(View.VISIBLE);
						JSONObject tag;
						// A recycled view's tag object is reused and overwritten, so imageClick
						// always sees the current position and index.
						if(icon.getTag()==null){
							tag=new JSONObject();
						}else{
							tag=(JSONObject)icon.getTag();
						}
						tag.put("position", p);
						tag.put("index", i);
						icon.setTag(tag);
					}
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return row;
		}
	}
	
}
