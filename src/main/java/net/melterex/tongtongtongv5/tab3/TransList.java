/*
 * Shows two transaction-record lists as swipeable pages under a pair of tab buttons. onCreate
 * builds one TransListPay and one TransListUse view once and hands them to MyPagerAdapter through
 * the shared mListViews list. It keeps the tab look in step with the visible page: a tab click
 * calls setPage and then scrolls the pager, and a swipe reaches setPage through onPageSelected.
 */
package net.melterex.tongtongtongv5.tab3;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.R;

/**
 * 交易记录界面
 */
public class TransList extends BaseActivity {

	ViewPager vViewPaper;
	MyPagerAdapter mPagerAdapter;
	/**
	 * Holds the two page views in pager order, the pay list at index 0 and the use list at 1,
	 * which matches the indexes the tab buttons and setPage use.
	 */
	ArrayList<View> mListViews;

	TransListPay vPay;
	TransListUse vUse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab3_trans);

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_left:
					setPage(0);
					vViewPaper.setCurrentItem(0, true);
					break;
				case R.id.btn_right:
					setPage(1);
					vViewPaper.setCurrentItem(1, true);
					break;
				case R.id.btn_close:
					onBackPressed();
					break;
				}
			}
		};

		findViewById(R.id.btn_left).setOnClickListener(onClick);
		findViewById(R.id.btn_right).setOnClickListener(onClick);
		findViewById(R.id.btn_close).setOnClickListener(onClick);

		vPay = new TransListPay(this);
		vUse = new TransListUse(this);

		mListViews = new ArrayList<View>();
		mListViews.add(vPay);
		mListViews.add(vUse);

		// 页面切换
		vViewPaper = (ViewPager) findViewById(R.id.view_pager);
		mPagerAdapter = new MyPagerAdapter();
		vViewPaper.setAdapter(mPagerAdapter);
		// The page listener is attached after this call, so this call does not reach setPage, and
		// the starting tab look comes from the layout.
		vViewPaper.setCurrentItem(0);
		vViewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setPage(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Marks the left tab when i is 0 and the right tab for any other value, setting text color and
	 * underline together so they never disagree.
	 */
	private void setPage(int i) {
		((Button) findViewById(R.id.btn_left)).setTextColor(i == 0 ? 0xfff08182
				: 0xff6e6e6e);
		((Button) findViewById(R.id.btn_right)).setTextColor(i == 0 ? 0xff6e6e6e
				: 0xfff08182);

		findViewById(R.id.line_left).setBackgroundColor(
				i == 0 ? 0xfff18183 : 0x00000000);
		findViewById(R.id.line_right).setBackgroundColor(
				i == 0 ? 0x00000000 : 0xfff18183);
	}

	// viewPaper适配器
	class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		/**
		 * Adds the prebuilt view and returns that same view as the page key, which is what lets
		 * isViewFromObject compare by identity; views are never recreated, so a page keeps its
		 * loaded rows when the pager removes it and adds it again.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}
	}

}
