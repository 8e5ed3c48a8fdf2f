/*
 * Shows a list of categories handed over by the launching screen and reports the tapped one back.
 * onCreate takes a JSONArray and a StoreCategoryListListner out of the MainActivity.params store
 * and removes both; the array's key comes from the "data_key" extra and the listener's key is the
 * fixed "change_listner". The inner Adapter renders each entry's "name". onItemClick passes the
 * tapped JSON object to the listener and then closes the screen.
 */
package net.melterex.tongtongtongv5.tab1;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.views.Navigation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreCategoryList extends BaseActivity implements
		AdapterView.OnItemClickListener {

	ListView vListView;
	JSONArray mData;
	Adapter mAdapter;
	StoreCategoryListListner mCategoryChangeListner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_listview);

		Navigation vNav = (Navigation) findViewById(R.id.navigation);
		vNav.title.setText(R.string.category_title);

		String key = getIntent().getStringExtra("data_key");
		mData = (JSONArray) MainActivity.params(this).get(key);
		// Entries are removed as soon as they are read, so the caller has to store the array and
		// the listener again before every launch.
		MainActivity.params(this).remove(key);

		mCategoryChangeListner = (StoreCategoryListListner) MainActivity
				.params(this).get("change_listner");
		MainActivity.params(this).remove("change_listner");

		mAdapter = new Adapter();

		vListView = (ListView) findViewById(R.id.listview);
		vListView.setAdapter(mAdapter);
		vListView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// position indexes mData directly, matching the adapter's rows, so tapping row 0
			// delivers the first array element.
			JSONObject item = mData.getJSONObject(position);

			if (mCategoryChangeListner != null) {
				mCategoryChangeListner.onChange(item);
			}

			// Runs after the listener call, so the listener sees the choice before this screen is
			// left.
			onBackPressed();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mData.length() - 1; // the last entry is StoreMain's own "more" tile
		}

		@Override
		public Object getItem(int position) {
			try {
				return mData.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0l;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(StoreCategoryList.this, R.layout.cell_city, null);
			}
			try {
				JSONObject item = mData.getJSONObject(position);
				((TextView) view.findViewById(R.id.ct_title)).setText(item
						.getString("name"));
				// The check mark is always hidden here, unlike the city list, because a category
				// entry carries no selected flag.
				view.findViewById(R.id.ic_check).setVisibility(View.INVISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	public interface StoreCategoryListListner {
		public void onChange(JSONObject category);
	}
}
