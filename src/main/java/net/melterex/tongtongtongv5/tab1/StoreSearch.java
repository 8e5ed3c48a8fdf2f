/*
 * Search entry screen built on one expandable list that shows one of two things. The home view has
 * groups of server-provided tag cells, then a search-history group that ends in a clear row. While
 * the user types, it shows instead a single group of keyword hints fetched from the server.
 * mShowHint decides which adapter is attached and which list child clicks index into, and
 * notifyListView must follow every data change. Every search path goes through search(), which
 * records the keyword in the cached history and opens the result list; a row with a positive id
 * opens the store directly instead.
 */
package net.melterex.tongtongtongv5.tab1;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.WordWrapView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSearch extends BaseActivity {
    EditText vInput;
    ExpandableListView vListView;

    Adapter mAdapter;
    HintAdapter mHintAdapter;
    /**
     * One inner list per expandable group, each holding prebuilt child views; server groups come
     * first and, while mHaveHistory is true, the last group is the history list whose final view
     * is the clear-history row.
     */
    ArrayList<ArrayList<View>> mData;
    /**
     * Raw hint rows from the hint request, read for id, keyword, title and count; shown only
     * through HintAdapter.
     */
    ArrayList<JSONObject> mHintData;

    /**
     * Last non-blank text that triggered a hint request; a text event carrying the same string
     * does not refetch. Reset to empty when the field is blanked or back dismisses hints.
     */
    String mInput;
    boolean mShowHint = false;
    /**
     * True while the last mData group is the history group; search() and clearHistory() rely on it
     * to remove exactly that group and no server group.
     */
    boolean mHaveHistory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tab1_store_search);

        mInput = "";

        vInput = (EditText) findViewById(R.id.input);
        vInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank is judged after trim, so whitespace-only text takes the else branch and
                // restores the home list; any other string differing from mInput refetches, e.g.
                // "a" then "a " both request hints.
                if (s.toString().trim().length() > 0 && !s.toString().equals(mInput)) {
                    mInput = s.toString();
                    loadHint();
                } else if (s.toString().trim().length() == 0) {
                    mInput = "";
                    mShowHint = false;
                    // The hint adapter may be attached, so the main adapter is put back before
                    // refreshing.
                    vListView.setAdapter(mAdapter);
                    notifyListView();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vInput.getText().toString().trim().equals("")) {
                    // Blank or whitespace-only input only shows a toast.
                    Toast.makeText(StoreSearch.this, R.string.search_hint, 2000).show();
                } else {
                    // The untrimmed text is passed, so surrounding spaces become part of the
                    // stored and requested keyword.
                    search(vInput.getText().toString());
                }
            }
        });

        mHintData = new ArrayList<>();
        mData = new ArrayList<>();
        mAdapter = new Adapter();
        mHintAdapter = new HintAdapter();

        vListView = (ExpandableListView) findViewById(R.id.listview);
        // Group rows are only spacer views, so no expand indicator is drawn.
        vListView.setGroupIndicator(null);
        vListView.setAdapter(mAdapter);

        // Re-expanding on every collapse keeps all children visible at all times.
        vListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                vListView.expandGroup(groupPosition);
            }
        });

        vListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // In hint mode there is a single group, so childPosition indexes mHintData
                // directly; a positive id is a store, otherwise the row's keyword is searched.
                if (mShowHint) {
                    JSONObject row = mHintData.get(childPosition);
                    try {
                        if (row.getInt("id") > 0) {
                            NaviActivity.startActivity(StoreView.class, row.getInt("id") + "");
                        } else {
                            search(row.getString("keyword"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // In home mode only the history group reacts here; tag cells in server groups
                    // handle taps through tagClick. The last child of the history group is the
                    // clear row.
                    if (groupPosition == mData.size() - 1 && mHaveHistory) {
                        if (childPosition == mData.get(groupPosition).size() - 1) {
                            clearHistory();
                        } else {
                            // History cells carry their keyword as the tag set in loadHistory.
                            String keyword = (String) v.getTag();
                            search(keyword);
                        }
                    }
                }
                return false;
            }
        });

        // History is appended first; loadData's handler inserts server groups by index in front of
        // it, whenever the response arrives.
        loadHistory();
        loadData();
    }

    /**
     * Stores the keyword at the front of the cached history, rebuilds the history group, hides the
     * keyboard and opens the result list for the keyword.
     */
    private void search(String keyword) {
        String search_history = Cache.getString(this, "search_history");
        // An empty cached string is treated as an empty JSON array.
        if (search_history.equals("")) {
            search_history = "[]";
        }

        try {
            // Starting with the keyword puts it first, skips its older duplicate and caps the list
            // at five. Example: ["b","a","c","d","e"] with "a" gives ["a","b","c","d","e"]; with
            // "z" the loop breaks at "e", giving ["z","b","a","c","d"].
            JSONArray newArray = new JSONArray();
            newArray.put(keyword);
            JSONArray history_array = new JSONArray(search_history);
            for (int i = 0; i < history_array.length(); i++) {
                if (newArray.length() < 5) {
                    String str = history_array.getString(i);
                    if (!str.equals(keyword)) {
                        newArray.put(str);
                    }
                } else {
                    break;
                }
            }
            Cache.set(this, "search_history", newArray.toString());

            // The old history group is dropped so that loadHistory's append leaves exactly one
            // history group at the end of mData.
            if (mHaveHistory) {
                mData.remove(mData.size() - 1);
            }

            loadHistory();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(vInput.getWindowToken(), 0);

        NaviActivity.startActivity(StoreSearchList.class, keyword);
    }

    /**
     * Stores an empty string, which later reads treat as "[]", and removes the last group, which
     * is the history group because only its clear row calls this.
     */
    private void clearHistory() {
        mHaveHistory = false;
        Cache.set(this, "search_history", "");
        mData.remove(mData.size() - 1);
        vListView.setAdapter(mAdapter);
        notifyListView();
    }

    /**
     * Refreshes whichever adapter mShowHint selects and expands every group, since groups added by
     * the loads arrive collapsed.
     */
    private void notifyListView() {
        if (mShowHint) {
            mHintAdapter.notifyDataSetChanged();
            for (int i = 0; i < mHintAdapter.getGroupCount(); i++) {
                vListView.expandGroup(i);
            }
        } else {
            mAdapter.notifyDataSetChanged();
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                vListView.expandGroup(i);
            }
        }
    }

    /**
     * Fetches hints for mInput on a worker thread; the Handler, created on the calling UI thread,
     * replaces mHintData and attaches the hint adapter only when rows came back, else the main
     * one.
     */
    private void loadHint() {
        Handler hand = new Handler() {
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                try {
                    JSONArray arr = new JSONArray(result);
                    mHintData.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject row = arr.getJSONObject(i);
                        mHintData.add(row);
                    }
                    if (mHintData.size() > 0) {
                        mShowHint = true;
                        vListView.setAdapter(mHintAdapter);
                    } else {
                        mShowHint = false;
                        vListView.setAdapter(mAdapter);
                    }

                    notifyListView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                // mInput is read when the thread runs, so the request uses the latest text at that
                // moment; location is appended only when known.
                String url = "http://api.shop.example/client.php?action=store_search_hint&token=" + Cache.getString(StoreSearch.this, "login_token");
                url += "&city_id=" + Cache.getInt(StoreSearch.this, "city_id");
                try {
                    // UTF-8 URL encoding keeps non-ASCII and reserved characters intact in the
                    // query string.
                    url += "&keyword=" + URLEncoder.encode(mInput, "utf-8");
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
     * Builds one cell per cached keyword; with at least one entry it appends them plus a clear row
     * as a new last group and sets mHaveHistory, otherwise mData and the flag are left unchanged.
     */
    private void loadHistory() {
        ArrayList<View> arr = new ArrayList<>();

        String search_history = Cache.getString(this, "search_history");
        if (search_history.equals("")) {
            search_history = "[]";
        }
        try {
            JSONArray history_array = new JSONArray(search_history);
            for (int i = 0; i < history_array.length(); i++) {
                String str = history_array.getString(i);
                View v = View.inflate(this, R.layout.cell_search_history, null);
                ((TextView) v.findViewById(R.id.tv_title)).setText(str);
                v.setTag(str);
                arr.add(v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (arr.size() > 0) {
            mHaveHistory = true;
            arr.add(View.inflate(this, R.layout.cell_search_history_clear, null));
            mData.add(arr);
        }
        notifyListView();
    }

    /**
     * Fetches the home groups; each server group becomes a single child view holding its title and
     * a word-wrapping row of tag TextViews.
     */
    private void loadData() {
        Handler hand = new Handler() {
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                try {
                    JSONArray arr = new JSONArray(result);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.getJSONObject(i);
                        View v = View.inflate(StoreSearch.this, R.layout.cell_search, null);

                        ((TextView) v.findViewById(R.id.tv_title)).setText(c.getString("title"));

                        WordWrapView layout = (WordWrapView) v.findViewById(R.id.nl_layout);
                        JSONArray items = c.getJSONArray("item");
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject row = items.getJSONObject(j);
                            TextView itm = new TextView(StoreSearch.this);
                            // Store tags (id > 0) get one text color and keyword tags another, the
                            // same split the hint rows use.
                            itm.setTextColor(row.getInt("id") > 0 ? 0xFFCC6666 : 0xFF4B4B4B);
                            itm.setTextSize(14);
                            itm.setBackgroundResource(R.drawable.r_search_item_normal);
                            itm.setText(row.getString("title"));
                            // The JSON row rides on the view so tagClick can choose between
                            // opening a store and searching.
                            itm.setTag(row);
                            itm.setOnClickListener(tagClick);
                            layout.addView(itm);
                        }

                        ArrayList<View> ar = new ArrayList<>();
                        ar.add(v);
                        // Inserting at index i rather than appending keeps server groups ahead of
                        // the history group added earlier.
                        mData.add(i, ar);
                    }
                    notifyListView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                String url = "http://api.shop.example/client.php?action=store_search_main&token=" + Cache.getString(StoreSearch.this, "login_token");
                url += "&city_id=" + Cache.getInt(StoreSearch.this, "city_id");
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
     * Same store-or-keyword choice as a hint click, driven by the row stored in the tag.
     */
    View.OnClickListener tagClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject row = (JSONObject) v.getTag();
            try {
                if (row.getInt("id") > 0) {
                    NaviActivity.startActivity(StoreView.class, row.getInt("id") + "");
                } else {
                    search(row.getString("keyword"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onBackPressed() {
        System.out.println(mShowHint);
        // Back while hints show returns to the home list instead of leaving; mInput is cleared so
        // retyping the same text refetches.
        if (mShowHint) { // 显示提示列表
            mInput = "";
            mHintData.clear();
            mShowHint = false;

            vListView.setAdapter(mAdapter);

            notifyListView();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Serves mData; group views are spacers and child views are the prebuilt views themselves.
     */
    class Adapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mData.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = new View(StoreSearch.this);
                v.setBackgroundColor(0xFFF3F3F3);
            }
            // The first group gets a zero-height spacer; later groups get a 6 dip gap converted by
            // Device.dip2px.
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, groupPosition == 0 ? 0 : Device.dip2px(StoreSearch.this, 6)));
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Each child is a unique prebuilt view, so convertView is ignored and the stored view
            // is returned.
            return mData.get(groupPosition).get(childPosition);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }


    /**
     * One invisible group whose children are mHintData rows bound into recycled cell_search_hint
     * views.
     */
    class HintAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mHintData.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mHintData.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = new View(StoreSearch.this);
            }
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = View.inflate(StoreSearch.this, R.layout.cell_search_hint, null);
            }

            JSONObject row = mHintData.get(childPosition);
            try {

                ((TextView) v.findViewById(R.id.tv_title)).setText(row.getString("title"));
                ((TextView) v.findViewById(R.id.tv_count)).setText(row.getString("count"));
                ((TextView) v.findViewById(R.id.tv_title)).setTextColor(row.getInt("id") > 0 ? 0xFFCC6666 : 0xFF4B4B4B);
                // The count view is hidden when the count string is empty.
                v.findViewById(R.id.tv_count).setVisibility(row.getString("count").equals("") ? View.GONE : View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
