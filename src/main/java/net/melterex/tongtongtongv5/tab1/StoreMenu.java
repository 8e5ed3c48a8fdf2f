/*
 * Shows one store's menu as swipeable pages, one page per category. loadData fetches the menu on a
 * worker thread and passes the response string to a Handler, which sets the loading state, shows
 * the store title and calls drawData. drawData builds, in a single loop, a grid of category
 * buttons and one ExpandableListView per category, so a button's id, its pager position and its
 * list index all equal the category's index in mData. The page listener, button clicks and item
 * clicks rely on that shared index. Tapping a dish stores its category's item array in
 * MainActivity.params and opens ImageViewActivity with the key.
 */
package net.melterex.tongtongtongv5.tab1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.ImageViewActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.MenuItem;
import net.melterex.tongtongtongv5.views.Navigation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreMenu extends BaseActivity {
	Navigation vNavigation;
	/* 头部分类按钮组件 */
	RelativeLayout vCategoryLayout;

	ViewPager vViewPaper;
	MyPagerAdapter mPagerAdapter;

	/**
	 * One list view per category, in the same order as mData; the pager adapter shows these views
	 * directly.
	 */
	ArrayList<View> mListViews;

	/**
	 * Menu categories from the last successful load; empty until the response arrives, so the page
	 * listener loops zero times before then.
	 */
	JSONArray mData;
	float mLastX;
	float mLastY;

	int mStoreId;
	int mImageWidth;
	int mImageHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab1_store_menu);
		// The store id arrives as a string extra and must be numeric, or parseInt throws here.
		String paramKey = getIntent().getStringExtra("data_key");
		mStoreId = Integer.parseInt(paramKey);
		
		vNavigation = (Navigation) findViewById(R.id.navigation);
		vNavigation.left_button.setVisibility(View.VISIBLE);
		vNavigation.left_button.setBackgroundResource(R.drawable.style_btn_list);
		// The listener reads vCategoryLayout only when clicked, which is after the assignment a
		// few lines below.
		vNavigation.left_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vCategoryLayout.setVisibility(vCategoryLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		vCategoryLayout = (RelativeLayout) findViewById(R.id.category_layout);

		/*
			数据结构如下
			{
				name: '分类',
				item: [
					{
						title: '主标题',
						subtitle: '副标题',
						thum: 缩略图路径
					} ... ...
				]
			} ... ...
		*/
		mData = new JSONArray();
		mListViews = new ArrayList<View>();

		vViewPaper = (ViewPager) findViewById(R.id.view_pager);
		mPagerAdapter = new MyPagerAdapter();
		vViewPaper.setAdapter(mPagerAdapter);
		vViewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Button ids were set to category indexes in drawData, so findViewById(i) finds the
			// i-th button and only the selected page's button is drawn dark.
			public void onPageSelected(int position) {
				for (int i = 0; i < mData.length(); ++i) {
					Button btn = (Button) vCategoryLayout.findViewById(i);
					btn.setTextColor(i == position ? 0xff4B4B4B : 0xff999999);
				}
			}
		});

		/* 计算菜单图片的尺寸 */
		float wWidth = Device.width(this);
		float pa = Device.dip2px(this, 43);
		float iw = (wWidth - pa) / 2;
		float ih = iw * 0.727272f;
		mImageWidth = (int) iw;
		mImageHeight = (int) ih;

		setRefListner(new LoadingLayout.LoadingLayoutListner() {
			public void onRef() {
				loadData();
			}
		});
		// Also runs when the loading layout asks for a refresh, through the listener above.
		loadData();
	}

	private void drawData() {
		float wWidth = Device.width(this);
		int dip2px = Device.dip2px(this, 10);

		try {
			float left = dip2px;
			float top = 0;
			float padding = dip2px;
			int itemInLine = 3;
			// Three buttons per row, with four gaps of padding (both edges plus two between
			// buttons). At 1080px and 30px padding, itemWidth is (1080 - 120) / 3 = 320. left goes
			// 30, 380, 730, then 1080; 1080 + 30 >= 1080, so the fourth button wraps to a new row.
			float itemWidth = (wWidth - padding * 4) / itemInLine;
			float itemHeight = itemWidth * 0.2443f;

			vCategoryLayout.removeAllViews();
			for (int i = 0; i < mData.length(); ++i) {
				JSONObject row = mData.getJSONObject(i);
				/* 如果按钮绘制越过最右侧，就换行 */
				if (left + padding >= wWidth) {
					left = padding;
					top += itemHeight + padding;
				}
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) itemWidth, (int) itemHeight);
				param.leftMargin = (int) left;
				param.topMargin = (int) top;

				Button btn = new Button(this);
				btn.setLayoutParams(param);
				btn.setPadding(0, 0, 0, 0);
				btn.setBackgroundResource(R.drawable.style_btn_send_code);
				btn.setGravity(Gravity.CENTER);
				btn.setTextSize(12);
				// Page 0 is shown first after loading, so its button starts highlighted.
				btn.setTextColor(i == 0 ? 0xff4B4B4B : 0xff999999);
				btn.setText(row.getString("name"));
				btn.setId(i);
				btn.setOnClickListener(categoryClick);
				vCategoryLayout.addView(btn);

				left += itemWidth + padding;

				/* 绘制一个分页的内容 */
				ExpandableListView listView = new ExpandableListView(this);
				listView.setGroupIndicator(null);
				listView.setOnGroupCollapseListener(callapse);
				listView.setAdapter(new Adapter(row));
				// Each adapter has exactly one group, and it is opened at once so the dish rows
				// show without a tap.
				listView.expandGroup(0);
				listView.setBackgroundColor(0xffffffff);
				listView.setDividerHeight(0);

				mListViews.add(listView);
			}
		}

		catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even if a JSONException stopped the loop early, so the pager shows whatever views
		// were added before the failure.
		mPagerAdapter.notifyDataSetChanged();
	}

	/* 按下顶部分类按钮，执行跳转 */
	View.OnClickListener categoryClick = new View.OnClickListener() {
		public void onClick(View v) {
			vViewPaper.setCurrentItem(v.getId(), true);
		}
	};

	/* 分组被折叠时，立即重新展开，使其始终保持展开 */
	ExpandableListView.OnGroupCollapseListener callapse = new ExpandableListView.OnGroupCollapseListener() {
		public void onGroupCollapse(int groupPosition) {
			// The listener is shared by every page. It assumes the collapsed list belongs to the
			// current page and finds that list by the pager's current index.
			ExpandableListView listView = (ExpandableListView) mListViews.get(vViewPaper.getCurrentItem());
			listView.expandGroup(groupPosition);
		}
	};

	class MyPagerAdapter extends PagerAdapter {
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Pages are the list views themselves, so the object returned by instantiateItem is the
		 * view.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}
	}

	/**
	 * Shows one category as a single group: its header carries the category name and its children
	 * are rows of two dishes.
	 */
	class Adapter extends BaseExpandableListAdapter {
		JSONObject mObj;

		public Adapter(JSONObject obj) {
			mObj = obj;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		public int getChildrenCount(int groupPosition) {
			int i = 10;
			try {
				int len = mObj.getJSONArray("item").length();
				// (len + 1) / 2 is integer division, so ceil has nothing to round. len 5 gives 3
				// rows and len 4 gives 2. If the item array cannot be read, the count stays at 10.
				i = (int) Math.ceil((len + 1) / 2);
			}

			catch (JSONException e) {
				e.printStackTrace();
			}
			return i;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Image sizes and click listeners are set only when a cell is inflated; recycled cells
			// keep them.
			if (convertView == null) {
				convertView = View.inflate(StoreMenu.this, R.layout.cell_menu, null);
				MenuItem item1 = (MenuItem) convertView.findViewById(R.id.item1);
				MenuItem item2 = (MenuItem) convertView.findViewById(R.id.item2);

				LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) item1.image.getLayoutParams();
				lParam.width = mImageWidth;
				lParam.height = mImageHeight;
				item1.image.setLayoutParams(lParam);

				LinearLayout.LayoutParams rParam = (LinearLayout.LayoutParams) item2.image.getLayoutParams();
				rParam.width = mImageWidth;
				rParam.height = mImageHeight;
				item2.image.setLayoutParams(rParam);

				item1.setOnClickListener(itemClick);
				item2.setOnClickListener(itemClick);
			}

			MenuItem item1 = (MenuItem) convertView.findViewById(R.id.item1);
			MenuItem item2 = (MenuItem) convertView.findViewById(R.id.item2);

			try {
				JSONArray item = mObj.getJSONArray("item");
				// Row c shows items 2c and 2c + 1. For row 2 of a five-item list, lp is 4 and rp
				// is 5, which is past the end, so the right cell is hidden.
				int lp = childPosition * 2;
				int rp = lp + 1;

				// INVISIBLE rather than GONE keeps the left cell at half width.
				item2.setVisibility(rp >= item.length() ? View.INVISIBLE : View.VISIBLE);

				JSONObject row = item.getJSONObject(lp);
				item1.image.setImage(Api.GET_IMG_ROOT(row.getString("thum")), R.drawable.menu_no_image);
				item1.title.setText(row.getString("title"));
				item1.subtitle.setText(row.getString("subtitle"));
				// The tag holds the item's index as a string, which itemClick uses as the hand-off
				// key.
				item1.setTag(lp + "");

				if (rp < item.length()) {
					row = item.getJSONObject(rp);
					item2.image.setImage(Api.GET_IMG_ROOT(row.getString("thum")), R.drawable.menu_no_image);
					item2.title.setText(row.getString("title"));
					item2.subtitle.setText(row.getString("subtitle"));
					item2.setTag(rp + "");
				}

			}

			catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		public Object getGroup(int groupPosition) {
			return null;
		}

		public int getGroupCount() {
			return 1;
		}

		public long getGroupId(int groupPosition) {
			return 0;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(StoreMenu.this, R.layout.cell_menu_head, null);
			}

			try {
				((TextView) convertView.findViewById(R.id.ct_title)).setText(mObj.getString("name"));
			}
			
			catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	View.OnClickListener itemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String key = (String) v.getTag();
				// The category is taken from the current page, which is the page holding the
				// tapped cell.
				JSONObject row = mData.getJSONObject(vViewPaper.getCurrentItem());
				JSONArray item = row.getJSONArray("item");
				// The whole item array is shared under the index key, and the same key is passed
				// as data_key to the next screen.
				MainActivity.params(StoreMenu.this).put(key, item);

				Intent intent = new Intent(StoreMenu.this, ImageViewActivity.class);
				intent.putExtra("data_key", key);
				intent.putExtra("title", row.getString("name"));
				startActivity(intent);
			}

			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private void loadData() {
		// Created on the calling thread, which is the main thread when called from onCreate, so
		// handleMessage can touch views safely.
		final Handler hand = new Handler() {
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				// These three strings are the outcomes the handler tells apart; any other text is
				// parsed as an object with a title and a menu array.
				if (result.equals("ERROR_NETWORK")) {
					setState(LoadingLayout.STATE_NETWORK);
				}

				else if (result.equals("[]") || result.equals("")) {
					setState(LoadingLayout.STATE_NODATA);
				}

				else {
					setState(LoadingLayout.STATE_NORMAL);
					try {
						JSONObject re = new JSONObject(result);
						vNavigation.title.setText(re.getString("title"));
						mData = re.getJSONArray("menu");
						drawData();
					}

					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		};

		setState(LoadingLayout.STATE_LOADING);
		new Thread() {
			public void run() {
				// The request carries the cached login token and the store id parsed in onCreate.
				String url = "http://api.menuapp.example/client.php?action=store_menu&token=" + Cache.getString(StoreMenu.this, "login_token");
				url += "&store_id=" + mStoreId;
				String result = Http.requestGet(url, false);
				Message msg = new Message();
				// The raw response crosses to the handler as the message object.
				msg.obj = result;
				hand.sendMessage(msg);
			}
		}.start();
	}
}
