/*
 * Runs the second tab as a three-page swipe pager. Page 0 is a translation page inflated from a
 * layout, page 1 is a MessageList and page 2 is a FriendList. Header buttons and swipes both go
 * through setPage, which highlights the selected header entry. Without a login token, every action
 * falls back to page 0, and onResume locks swiping. onResume also shows the cached point balance,
 * then fetches a fresh one on a background thread and hands the result back to the UI thread
 * through a Handler. The LocationApplication.mList flag is true only while page 1 is showing and
 * the activity is in the foreground.
 */
package net.melterex.tongtongtongv5.tab2;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.LocationApplication;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.MyViewPaper;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends BaseActivity{
	/**
	 * Pager found in the layout. onResume switches its scrolling on or off according to whether a
	 * login token exists.
	 */
	MyViewPaper vViewPaper;
	/**
	 * The order of these views fixes the page indices 0, 1 and 2. The header buttons, setPage and
	 * the mList checks all rely on that order.
	 */
	ArrayList<View> mListViews;
	MyPagerAdapter mPagerAdapter;
	MessageList msgList;
	FriendList frList;
	/**
	 * The translation page is kept here so onResume and getPoint can update its tv_point text
	 * after it has been handed to the pager.
	 */
	View mv;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab2_main);
        View.OnClickListener onclick=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no login token, a tap on any button only re-highlights the first header tab
				// and opens nothing.
				String token=Cache.getLoginToken(Main.this, null);
				if(token==null){
					setPage(0);
				}else{
					Intent intent;
					switch (v.getId()) {
					case R.id.btn_tr1:
						intent=new Intent(Main.this, ChatWindowTrans.class);
						intent.putExtra("data_key", "text");
						startActivity(intent);
						break;
					case R.id.btn_tr2:
						intent=new Intent(Main.this, ChatWindowTrans.class);
						intent.putExtra("data_key", "sound");
						startActivity(intent);
						break;
					case R.id.btn_tr3:
						intent=new Intent(Main.this, CallSpeaker.class);
						startActivity(intent);
						break;
					case R.id.btn_tr4:
						// Each web entry builds a descriptor with type "web", a URL that carries
						// the stored login token, and a title from resources, then passes it to
						// BaseActivity.startLink. On a JSONException the stack trace is printed
						// and no page opens.
						JSONObject obj=new JSONObject();
						try {
							obj.put("type", "web");
							obj.put("url", "http://api.chat-service.example/client.php?action=url_telephone&token="+Cache.getString(Main.this, "login_token"));
							obj.put("title", getString(R.string.tr_b4));
							BaseActivity.startLink(Main.this, obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case R.id.btn_pay:
						intent=new Intent(Main.this, Pay.class);
						startActivity(intent);
						break;
					case R.id.btn_s1:
						obj=new JSONObject();
						try {
							obj.put("type", "web");
							obj.put("url", "http://api.chat-service.example/client.php?action=url_trans_price&token="+Cache.getString(Main.this, "login_token"));
							obj.put("title", getString(R.string.tr_s1));
							BaseActivity.startLink(Main.this, obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case R.id.btn_s2:
						obj=new JSONObject();
						try {
							obj.put("type", "web");
							obj.put("url", "http://api.chat-service.example/client.php?action=url_trans_help&token="+Cache.getString(Main.this, "login_token"));
							obj.put("title", getString(R.string.tr_s2));
							BaseActivity.startLink(Main.this, obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case R.id.btn_s3:
						obj=new JSONObject();
						try {
							obj.put("type", "web");
							obj.put("url", "http://api.chat-service.example/client.php?action=url_trans_file&token="+Cache.getString(Main.this, "login_token"));
							obj.put("title", getString(R.string.tr_s3));
							BaseActivity.startLink(Main.this, obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		};
        // Inflated with no parent because MyPagerAdapter attaches it to the pager later.
        mv=getLayoutInflater().inflate(R.layout.tab2_trans_main, null);
        mv.findViewById(R.id.btn_tr1).setOnClickListener(onclick);
        mv.findViewById(R.id.btn_tr2).setOnClickListener(onclick);
        mv.findViewById(R.id.btn_tr3).setOnClickListener(onclick);
        mv.findViewById(R.id.btn_tr4).setOnClickListener(onclick);
        mv.findViewById(R.id.btn_pay).setOnClickListener(onclick);
        mv.findViewById(R.id.btn_s1).setOnClickListener(onclick);
        mv.findViewById(R.id.btn_s2).setOnClickListener(onclick);
        mv.findViewById(R.id.btn_s3).setOnClickListener(onclick);
        
        // Both lists are built once and reused for the life of the activity. onResume and
        // onDestroy forward to them.
        frList=new FriendList(NaviActivity);
        
        msgList=new MessageList(NaviActivity);
        
        mListViews= new ArrayList<View>();
        mListViews.add(mv);
        mListViews.add(msgList);
        mListViews.add(frList);
        
        vViewPaper=(MyViewPaper)findViewById(R.id.view_pager);
        mPagerAdapter=new MyPagerAdapter();
        vViewPaper.setAdapter(mPagerAdapter);
        vViewPaper.setCurrentItem(0);
        vViewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int position) {
				String token=Cache.getLoginToken(Main.this);
				if(token==null){
					setPage(0);
				}else{
					setPage(position);
				}
			}
		});
        
        View.OnClickListener hClick=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String token=Cache.getLoginToken(Main.this, null);
				if(token==null){
					setPage(0);
				}else{
					// The header is highlighted before the animated page change. The change then
					// fires onPageSelected, which calls setPage again with the same index.
					switch(v.getId()){
					case R.id.hbtn_1:
						setPage(0);
						vViewPaper.setCurrentItem(0, true);
						break;
					case R.id.hbtn_2:
						setPage(1);
						vViewPaper.setCurrentItem(1, true);
						break;
					case R.id.hbtn_3:
						setPage(2);
						vViewPaper.setCurrentItem(2, true);
						break;
					}
				}
			}
		};
		findViewById(R.id.hbtn_1).setOnClickListener(hClick);
		findViewById(R.id.hbtn_2).setOnClickListener(hClick);
		findViewById(R.id.hbtn_3).setOnClickListener(hClick);
    }
    /**
     * Gives each header icon its idle drawable unless its index matches, resets all three labels
     * to the colour state list, then paints the selected label white. For example, index 1 gives
     * hic_2 ic_tr_h2_se, makes htext_2 white and sets mList true. An index outside 0 to 2 leaves
     * every entry idle and mList false.
     */
    private void setPage(int index){
    	findViewById(R.id.hic_1).setBackgroundResource(index==0?R.drawable.ic_tr_h1_se:R.drawable.style_btn_trh1);
		findViewById(R.id.hic_2).setBackgroundResource(index==1?R.drawable.ic_tr_h2_se:R.drawable.style_btn_trh2);
		findViewById(R.id.hic_3).setBackgroundResource(index==2?R.drawable.ic_tr_h3_se:R.drawable.style_btn_trh3);
		ColorStateList color=getResources().getColorStateList(R.drawable.color_trh);
		((TextView)findViewById(R.id.htext_1)).setTextColor(color);
		((TextView)findViewById(R.id.htext_2)).setTextColor(color);
		((TextView)findViewById(R.id.htext_3)).setTextColor(color);
		
		((LocationApplication)getApplication()).mList=false;
		if(index==0){
			((TextView)findViewById(R.id.htext_1)).setTextColor(0xffffffff);
		}else if(index==1){
			((TextView)findViewById(R.id.htext_2)).setTextColor(0xffffffff);
			((LocationApplication)getApplication()).mList=true;
		}else if(index==2){
			((TextView)findViewById(R.id.htext_3)).setTextColor(0xffffffff);
		}
    }
    
	@Override
    protected void onResume(){
    	super.onResume();
		// The lists reload first, so returning from a chat or a deletion shows fresh conversation
		// rows.
		frList.onResume();
		msgList.onResume();
        String token=Cache.getLoginToken(this);
        // With no token, the pager is forced to page 0 and locked, and the balance shows "0.00".
        // With a token, the cached "point" value is shown at once and getPoint replaces it when
        // the server answers.
        if(token==null){
        	vViewPaper.setCurrentItem(0);
        	vViewPaper.setCanScroll(false);
        	((TextView)mv.findViewById(R.id.tv_point)).setText("0.00");
        }else{
        	vViewPaper.setCanScroll(true);
        	String point=Cache.getString(this, "point");
        	((TextView)mv.findViewById(R.id.tv_point)).setText(point);
        	getPoint();
        }
        // mList mirrors whether the message page is visible. onPause clears it again.
        if(vViewPaper.getCurrentItem()==1){
        	((LocationApplication)getApplication()).mList=true;
        }else{
        	((LocationApplication)getApplication()).mList=false;
        }
    }
	
	/**
	 * The Handler is created on the calling UI thread, so handleMessage can touch views. The
	 * thread performs the blocking GET. A reply that parses as a JSON object with a "point" field
	 * is both cached and displayed. Any other reply only prints a stack trace and leaves the
	 * cached value on screen.
	 */
	private void getPoint(){
		
		final Handler hand=new Handler(){
			@Override
			public void handleMessage(final Message msg) {
				String result=(String)msg.obj;
				
				try {
					JSONObject re=new JSONObject(result);
					Cache.set(Main.this, "point", re.getString("point"));
					((TextView)mv.findViewById(R.id.tv_point)).setText(re.getString("point"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
        
        new Thread(){
            public void run(){
                String url="http://api.chat-service.example/client.php?action=get_point&token="+Cache.getString(Main.this, "login_token");
                String result=Http.requestGet(url,false);
                Message msg=new Message();
                msg.obj=result;
                hand.sendMessage(msg);
            }
        }.start();
	}
    
    @Override
    protected void onPause(){
    	super.onPause();
    	((LocationApplication)getApplication()).mList=false;
    }
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the message list's listener so it stops reloading after this activity is gone.
		msgList.onDestory();
	}
    /**
     * Serves the fixed views in mListViews instead of building pages. instantiateItem adds the
     * stored view and returns that same view as the page key, so isViewFromObject can compare by
     * identity.
     */
    class MyPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return mListViews.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		@Override
		public void destroyItem(View container, final int position, Object object) {
			((ViewPager)container).removeView(mListViews.get(position));
		}
		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager)container).addView(mListViews.get(position),0);
			return mListViews.get(position);
		}
	}
}
