/*
 * Lets the user pick a single city from a grouped JSON list and signals the change. onCreate takes
 * the group array and a LoadingLayout.LoadingLayoutListner from the MainActivity.params store and
 * removes both; the array's key comes from the "data_key" extra and the listener's key is
 * "change_listner". Each group object supplies a "name" header and a "city" array. Each city entry
 * carries a "name" and a "selected" flag, where 1 shows the check mark. onChildClick makes the
 * tapped city the only selected one across all groups, calls onRef and closes the screen.
 */
package net.melterex.tongtongtongv5.tab1;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.Navigation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreCityList extends BaseActivity implements
		ExpandableListView.OnChildClickListener {

	ExpandableListView vListView;
	JSONArray mData;
	Adapter mAdapter;
	LoadingLayout.LoadingLayoutListner mCityChangeListner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_expan_listview);

		Navigation vNav = (Navigation) findViewById(R.id.navigation);
		vNav.title.setText(R.string.city_title);

		String key = getIntent().getStringExtra("data_key");
		mData = (JSONArray) MainActivity.params(this).get(key);
		MainActivity.params(this).remove(key);

		mCityChangeListner = (LoadingLayout.LoadingLayoutListner) MainActivity.params(this)
				.get("change_listner");
		MainActivity.params(this).remove("change_listner");

		mAdapter = new Adapter();

		vListView = (ExpandableListView) findViewById(R.id.listview);
		// No expand arrow is drawn, since groups can never stay collapsed.
		vListView.setGroupIndicator(null);
		vListView.setAdapter(mAdapter);
		vListView.setOnChildClickListener(this);
		// groups stay expanded: a collapsed group is expanded again
		vListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				vListView.expandGroup(groupPosition);
			}
		});
		// Expands every group once at start; the collapse listener above keeps them open
		// afterwards.
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			vListView.expandGroup(i);
		}

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view,
			int groupPosition, int childPosition, long id) {

		try {
			JSONObject item = mData.getJSONObject(groupPosition).getJSONArray(
					"city").getJSONObject(childPosition);

			int selected = item.getInt("selected");

			// Tapping the city that is already selected does nothing and leaves the screen open.
			if (selected != 1) {
				// Clears the flag on every city in every group first, so exactly one city ends up
				// selected, even when the old choice sat in another group.
				for (int i = 0; i < mData.length(); i++) {

					JSONArray cities = mData.getJSONObject(i).getJSONArray(
							"city");
					for (int x = 0; x < cities.length(); x++) {
						JSONObject city = cities.getJSONObject(x);
						city.put("selected", 0);
					}
				}

				// Inside this branch selected is never 1, so this always writes 1; for example, a
				// city with selected 0 becomes 1.
				item.put("selected", selected == 1 ? 0 : 1);

				mAdapter.notifyDataSetChanged();

				if (mCityChangeListner != null) {
					// onRef carries no data; the new choice is held only in the updated selected
					// flags of mData.
					mCityChangeListner.onRef();
				}

				onBackPressed();

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returning false reports the click as not consumed by this handler.
		return false;
	}

	class Adapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			try {
				return mData.getJSONObject(groupPosition).getJSONArray("city");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(StoreCityList.this, R.layout.cell_city, null);
			}

			try {
				JSONObject item = mData.getJSONObject(groupPosition)
						.getJSONArray("city").getJSONObject(childPosition);
				((TextView) view.findViewById(R.id.ct_title)).setText(item
						.getString("name"));

				// The check mark is visible only when the flag equals exactly 1; any other value
				// hides it.
				view.findViewById(R.id.ic_check).setVisibility(
						item.getInt("selected") == 1 ? View.VISIBLE
								: View.INVISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			try {
				// A group without a "city" array throws, the exception is logged, and the group
				// shows no children.
				return mData.getJSONObject(groupPosition).getJSONArray("city")
						.length();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			try {
				return mData.getJSONObject(groupPosition);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public int getGroupCount() {
			return mData.length();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(StoreCityList.this, R.layout.cell_city_head,
						null);
			}
			try {
				JSONObject item = mData.getJSONObject(groupPosition);
				((TextView) view.findViewById(R.id.ct_title)).setText(item
						.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable, otherwise ExpandableListView does not deliver
			// onChildClick.
			return true;
		}

	}
}
