/*
 * Shows store results for the keyword passed in the "data_key" intent extra. loadData runs on
 * create and on the loading layout's refresh callback. It sets the loading state and fetches on a
 * worker thread; a main-thread handler rebuilds mData, adding a formatted distance per row, and
 * switches to the normal, no-data or network-error state. A tap on a row opens that store by id.
 */
package net.melterex.tongtongtongv5.tab1;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSearchList extends BaseActivity {
    /**
     * Result rows as returned by the server, each given an extra "area" key holding the distance
     * text or an empty string.
     */
    ArrayList<JSONObject> mData;
    Adapter mAdapter;
    String mKeyword;

    ListView vListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tab1_store_search_list);

        mKeyword = getIntent().getStringExtra("data_key");
        vListView = (ListView) findViewById(R.id.listview);
        mData = new ArrayList<>();
        mAdapter = new Adapter();

        vListView.setAdapter(mAdapter);
        vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject row = mData.get(position);
                try {
                    NaviActivity.startActivity(StoreView.class, row.getInt("id") + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The loading layout's refresh action reruns the whole request.
        setRefListner(new LoadingLayout.LoadingLayoutListner() {
            @Override
            public void onRef() {
                loadData();
            }
        });

        loadData();
    }

    private void loadData() {
        setState(LoadingLayout.STATE_LOADING);
        Handler hand = new Handler() {
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                // A result equal to "ERROR_NETWORK" is taken as a network failure and shows the
                // network state instead of parsing.
                if (result.equals("ERROR_NETWORK")) {
                    setState(LoadingLayout.STATE_NETWORK);
                } else {
                    try {
                        JSONArray arr = new JSONArray(result);
                        // Cleared only after the array parses, so an unparsable response keeps the
                        // previous rows.
                        mData.clear();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);

                            // Defaulting "area" to empty keeps getView's getString("area") from
                            // throwing when no distance is computed.
                            row.put("area", "");
                            // A zero latitude or longitude is treated as a store without
                            // coordinates, so no distance is shown.
                            if (MainActivity.location() != null && row.getDouble("lat") != 0 && row.getDouble("lng") != 0) {
                                float[] results = new float[1];
                                // distanceBetween writes meters into results[0], truncated to an
                                // int before formatting, e.g. 1234.7 becomes 1234.
                                Location.distanceBetween(row.getDouble("lat"), row.getDouble("lng"),
                                        MainActivity.location().getLatitude(), MainActivity.location().getLongitude(), results);
                                row.put("area", StringUtil.areaFormat((int) results[0]));
                            }

                            mData.add(row);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If parsing failed before any row was added, the no-data state is shown.
                    if (mData.size() > 0) {
                        setState(LoadingLayout.STATE_NORMAL);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        setState(LoadingLayout.STATE_NODATA);
                    }
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                String url = "http://api.shop.example/client.php?action=store_search_list&token=" + Cache.getString(StoreSearchList.this, "login_token");
                url += "&city_id=" + Cache.getInt(StoreSearchList.this, "city_id");
                try {
                    // The keyword is UTF-8 URL encoded; location is appended only when known.
                    url += "&keyword=" + URLEncoder.encode(mKeyword, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (MainActivity.location() != null) {
                    url += "&lat=" + MainActivity.location().getLatitude() + "&lng=" + MainActivity.location().getLongitude();
                }
                String result = Http.requestGet(url, true);
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Binds recycled cell_store_list views from mData rows.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = View.inflate(StoreSearchList.this, R.layout.cell_store_list, null);
            }
            JSONObject row = mData.get(position);
            // Image paths go through Api.GET_IMG_ROOT with a placeholder drawable; the name color
            // and hidden icon layout are set on every bind, so recycled views always show the same
            // values.
            try {
                ((NetImageView) v.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")), R.drawable.store_list_noimage);
                ((TextView) v.findViewById(R.id.store_name)).setText(row.getString("name"));
                ((TextView) v.findViewById(R.id.store_subtitle)).setText(row.getString("subtitle"));
                ((TextView) v.findViewById(R.id.store_memo)).setText(row.getString("memo"));
                ((TextView) v.findViewById(R.id.store_area)).setText(row.getString("area"));

                ((TextView) v.findViewById(R.id.store_name)).setTextColor(0xFF4B4B4B);
                ((LinearLayout) v.findViewById(R.id.icon_layout)).setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return v;
        }
    }
}
