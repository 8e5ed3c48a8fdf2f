/*
 * Shows one store's detail screen. loadData fetches the store JSON on a worker thread and passes
 * the raw string to a Handler on the main thread. That Handler saves it in mData and builds the
 * pager: the inflated contact view first, then one StoreViewPage per entry of the "content" array.
 * The toolbar, share(), rev() and the contact, address, link and message listeners all read mData,
 * so they wait on a successful load. The page-change listener switches the toolbar between info
 * and image mode and calls readIn/readOut as image pages enter and leave, with lastPage holding
 * the page being left; onPause calls readOut on the page shown.
 */
package net.melterex.tongtongtongv5.tab1;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.ActionSheet;
import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.tab2.ChatWindow;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.HelpDialog;
import net.melterex.tongtongtongv5.views.LayButton;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.NetImageView;
import net.melterex.tongtongtongv5.views.ResizeNetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreView extends BaseActivity {
	
	/**
	 * Parsed from the "data_key" intent extra; sent with every request and handed, as a string, to
	 * the list screens opened from the toolbar.
	 */
	int mStoreId;
	ViewPager vViewPaper;
	MyPagerAdapter mPagerAdapter;
	/**
	 * Pager pages in order: index 0 is the contact view, and index i >= 1 is the StoreViewPage for
	 * content entry i - 1.
	 */
	ArrayList<View> mListViews;
	/**
	 * Stays null until a load succeeds; the toolbar listener and share() check it before doing
	 * anything.
	 */
	JSONObject mData = null;
	/**
	 * Blocks a second rev() request while one is in flight; it is cleared by the reply Handler, or
	 * at once when there is no login token.
	 */
	boolean mRevRun = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab1_store_view);
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        
        // One listener for the toolbar, ignored until mData is set. The list screens open as a new
        // activity, or through NaviActivity.popActivity when a host navigation activity exists,
        // and both paths pass the store id.
        OnClickListener btnClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mData != null){
					switch (v.getId()) {
					case R.id.btn_save:
						rev();
						break;
					case R.id.btn_cuphone:
						if (NaviActivity == null){
							Intent intent = new Intent(StoreView.this, CuphoneList.class);
							intent.putExtra("data_key", mStoreId + "");
							startActivity(intent);
						}else{
							NaviActivity.popActivity(CuphoneList.class, mStoreId + "");
						}
						break;
					case R.id.btn_image:
						// Page 1 is the first image page, because page 0 is the contact view.
						vViewPaper.setCurrentItem(1, true);
						break;
					case R.id.btn_menu:
						if (NaviActivity == null){
							Intent intent = new Intent(StoreView.this, StoreMenu.class);
							intent.putExtra("data_key", mStoreId + "");
							startActivity(intent);
						}else{
							NaviActivity.popActivity(StoreMenu.class, mStoreId + "");
						}
						break;
					case R.id.btn_comment:
						if (NaviActivity == null){
							Intent intent = new Intent(StoreView.this, CommentList.class);
							intent.putExtra("data_key", mStoreId + "");
							startActivity(intent);
						}else{
							NaviActivity.popActivity(CommentList.class, mStoreId + "");
						}
						break;
					case R.id.btn_share:
						share();
						break;
					case R.id.btn_info:
						vViewPaper.setCurrentItem(0, true);
						break;
					}
				}
			}
        };
        findViewById(R.id.btn_cuphone).setOnClickListener(btnClick);
        findViewById(R.id.btn_image).setOnClickListener(btnClick);
        findViewById(R.id.btn_menu).setOnClickListener(btnClick);
        findViewById(R.id.btn_comment).setOnClickListener(btnClick);
        findViewById(R.id.btn_save).setOnClickListener(btnClick);
        findViewById(R.id.btn_share).setOnClickListener(btnClick);
        findViewById(R.id.btn_info).setOnClickListener(btnClick);
        
        String paramKey = this.getIntent().getStringExtra("data_key");
        // The screen needs the extra to be a decimal integer string, since parseInt throws
        // otherwise.
        mStoreId = Integer.parseInt(paramKey);
        
        mListViews = new ArrayList<View>();
        
        vViewPaper = (ViewPager)findViewById(R.id.view_pager);
        mPagerAdapter = new MyPagerAdapter();
        vViewPaper.setAdapter(mPagerAdapter);
        // Page 0 shows the button bar; image pages hide it and show the info button and an
        // "n/total" counter.
        vViewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	public void onPageSelected(int position) { 
        		if (position == 0){
        			findViewById(R.id.btnlayout).setVisibility(View.VISIBLE);
        			findViewById(R.id.btn_info).setVisibility(View.GONE);
        			findViewById(R.id.layout_content).setVisibility(View.GONE);
        		}else{
        			findViewById(R.id.btnlayout).setVisibility(View.GONE);
        			findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
        			findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
        			try {
						int len = mData.getJSONArray("content").length();
        				// The pager position is also the 1-based image number, e.g. position 2
        				// with 5 content entries shows "2/5".
        				String str = position + "" + "/" + len;
        				((TextView)findViewById(R.id.cnt_content)).setText(str);
        			} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		// Page 0 is skipped in both branches because the contact view is not a
        		// StoreViewPage and the cast would fail.
        		if (position > 0){
        			StoreViewPage  v = (StoreViewPage)mListViews.get(position);
        			v.readIn();
        		}
        		if (lastPage > 0){
        			StoreViewPage  v = (StoreViewPage)mListViews.get(lastPage);
        			v.readOut();
        		}
        		// Recorded after both calls, so on the next change it names the page being left.
        		lastPage = position;
        	} 
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
        	} 
        	public void onPageScrollStateChanged(int state) { 
        	} 
        }); 
        
        // A retry from the loading layout runs the whole fetch again.
        setRefListner(new LoadingLayout.LoadingLayoutListner() {

			@Override
			public void onRef() {
				loadData();
			}
        });
        
        loadData();
    }
    
    /**
     * Builds the share text from the image page being viewed if its text is non-empty. Otherwise
     * it uses the subtitle plus the address and the first contact. E.g. subtitle "Cafe", original
     * address "1 Main St", first contact {name:"", number:"123"} gives "Cafe " + address label +
     * "1 Main St " + phone label + "123".
     */
    private void share(){
    	if (mData == null) return;
    	try {
			String shareUrl = "http://v5.shop-app.example/client.php?action=share&type=store&store_id=" + mStoreId;
			String img = Api.GET_IMG_ROOT(mData.getString("img_list"));
			String path = Device.getPath("image_cache") + Http.getMD5Str(img);
			String desc = null;
			if (vViewPaper.getCurrentItem() > 0){
				// Pager position minus one maps to the content index, since page 0 is the contact
				// view.
				JSONObject row = mData.getJSONArray("content").getJSONObject(vViewPaper.getCurrentItem() - 1);
				if (!row.getString("text").equals(""))
					desc = StringUtil.r2nl(row.getString("text"));
			}
			if (desc == null){
				desc = mData.getString("subtitle");
				// The address label is added only when the original address is non-empty; the
				// translated address is never used here.
				if (!mData.getJSONObject("address").getString("original").equals("")){
					desc += " " + getString(R.string.address);
					desc += mData.getJSONObject("address").getString("original");
				}
				if (mData.getJSONArray("contact").length() > 0){
					JSONObject row = mData.getJSONArray("contact").getJSONObject(0);
					// An empty contact name is replaced by the phone-number label, so the number
					// always has a caption.
					if (row.getString("name").equals("")){
						desc += " " + getString(R.string.phone_number);
					}else{
						desc += " " + row.getString("name") + " ";
					}
					desc += row.getString("number");
				}
			}
			OnekeyShare oks = new OnekeyShare();
        	oks.disableSSOWhenAuthorize();
        	oks.setTitle(mData.getString("name"));
        	oks.setTitleUrl(shareUrl);
        	oks.setText(desc);
           	oks.setImageUrl(img);
        	oks.setUrl(shareUrl);
        	oks.setSite(getString(R.string.app_name));
        	oks.setSiteUrl(shareUrl);
        	// The dialog is shown from the host navigation activity when there is one.
        	oks.show(NaviActivity != null ? NaviActivity : this);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Sends a store_rev request for this store with the login token and reports the reply. Without
     * a token it returns quietly and clears the flag. On code 0 a help dialog appears only while
     * the cached "store_rev_help" flag is 0, and the flag is then set to 1. Any non-empty server
     * message is shown as a toast, whatever the code.
     */
    private void rev(){
    	if (mRevRun) return;
    	mRevRun = true;
    	// Created on the main thread, so handleMessage runs on the UI thread even though the
    	// request runs on a worker.
    	final Handler hand = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Cleared first, so a reply that fails to parse still lets the user try again.
				mRevRun = false;
				String result = (String)msg.obj;
				if (result.equals("ERROR_NETWORK")){
					Toast.makeText(StoreView.this, R.string.more_net, 2000).show();
				}else{
					try{
						JSONObject re = new JSONObject(result);
						if (re.getInt("code") == 0){
							if (Cache.getInt(StoreView.this, "store_rev_help") == 0){
								// The nation string is part of the image name, so each locale can
								// ship its own help picture.
								String img = "help_store_rev_" + getString(R.string.nation) + ".png";
								HelpDialog dialog = new HelpDialog(NaviActivity != null ? NaviActivity : StoreView.this, img, getString(R.string.store_rev_help));
								dialog.show();
							}
							Cache.set(StoreView.this, "store_rev_help", 1);
						}
						if (!re.getString("message").equals(""))
							Toast.makeText(StoreView.this, re.getString("message"), 2000).show();
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
		};
    	final String token = Cache.getLoginToken(this, null);
		if (token == null){
			mRevRun = false;
			return;
		}
		new Thread(){
			public void run(){
				String url = "http://v5.shop-app.example/client.php?action=store_rev&token=" + token;
				url += "&store_id=" + mStoreId;
				String result = Http.requestGet(url, false);
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			}
		}.start();
    }
    
    /**
     * Marks the layout as loading, fetches store_view on a worker thread and posts the raw result
     * back.
     */
    private void loadData(){
    	final Handler hand = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String result = (String)msg.obj;
				// A result equal to "ERROR_NETWORK" means a network failure; an empty string or
				// "{}" means the store has no data.
				if (result.equals("ERROR_NETWORK")){
					setState(LoadingLayout.STATE_NETWORK);
				}else if (result.equals("") || result.equals("{}")){
					setState(LoadingLayout.STATE_NODATA);
				}else{
					setState(LoadingLayout.STATE_NORMAL);
					try{
						JSONObject row = new JSONObject(result);
						mData = row;
						
						// The coupon, menu and image buttons show only when their count is above
						// zero; the comment button keeps its visibility and only gets its count.
						findViewById(R.id.btn_cuphone).setVisibility(row.getInt("cnt_cuphone") > 0 ? View.VISIBLE : View.GONE);
						((TextView)findViewById(R.id.cnt_cuphone)).setText(row.getInt("cnt_cuphone") + "");
						findViewById(R.id.btn_menu).setVisibility(row.getInt("cnt_menu") > 0 ? View.VISIBLE : View.GONE);
						((TextView)findViewById(R.id.cnt_menu)).setText(row.getInt("cnt_menu") + "");
						findViewById(R.id.btn_image).setVisibility(row.getJSONArray("content").length() > 0 ? View.VISIBLE : View.GONE);
						((TextView)findViewById(R.id.cnt_image)).setText(row.getJSONArray("content").length() + "");
						((TextView)findViewById(R.id.cnt_comment)).setText(row.getInt("cnt_comment") + "");
						
						View contactView = View.inflate(StoreView.this, R.layout.tab1_store_view_contact, null);
						float w = Device.width(StoreView.this);
						// Header height is 0.664 of screen width, e.g. 1080 px wide gives 717.12,
						// cut to 717 px, used for both the frame and the image.
						float h = w * 0.664f;
						LinearLayout.LayoutParams topParam = (LinearLayout.LayoutParams)contactView.findViewById(R.id.top_layout).getLayoutParams();
						topParam.height = (int)h;
						contactView.findViewById(R.id.top_layout).setLayoutParams(topParam);
						RelativeLayout.LayoutParams imgParam = (RelativeLayout.LayoutParams)contactView.findViewById(R.id.image).getLayoutParams();
						imgParam.height = (int)h;
						contactView.findViewById(R.id.image).setLayoutParams(imgParam);
						((NetImageView)contactView.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")), R.drawable.store_view_noimage);
						System.out.println(Api.GET_IMG_ROOT(row.getString("img")));
						((TextView)contactView.findViewById(R.id.store_name)).setText(row.getString("name"));
						LinearLayout iconlayout = (LinearLayout)contactView.findViewById(R.id.icon_layout);
						iconlayout.setVisibility(row.getJSONArray("icon").length() > 0 ? View.VISIBLE : View.GONE);
						// Every prebuilt icon slot is hidden first, and only the first n slots get
						// an image, n being the icon array length. E.g. 5 slots and 2 icons show
						// slots 0 and 1.
						for (int j = 0; j < iconlayout.getChildCount(); j++){
							ResizeNetImageView icon = (ResizeNetImageView)iconlayout.getChildAt(j);
							icon.setVisibility(View.GONE);
							if (j >= row.getJSONArray("icon").length()) continue;
							LinearLayout.LayoutParams iparam = (LinearLayout.LayoutParams)icon.getLayoutParams();
							iparam.width = 0;
							icon.setLayoutParams(iparam);
							icon.setImage(Api.GET_IMG_ROOT(row.getJSONArray("icon").getString(j)));
							icon.setVisibility(View.VISIBLE);
						}
						JSONObject manage = row.getJSONObject("manage");
						// The message row shows only when manage.id is non-empty, and only then
						// does it get the manage.info tag that itemClick reads to open the chat.
						contactView.findViewById(R.id.message).setVisibility(manage.getString("id").equals("") ? View.GONE : View.VISIBLE);
						((TextView)contactView.findViewById(R.id.message_name)).setText(manage.getString("name"));
						((TextView)contactView.findViewById(R.id.message_memo)).setText(manage.getString("memo"));
						contactView.findViewById(R.id.message).setOnClickListener(itemClick);
						if (!manage.getString("id").equals("")){
							contactView.findViewById(R.id.message).setTag(manage.getJSONObject("info"));
						}
						// Contact rows are built in code, one tappable row per contact, each
						// tagged with its JSON object for contactClick.
						JSONArray contacts = row.getJSONArray("contact");
						contactView.findViewById(R.id.contact_layout).setVisibility(contacts.length() > 0 ? View.VISIBLE : View.GONE);
						// These LayoutParams objects are shared by every row and divider built in
						// the loop below.
						LayoutParams btnParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						LayoutParams nameParam = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
						LayoutParams numberParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						nameParam.weight = 1;
						LayoutParams lineParam = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
						// Left inset is the phone icon width plus 15dp; it is used as the row
						// padding and the divider margin so both line up past the icon.
						int left = contactView.findViewById(R.id.ic_phone).getLayoutParams().width + Device.dip2px(StoreView.this, 15);
						int padding = Device.dip2px(StoreView.this, 13);
						lineParam.leftMargin = left;
						for (int j = 0; j < contacts.length(); j++){
							JSONObject c = contacts.getJSONObject(j);
							// A divider goes before every row but the first, so n contacts give n
							// - 1 dividers.
							if (j > 0){
								View line = new View(StoreView.this);
								line.setLayoutParams(lineParam);
								line.setBackgroundColor(0xffe5e5e5);
								((LinearLayout)contactView.findViewById(R.id.contact_num_layout)).addView(line);
							}
							LayButton btn = new LayButton(StoreView.this);
							btn.setPadding(left, padding, padding, padding);
							btn.setOrientation(LinearLayout.HORIZONTAL);
							btn.setBackgroundResource(R.drawable.cellbg_f8);
							btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
							btn.setLayoutParams(btnParam);
							TextView nameTv = new TextView(StoreView.this);
							nameTv.setLayoutParams(nameParam);
							nameTv.setTextSize(12);
							nameTv.setTextColor(0xff999999);
							nameTv.setText(c.getString("name"));
							btn.addView(nameTv);
							TextView numberTv = new TextView(StoreView.this);
							numberTv.setLayoutParams(numberParam);
							numberTv.setTextSize(20);
							numberTv.setTextColor(0xff4b4b4b);
							numberTv.setText(c.getString("number"));
							btn.addView(numberTv);
							btn.setTag(c);
							btn.setOnClickListener(contactClick);
							((LinearLayout)contactView.findViewById(R.id.contact_num_layout)).addView(btn);
						}
						JSONObject addr = row.getJSONObject("address");
						contactView.findViewById(R.id.addr_layout).setVisibility(addr.getString("original").equals("") ? View.GONE : View.VISIBLE);
						((TextView)contactView.findViewById(R.id.store_address)).setText(addr.getString("original"));
						contactView.findViewById(R.id.store_address_trans).setVisibility(addr.getString("trans").equals("") ? View.GONE : View.VISIBLE);
						((TextView)contactView.findViewById(R.id.store_address_trans)).setText(addr.getString("trans"));
						
						// Distance is shown only when a device location exists and both store
						// coordinates are positive. distanceBetween writes meters into results[0],
						// which is cut to an int for areaFormat.
						if (MainActivity.location() != null && row.getDouble("lat") > 0 && row.getDouble("lng") > 0){
							float[] results = new float[1];  
							Location.distanceBetween(row.getDouble("lat"), row.getDouble("lng"), MainActivity.location().getLatitude(), MainActivity.location().getLongitude(), results);  
							float d = results[0];
							((TextView)contactView.findViewById(R.id.store_area)).setText(StringUtil.areaFormat((int)d));
						}
						contactView.findViewById(R.id.addr_layout).setOnClickListener(itemClick);
						JSONObject link = row.getJSONObject("link");
						contactView.findViewById(R.id.link_layout).setVisibility(link.getString("title").equals("") ? View.GONE : View.VISIBLE);
						((TextView)contactView.findViewById(R.id.store_link)).setText(link.getString("title"));
						contactView.findViewById(R.id.link_layout).setOnClickListener(itemClick);
						contactView.findViewById(R.id.plus_content).setVisibility(row.getString("plus_content").equals("") ? View.GONE : View.VISIBLE);
						final TextView pc = (TextView)contactView.findViewById(R.id.plus_content);
						pc.setText(row.getString("plus_content"));
						// Once laid out: multi-line text aligns top-left, a single line is centered
						pc.post(new Runnable() {
							@Override
							public void run() {
								if (pc.getLineCount() > 1)
									pc.setGravity(Gravity.TOP | Gravity.LEFT);
								else
									pc.setGravity(Gravity.CENTER);
							}
						});
						
						// Added before the content pages so it becomes page 0.
						mListViews.add(contactView);
						for (int i = 0; i < row.getJSONArray("content").length(); i++){
							JSONObject c = row.getJSONArray("content").getJSONObject(i);
							StoreViewPage v = new StoreViewPage(StoreView.this);
							v.setData(c);
							mListViews.add(v);
						}
						// Without this notify the pager would not see the pages just added.
						mPagerAdapter.notifyDataSetChanged();
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
		};
		setState(LoadingLayout.STATE_LOADING);
		new Thread(){
			public void run(){
				// The token is read on the worker thread and put straight into the URL.
				String token = Cache.getString(StoreView.this, "login_token");
				String url = "http://v5.shop-app.example/client.php?action=store_view&token=" + token + "&store_id=" + mStoreId;
				String result = Http.requestGet(url, true);
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			}
		}.start();
    }
    
    /**
     * Offers copy or call for a contact row. In both, every non-digit is removed from the number,
     * e.g. "+1 (555) 010" becomes "1555010". Calling uses ACTION_DIAL, which opens the dialer with
     * the number and does not place the call.
     */
    OnClickListener contactClick = new View.OnClickListener() {
		public void onClick(View v) {
			Context context = NaviActivity != null ? NaviActivity : StoreView.this;
			JSONObject row = (JSONObject)v.getTag();
			String[] args = {getString(R.string.copy), getString(R.string.call)};
			ActionSheet alert = new ActionSheet(context, args);
			alert.setItemChangeListner(new ActionSheet.ItemChangeListner() {
				@Override
				public void onChange(int index) {
					if (index == 0){
						try {
							String str = row.getString("number").replaceAll("[^\\d]", "");
							ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
							cmb.setText(str);
							Toast.makeText(context, R.string.copyd, 2000).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (index == 1){
						try {
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + row.getString("number").replaceAll("[^\\d]", "")));
							callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(callIntent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			alert.show();
		}
    };
    
    /**
     * Handles the address row, the link row and the message row, each told apart by view id.
     */
    OnClickListener itemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Context context = NaviActivity != null ? NaviActivity : StoreView.this;
			
			if (v.getId() == R.id.addr_layout){
				
				String[] args = null;
				try {
					// The map options depend on which coordinates are positive, with copy always
					// first. E.g. both positive give [copy, map_bmap, map_dmap], and only lat_nmap
					// gives [copy, map_dmap].
					if (mData.getDouble("lat_bmap") > 0 && mData.getDouble("lat_nmap") > 0){
						args = new String[3];
						args[0] = getString(R.string.copy_addr);
						args[1] = getString(R.string.map_bmap);
						args[2] = getString(R.string.map_dmap);
					}else if (mData.getDouble("lat_bmap") > 0){
						args = new String[2];
						args[0] = getString(R.string.copy_addr);
						args[1] = getString(R.string.map_bmap);
					}else if (mData.getDouble("lat_nmap") > 0){
						args = new String[2];
						args[0] = getString(R.string.copy_addr);
						args[1] = getString(R.string.map_dmap);
					}else{
						args = new String[1];
						args[0] = getString(R.string.copy_addr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// args stays null only when a coordinate lookup threw, and then no sheet is shown.
				if (args == null) return;
				final String args_final[] = args;
				
				ActionSheet alert = new ActionSheet(context, args);
				alert.setItemChangeListner(new ActionSheet.ItemChangeListner() {
					@Override
					public void onChange(int index) {
						if (index == 0){
							try {
								String str = mData.getJSONObject("address").getString("original");
								if (!mData.getJSONObject("address").getString("trans").equals(""))
									str += "\n" + mData.getJSONObject("address").getString("trans");
								ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
								cmb.setText(str);
								Toast.makeText(context, R.string.copyd, 2000).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else if (index > 0 && index < args_final.length){
							try {
								JSONObject addr = new JSONObject();
								addr.put("lat", mData.getDouble("lat"));
								addr.put("lng", mData.getDouble("lng"));
								addr.put("name", mData.getString("name"));
								addr.put("img", mData.getString("img_list"));
								addr.put("original", mData.getJSONObject("address").getString("original"));
								addr.put("trans", mData.getJSONObject("address").getString("trans"));
								// The map screen gets its data through MainActivity.params under
								// "map_data", and the intent carries only that key.
								MainActivity.params(StoreView.this).put("map_data", addr);
								String cur = args_final[index];
								if (cur.equals(getString(R.string.map_bmap))){
									Intent intent = new Intent(context, BMap.class);
									intent.putExtra("data_key", "map_data");
									startActivity(intent);
								}else if (cur.equals(getString(R.string.map_dmap))){
									Intent intent = new Intent(context, DMap.class);
									intent.putExtra("data_key", "map_data");
									startActivity(intent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				alert.show();
			}
			if (v.getId() == R.id.link_layout){
				try {
					startLink(NaviActivity != null ? NaviActivity : StoreView.this, mData.getJSONObject("link"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (v.getId() == R.id.message){
				// Opening a chat needs a login token; without one the tap does nothing.
				String token = Cache.getLoginToken(StoreView.this, null);
				if (token == null) return;
				JSONObject ob = (JSONObject)v.getTag();
				MainActivity.params(StoreView.this).put("user_data", ob);
				Intent intent = new Intent(StoreView.this, ChatWindow.class);
				intent.putExtra("data_key", "user_data");
				startActivity(intent);
			}
		}
    };
    
    /**
     * Position of the page selected before the current one; it starts at 0, the contact view.
     */
    int lastPage = 0;
	
	/**
	 * Serves the views in mListViews directly, with each view as its own page key.
	 */
	class MyPagerAdapter extends PagerAdapter{
 
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // Keys are the page views themselves, so identity comparison is enough.
	        return view==object;
	    }
	    @Override
	    public int getCount() {
	        return mListViews.size();
	    }
	    @Override
	    public void destroyItem(View container, int position, Object object) {
	        ((ViewPager)container).removeView(mListViews.get(position));
	    }
	    /**
	     * The page is inserted at child index 0 of the pager, and the view is returned as its own
	     * key.
	     */
	    @Override
	    public Object instantiateItem(View container, int position) {
	        ((ViewPager) container).addView(mListViews.get(position),0);
	        return mListViews.get(position);
	    }
	}
	
	/**
	 * Calls readOut on the image page shown when leaving the screen, matching the readIn done when
	 * it was selected; page 0 is skipped because it is not a StoreViewPage.
	 */
	@Override
	protected void onPause() {
		int page = vViewPaper.getCurrentItem();
		if (page > 0){
			StoreViewPage  v = (StoreViewPage)mListViews.get(page);
			v.readOut();
		}
		super.onPause();
	}
}
