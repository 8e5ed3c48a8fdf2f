/*
 * Shows a store home screen with a city label, an auto-paging ad banner and a grid of category
 * buttons. onCreate wires the views and calls loadCity. loadCity fetches the country and city list
 * on a worker thread and hands the reply to a main-thread Handler. On success it calls
 * loadCategory, which finds the selected city, caches its id, then fetches ads, categories and a
 * "pop" record, and finishes with drawCategory and popData. The banner timer runs between onResume
 * and onPause and posts each tick through timeHand so paging happens on the main thread.
 */
package net.melterex.tongtongtongv5.tab1;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.ZipUtil;
import net.melterex.tongtongtongv5.views.ADView;
import net.melterex.tongtongtongv5.views.LayButton;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreMain extends BaseActivity {

	/**
	 * Holds country objects, each with a "city" array whose entries carry selected, name and id;
	 * loadCity replaces it with the server reply.
	 */
	JSONArray mCountry;
	/**
	 * Row order matches the banner image order built in loadCategory, so a banner click index
	 * selects the same row here.
	 */
	JSONArray mAds;
	JSONArray mCategory;
	
	ScrollView vScrollView;
	TextView vTextCity;
	ADView vAdView;
	
	/**
	 * Handed to the city list screen; its onRef runs loadCategory, which rescans mCountry for the
	 * selected city.
	 */
	LoadingLayout.LoadingLayoutListner mCityChangeListner;
	StoreCategoryList.StoreCategoryListListner mCategoryChangeListner;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab1_store_main);
		
		float w = Device.width(this);
		// Banner height keeps a fixed aspect ratio: on a 1080 px wide screen the banner is 1080 x
		// 622 (1080 * 0.5765 = 622.6, truncated by the int cast).
		float h = w * 0.5765f;
		
		View.OnClickListener clickListner = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.text_city) {
					// The city list screen reads its input from MainActivity.params, so both
					// entries are put before popActivity opens it.
					MainActivity.params(StoreMain.this).put("store_city", mCountry);
					MainActivity.params(StoreMain.this).put("change_listner", mCityChangeListner);
					NaviActivity.popActivity(StoreCityList.class, "store_city");
				} else if (v.getId() == R.id.btn_search) {
					NaviActivity.startActivity(StoreSearch.class, null);
				}
			}
		};
		
		vTextCity = (TextView)findViewById(R.id.text_city);
		vTextCity.setOnClickListener(clickListner);
		
		findViewById(R.id.btn_search).setOnClickListener(clickListner);
		
		vScrollView = (ScrollView)findViewById(R.id.scrollView);
		vAdView = (ADView)findViewById(R.id.ad_view);
		vAdView.setLayoutParams(new LinearLayout.LayoutParams((int)w, (int)h));
		vAdView.setResource(R.drawable.ad_noimage);
		vAdView.setOnClickListner(new ADView.ADClickListner() {
			public void onClick(int index) {
				// Guards clicks that arrive before any ads are loaded or when the server sent
				// none.
				if (mAds == null || mAds.length() == 0){return;}
				try {
					JSONObject row = mAds.getJSONObject(index);
					// Copied into a final local so the reporting thread below can use it.
					final int id = row.getInt("id");
					startLink(StoreMain.this, row);
					// report the ad click in the background
					new Thread() {
						public void run() {
							String url = "http://api.storeapp.example/client.php?action=ad_img_click&token=" + Cache.getString(StoreMain.this, "login_token");
							url += "&id=" + id;
							Http.requestGet(url, false);
						};
					}.start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// let the scroll view intercept again once the touch leaves the ad banner
		vScrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				vAdView.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		// A touch on the banner stops the parent from intercepting, so horizontal swipes page the
		// banner instead of being taken by the scroll view; returning false keeps normal touch
		// handling.
		vAdView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		mCityChangeListner = new LoadingLayout.LoadingLayoutListner() {
			public void onRef() {
				loadCategory();
			}
		};
		mCategoryChangeListner = new StoreCategoryList.StoreCategoryListListner() {
			public void onChange(JSONObject row) {
				MainActivity.params(StoreMain.this).put("store_list", row);
				NaviActivity.startActivity(StoreList.class, "store_list");
			}
		};
		
		// Starts with empty arrays so length checks and loops work before any reply arrives.
		mCountry = new JSONArray();
		mAds = new JSONArray();
		mCategory = new JSONArray();
		
		// The loading layout's retry restarts the whole chain from loadCity.
		setRefListner(new LoadingLayout.LoadingLayoutListner() {
			public void onRef() {
				loadCity();
			}
		});
		
		loadCity();
	
	}
	
	/**
	 * Caches the row JSON under "pop", then on a worker thread downloads the zip named by its
	 * "zip" field into an image_cache folder named by the MD5 of the URL; an existing folder
	 * counts as already cached.
	 */
	private void popData(final JSONObject row) {
		Cache.set(this, "pop", row.toString());
		new Thread() {
			public void run() {
				try {
					String url = Api.GET_IMG_ROOT(row.getString("zip"));
					String folder = Http.getMD5Str(url);
					String path = Device.getPath("image_cache") + folder + "/";
					String pathAndName = path + "1.zip";
					File d = new File(path);
					// download and unpack only when not cached yet
					if (!d.isDirectory()){
						d.mkdirs();
						Http.downloadZip(url, pathAndName);
						ZipUtil.unzip(pathAndName,path);
						
						File f = new File(pathAndName);
						if (f.exists()){
							f.delete();
						} else {
							d.delete(); // not downloaded: the next call tries again
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void loadCity() {
		// Created on the calling main thread, so handleMessage runs there and may touch views;
		// "ERROR_NETWORK" is the reply string that marks a failed request.
		Handler hand = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String result = (String)msg.obj;

				if (result.equals("ERROR_NETWORK")) {
					setState(LoadingLayout.STATE_NETWORK);
				} else {
					try {
						mCountry = new JSONArray(result);
						loadCategory();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		};
		
		setState(LoadingLayout.STATE_LOADING);
		new Thread() {
			public void run() {
				String url = "http://api.storeapp.example/client.php?action=store_city&token=" + Cache.getString(StoreMain.this, "login_token");
				// Sends the city id cached by the previous loadCategory run.
				url += "&city_id=" + Cache.getInt(StoreMain.this,"city_id");
				
				// Latitude and longitude are added only when a location is known.
				if (MainActivity.location() != null) {
					url += "&lat=" + MainActivity.location().getLatitude() + "&lng=" + MainActivity.location().getLongitude();
				}
				
				String result = Http.requestGet(url, true);

				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			};
		}.start();
		
	}
	
	private void loadCategory() {
		// Stays 0 when no city has selected == 1, and that 0 is then cached and sent.
		int city_id = 0;
		for (int i=0; i<mCountry.length(); i++) {
			try {
				JSONArray cities = mCountry.getJSONObject(i).getJSONArray("city");
				for (int j=0; j<cities.length(); j++) {
					JSONObject o = cities.getJSONObject(j);
					if (o.getInt("selected") == 1) {
						vTextCity.setText(o.getString("name"));
						city_id = o.getInt("id");
						// The break leaves only the inner loop, so if several countries have a
						// selected city, the last one wins for both the label and the id.
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Cached before the request because the worker thread reads city_id back from Cache.
		Cache.set(this, "city_id", city_id);
		setState(LoadingLayout.STATE_LOADING);
		
		Handler hand = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String result = (String)msg.obj;

				if (result.equals("ERROR_NETWORK")) {
					setState(LoadingLayout.STATE_NETWORK);
				} else {
					try {
						JSONObject re =  new JSONObject(result);
						mAds = re.getJSONArray("ad");
						mCategory = re.getJSONArray("category");
						
						// The URLs are built in mAds order, so banner index i maps to mAds row i.
						if (mAds.length() > 0) {
							String[] imgs = new String[mAds.length()];
							for (int i=0; i<mAds.length(); i++) {
								imgs[i] = Api.GET_IMG_ROOT(mAds.getJSONObject(i).getString("img"));
							}
							vAdView.setImages(imgs);
						} else {
							vAdView.setImages(null);
						}
						
						// add a "more" entry when some categories are hidden from the main page
						for (int i=0; i<mCategory.length(); i++) {
							if (mCategory.getJSONObject(i).getInt("main_show") == 0) {
								JSONObject o = new JSONObject();
								o.put("id", 0);
								o.put("name", getString(R.string.store_category_more));
								o.put("img", "more");
								o.put("main_show", 1);
								// The added entry has id 0, which drawCategory treats as
								// open-the-full-list, and img "more", which selects the local
								// drawable. The break means at most one entry is added, and
								// because mCategory is rebuilt from each reply, reloads do not
								// pile up entries.
								mCategory.put(o);
								break;
							}
						}
						
						drawCategory();
						// Read after the grid is drawn, so a missing "pop" object lands in the
						// catch below and clears the cached value, but the categories still show.
						JSONObject pop = re.getJSONObject("pop");
						popData(pop);
						
					} catch (JSONException e) {
						Cache.set(StoreMain.this, "pop", "");
						e.printStackTrace();
					}
					
					// Reached even after a parse failure, so the loading indicator is always
					// cleared once a reply arrives.
					setState(LoadingLayout.STATE_NORMAL);
				}
			};
		};
		
		setState(LoadingLayout.STATE_LOADING);
		new Thread() {
			public void run() {
				String url = "http://api.storeapp.example/client.php?action=store_category&token=" + Cache.getString(StoreMain.this, "login_token");
				url += "&city_id=" + Cache.getInt(StoreMain.this,"city_id");
				
				String result = Http.requestGet(url, true);

				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			};
		}.start();
	
	}
	
	private void drawCategory() {
		View.OnClickListener clickListner = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					JSONObject row = (JSONObject) v.getTag();
					// Id 0 marks the added "more" entry, which opens the full category list with
					// mCategoryChangeListner; any other id opens that category's store list.
					if (row.getInt("id") == 0) {
						MainActivity.params(StoreMain.this).put("store_category", mCategory);
						MainActivity.params(StoreMain.this).put("change_listner", mCategoryChangeListner);
						NaviActivity.popActivity(StoreCategoryList.class, "store_category");
					} else {
						MainActivity.params(StoreMain.this).put("store_list", row);
						NaviActivity.startActivity(StoreList.class, "store_list");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.category_area);
		layout.removeAllViews();
		
		// Runs after removeAllViews, so an empty list leaves the area blank.
		if (mCategory.length() <= 0) {return;}
		
		// lay the buttons out in a grid with equal horizontal gaps
		int layw = (int) (Device.width(this) * 0.9f);
		int btnw = Device.dip2px(this, 94);
		// Worked example at 1080 px width and density 3: layw = 972, btnw = 282, count = 3, layw =
		// 846, wm = (1080 - 846) / 4 = 58, giving columns at x = 58, 398 and 738.
		int count = layw / btnw;
		layw = btnw * count;
		int w = Device.width(this);
		int h = Device.dip2px(this, 120);
		// With no row gap, rows sit directly below each other and y grows by h per row.
		int hm = 0;
		int wm = (w - layw)/(count + 1);
		int ww = Device.dip2px(this, 74);
		int x = wm;
		int y = wm;
		int n = 0;
		
		// The cast requires category_area to sit inside a LinearLayout; its bottom margin matches
		// the horizontal gap.
		LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) layout.getLayoutParams();
		p1.bottomMargin = wm;
		layout.setLayoutParams(p1);
		
		// The same two layout param objects are reused for every button's image and label.
		LinearLayout.LayoutParams imgLP = new LinearLayout.LayoutParams(ww,ww);
		LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		textLP.topMargin = Device.dip2px(this, 5);
		
		
		for (int i = 0; i < mCategory.length(); i++) {
			JSONObject row = null;
			try {
				row = mCategory.getJSONObject(i);
				// Hidden categories are skipped without moving x or n, so the grid has no holes.
				if (row.getInt("main_show") == 0) {continue;}
			} catch (JSONException e1) {
				e1.printStackTrace();
				// A malformed row stops the drawing, and later categories get no buttons.
				return;
			}
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(btnw,h);
			param.leftMargin = x;
			param.topMargin = y;
			
			LayButton btn = new LayButton(this);
			btn.setLayoutParams(param);
			btn.setOrientation(LinearLayout.VERTICAL);
			btn.setGravity(Gravity.CENTER);
			btn.setOnClickListener(clickListner);
			layout.addView(btn);
			
			NetImageView img = new NetImageView(this);
			img.setLayoutParams(imgLP);
			img.setBackgroundResource(R.drawable.style_store_category_outline);
			btn.addView(img);
			
			TextView text = new TextView(this);
			text.setLayoutParams(textLP);
			text.setGravity(Gravity.CENTER);
			text.setMaxLines(1);
			text.setTextSize(14);
			text.setTextColor(0xffffffff);
			btn.addView(text);
			
			try {
				if (row.getString("img").equals("more")) {
					img.setImageResource(R.drawable.store_category_more);
				} else {
					img.setImage(Api.GET_IMG_ROOT(row.getString("img")), R.drawable.store_category_noimage);
				}
				
				text.setText(row.getString("name"));
					
				// The click listener reads this tag to decide which screen to open.
				btn.setTag(row);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			x = x + btnw + wm;
			n ++;
			// After count buttons, the position wraps back to the left edge of a new row.
			if (n == count) {n = 0; x = wm; y = y + h + hm;}
		}
		
		
	}
	
	protected void onPause() {
		// Stops the banner timer so no ticks are posted while the screen is paused.
		stop();
		super.onPause();
	}

	// advances the ad banner on each timer tick
	Handler timeHand = new Handler() {
		public void handleMessage(Message msg) {
			vAdView.page();
		}
	};
	TimerTask task = null;
	Timer timer = null;
	protected void onResume() {
		start();
		super.onResume();
	}

	/**
	 * Cancels any running timer and task first, so repeated calls never stack timers. It then
	 * schedules a daemon timer whose first tick comes after 4 s and repeats every 4 s. The task
	 * runs on the timer thread, so it only posts to timeHand instead of touching the view.
	 */
	public void start() {
        if (timer != null) {
        	timer.cancel();
        	timer = null;
        }
        if (task != null) {
        	task.cancel();
        	task = null;
        }
        task = new TimerTask() {
            @Override
            public void run() {
            	timeHand.sendEmptyMessage(0);
            }
        };
        timer = new Timer(true);
        timer.schedule(task, 4000, 4000);
    }

    /**
     * Safe to call repeatedly; the null checks make a second call a no-op.
     */
    public void stop() {
        if (timer != null) {
        	timer.cancel();
        	timer = null;
        }
        if (task != null) {
        	task.cancel();
        	task = null;
        }
    }
}
