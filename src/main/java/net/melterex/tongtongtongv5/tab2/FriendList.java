/*
 * Custom view for the friends tab: a header with add and pending-request controls sits above an
 * expandable list holding one group of friends. Construction inflates the layout, wires the header
 * buttons and child clicks, and starts loadConfirm, whose reply fills mConfirm and redraws the
 * header through drawConfirm. loadData draws the cached friend_list first, then fetches the list
 * on a worker thread, draws it through drawData and caches the raw reply. Rows are handed to
 * FriendConfirm and ChatWindow by storing them in MainActivity.params and passing the key as
 * data_key.
 */
package net.melterex.tongtongtongv5.tab2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendList extends RelativeLayout{

    View vHead;
    ExpandableListView vListView;
    
    ArrayList<FriendListModel> mData;
    Adapter mAdapter;
    
    /**
     * Friend requests from the last non-empty reply; starts empty and is handed to FriendConfirm
     * when the check button is pressed.
     */
    ArrayList<JSONObject> mConfirm;
    
    public FriendList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public FriendList(Context context) {
        super(context);
        init();
    }
    
    /**
     * A view has no resume callback of its own, so this runs only when called; it redraws the
     * header from the requests already held and reloads friends, but does not refetch requests.
     */
    public void onResume(){
        drawConfirm();
        loadData();
    }
    
    private void init(){
        View.inflate(getContext(), R.layout.tab2_friend_list, this);

        vListView = (ExpandableListView) findViewById(R.id.listview);
        // Removes the default expand and collapse indicator from group headers.
        vListView.setGroupIndicator(null);
        
        vHead = View.inflate(getContext(), R.layout.friend_head, null);
        // Added before setAdapter, which older platform versions require for header views.
        vListView.addHeaderView(vHead);
        
        mData = new ArrayList<FriendListModel>();
        mAdapter = new Adapter();
        vListView.setAdapter(mAdapter);
        
        vHead.findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(),FriendAdd.class));
            }
        });
        vHead.findViewById(R.id.btn_check).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current mConfirm list is handed over under confirm_data; FriendConfirm reads
                // it back through the data_key extra and skips its own fetch.
                MainActivity.params(getContext()).put("confirm_data", mConfirm);
                Intent intent = new Intent(getContext(),FriendConfirm.class);
                intent.putExtra("data_key", "confirm_data");
                getContext().startActivity(intent);
            }
        });
        
        // groups stay expanded
        vListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Re-expanding inside the collapse callback undoes any tap on a group header.
                vListView.expandGroup(groupPosition);
            }
        });
        
        vListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // getChild yields the friend's JSONObject, which ChatWindow receives under
                // user_data.
                JSONObject obj = (JSONObject) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                MainActivity.params(getContext()).put("user_data", obj);
                Intent intent = new Intent(getContext(),ChatWindow.class);
                intent.putExtra("data_key", "user_data");
                getContext().startActivity(intent);
                return false;
            }
        });
        
        mConfirm = new ArrayList<JSONObject>();
        loadConfirm();
    }
    
    // shows the first pending friend request in the header
    private void drawConfirm(){
        boolean have = false;
        for (JSONObject row : mConfirm) {
            try {
                // Rows without a status are logged and skipped; e.g. with statuses S, W, W the
                // second row is shown.
                if(row.getString("status").equals("W")){
                    ((NetImageView)vHead.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")));
                    ((TextView)vHead.findViewById(R.id.tv_check)).setText(row.getString("name")+" "+getContext().getString(R.string.fr_add_one));
                    have = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With no W row, the divider and the check button are hidden.
        vHead.findViewById(R.id.line).setVisibility(have?View.VISIBLE:View.GONE);
        vHead.findViewById(R.id.btn_check).setVisibility(have?View.VISIBLE:View.GONE);
    }
    
    private void loadConfirm(){
        Handler hand = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                if(!result.equals("ERROR_NETWORK")){
                    try {
                        JSONArray arr = new JSONArray(result);
                        // An empty array keeps the previously loaded requests.
                        if(arr.length()>0){
                            mConfirm.clear();
                            for (int i=0;i<arr.length();i++) {
                                mConfirm.add(arr.getJSONObject(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The header is redrawn after any non-network reply, parse errors included.
                    drawConfirm();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                String url = "http://api.example/client.php?action=friend_confirm&token="+Cache.getString(getContext(), "login_token");
                String result = Http.requestGet(url, false);
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            }
        }.start();
    }
    
    private void drawData(JSONArray arr){
        // Rebuilds from scratch, so each call replaces the previous groups.
        mData.clear();
        
        FriendListModel grp = new FriendListModel();
        grp.tag = getContext().getString(R.string.fr_tag);
        // Every friend goes into one group titled with fr_tag; an entry that is not an object is
        // logged and skipped.
        for (int i=0;i<arr.length();i++) {
            try {
                grp.items.add(arr.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mData.add(grp);
        
        mAdapter.notifyDataSetChanged();
        // New groups start collapsed, so each one is expanded here; with the single group this
        // expands index 0.
        for (int i=0;i<mAdapter.getGroupCount();i++) {
            vListView.expandGroup(i);
        }
    }
    
    private void loadData(){
        Handler hand = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                if(!result.equals("ERROR_NETWORK")){
                    try {
                        JSONArray arr = new JSONArray(result);
                        drawData(arr);
                        // Caching after drawData means only a reply that parsed as an array
                        // overwrites the cache.
                        Cache.set(getContext(), "friend_list", result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // A non-empty cached list is drawn first so friends appear before the request returns; the
        // fresh reply then redraws over it.
        String str = Cache.getString(getContext(), "friend_list");
        if(!str.equals("")){
            try {
                drawData(new JSONArray(str));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        new Thread(){
            @Override
            public void run() {
                String url = "http://api.example/client.php?action=friend_list&token="+Cache.getString(getContext(), "login_token");
                String result = Http.requestGet(url, false);
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            }
        }.start();
    }
    
    /**
     * Serves mData as groups and their JSON rows as children; ids are all 0 and not stable.
     */
    class Adapter extends BaseExpandableListAdapter{

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = View.inflate(getContext(), R.layout.cell_friend_list, null);
            }
            JSONObject row = mData.get(groupPosition).items.get(childPosition);
            try {
                ((NetImageView)convertView.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")));
                ((TextView)convertView.findViewById(R.id.tv_name)).setText(row.getString("name"));
                // Only "M" selects the male icon; other values show the female one.
                convertView.findViewById(R.id.ic_sex).setBackgroundResource(row.getString("sex").equals("M")?R.drawable.ic_sex_m:R.drawable.ic_sex_f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mData.get(groupPosition).items.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if(convertView==null){
                // Group headers reuse the cell_city_head layout, with the group tag as the title.
                convertView = View.inflate(getContext(), R.layout.cell_city_head, null);
            }
            ((TextView)convertView.findViewById(R.id.ct_title)).setText(mData.get(groupPosition).tag);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children have to be selectable for the child-click listener to open the chat.
            return true;
        }
    }
    
    /**
     * One list section: tag is the header text and items holds the friend rows.
     */
    class FriendListModel{
        public String tag="";
        public ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    }
}
