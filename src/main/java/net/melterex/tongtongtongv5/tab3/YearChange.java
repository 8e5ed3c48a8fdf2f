/*
 * Dialog that lists every year from START_YEAR through the current year and reports the one
 * tapped. onCreate stretches the dialog to the screen, fills mData, scrolls the list to mYear and
 * has Adapter color that year. onItemClick passes the tapped year to the listener set by
 * setItemChangeListner and then closes the dialog.
 */
package net.melterex.tongtongtongv5.tab3;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Device;

public class YearChange extends AlertDialog implements AdapterView.OnItemClickListener {

	ListView vListView;
	Adapter mAdapter;
	Context mContext;

	int[] mData;
	int mYear;

	static final int START_YEAR = 1940;

	public interface ItemChangeListner {
		public void onChange(int year);
	}

	ItemChangeListner listner;

	public void setItemChangeListner(ItemChangeListner l) {
		listner = l;
	}

	/**
	 * Leaves mYear at 0, so no year is colored and the list opens at START_YEAR.
	 */
	protected YearChange(Context context) {
		super(context);
		mContext = context;
	}

	public YearChange(Context context, int year) {
		super(context);
		mContext = context;
		mYear = year;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.year_change);
		setCanceledOnTouchOutside(true);

		// 弹框适应屏幕大小
		LinearLayout parent = (LinearLayout) findViewById(R.id.parent_view);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) parent
				.getLayoutParams();
		// Sizing the root view to the device makes it cover the screen, so touches reaching it
		// close the dialog through the listener below.
		param.width = Device.width(mContext);
		param.height = Device.height(mContext);
		parent.setLayoutParams(param);
		parent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					dismiss();
				}
				// Returning false lets the touch continue to other handlers after the dismiss.
				return false;
			}
		});

		// 初始化数据
		Calendar c = Calendar.getInstance();
		int curYear = c.get(Calendar.YEAR);
		// One entry per year with both ends included, so index k holds START_YEAR + k; an mYear of
		// START_YEAR + 10 gives seYear 10, while an mYear outside the range leaves seYear at 0.
		int len = curYear - START_YEAR + 1;
		mData = new int[len];
		int index = 0;
		int seYear = 0;
		for (int i = START_YEAR; i <= curYear; i++) {
			mData[index] = i;
			if (i == mYear) {
				seYear = index;
			}
			index++;
		}

		// listView初始化
		vListView = (ListView) findViewById(R.id.listview);
		mAdapter = new Adapter();
		vListView.setAdapter(mAdapter);
		vListView.setOnItemClickListener(this);
		vListView.setSelection(seYear);
	}

	class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mData.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.cell_year, null);
			}
			int year = mData[position];
			((TextView) convertView.findViewById(R.id.tv_title))
					.setText(year + "");

			// Colors apply only when a year was given: the first color for the chosen year, the
			// second for the rest.
			if (mYear > 0) {
				((TextView) convertView.findViewById(R.id.tv_title))
						.setTextColor(year == mYear ? 0xff333333 : 0xff999999);
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A null listener is allowed; the dialog then just closes.
		if (listner != null) {
			listner.onChange(mData[position]);
		}
		dismiss();
	}

}
