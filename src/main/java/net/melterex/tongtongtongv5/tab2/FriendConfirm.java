/*
 * Shows incoming friend requests and lets the user accept, refuse or delete each one. The list
 * either comes from MainActivity.params under the key passed as the data_key extra, or, without a
 * key, starts empty and is fetched by loadData. The yes and no buttons and the long-press delete
 * sheet all call friendControl. It sends the choice on a worker thread and, on code 0, updates or
 * removes the row in mData before refreshing the adapter. While the activity lives, a reload hook
 * on the application object lets other code refetch the list.
 */
package net.melterex.tongtongtongv5.tab2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.ActionSheet;
import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.LocationApplication;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.Navigation;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendConfirm extends BaseActivity{

    /**
     * Request rows as sent by the server, each read for id, img, name, confirm, sex and status;
     * rows with status W still show the yes and no buttons.
     */
    ArrayList<JSONObject> mData;
    Adapter mAdapter;
    ListView vListView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_listview);
        
        ((Navigation)findViewById(R.id.navigation)).title.setText(R.string.fr_confirm_title);
        vListView = (ListView) findViewById(R.id.listview);
        
        String paramKey = getIntent().getStringExtra("data_key");
        // A missing or empty key means nothing was handed over, so the list is fetched here; a
        // handed-over list is not refetched until reload runs.
        if(paramKey!=null&&!paramKey.equals("")){
            // Unchecked cast: the map entry has to be an ArrayList of JSONObject, which is what
            // FriendList stores under confirm_data.
            mData = (ArrayList<JSONObject>) MainActivity.params(this).get(paramKey);
        }else{
            mData = new ArrayList<JSONObject>();
            loadData();
        }
        mAdapter = new Adapter();
        vListView.setAdapter(mAdapter);
        
        vListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Captured as final so the sheet callback acts on the row that was pressed, even
                // if the list changes before an item is chosen.
                final JSONObject row = mData.get(position);
                ActionSheet s = new ActionSheet(FriendConfirm.this, new String[]{getString(R.string.delete)});
                s.setItemChangeListner(new ActionSheet.ItemChangeListner() {
                    @Override
                    public void onChange(int index) {
                        // The sheet has a single item, so index 0 is delete, sent as mode R.
                        if(index==0){
                            friendControl("R", row);
                        }
                    }
                });
                s.show();
                return false;
            }
        });
        
        LocationApplication global = (LocationApplication)getApplication();
        // Registered on the application object so code outside this screen can ask for a refetch;
        // onDestroy clears it so it stops pointing at this activity once it is destroyed.
        global.friendConfirm = new FriendConfirmListner() {
            @Override
            public void reload() {
                loadData();
            }
        };
    }
    
    @Override
    protected void onDestroy() {
        LocationApplication global = (LocationApplication)getApplication();
        global.friendConfirm = null;
        super.onDestroy();
    }
    
    private void loadData(){
        Handler hand = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                // Network errors leave both the list and the adapter untouched.
                if(!result.equals("ERROR_NETWORK")){
                    try {
                        JSONArray arr = new JSONArray(result);
                        // Only a non-empty array replaces the rows; a reply of [] keeps the
                        // current ones, e.g. three requests already shown stay visible.
                        if(arr.length()>0){
                            mData.clear();
                            for (int i=0;i<arr.length();i++) {
                                mData.add(arr.getJSONObject(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Refreshes even after a parse error, in which case the rows are unchanged.
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                String url = "http://api.example/client.php?action=friend_confirm&token="+Cache.getString(FriendConfirm.this, "login_token");
                String result = Http.requestGet(url, false);
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            }
        }.start();
    }
    
    /**
     * Allows one friendControl request at a time; taps while one is running are dropped, and the
     * flag clears as soon as any reply arrives.
     */
    boolean mRun = false;
    private void friendControl(final String mode, final JSONObject row){
        if(mRun) return;
        mRun = true;
        final Handler hand = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                mRun = false;
                String result = (String) msg.obj;
                if(result.equals("ERROR_NETWORK")){
                    Toast.makeText(FriendConfirm.this, R.string.more_net, 2000).show();
                }else{
                    try {
                        JSONObject re = new JSONObject(result);
                        // On success, S and F rewrite status in place so getView swaps the buttons
                        // for the status text, and R drops the row; e.g. accepting a W row makes
                        // it show the accepted string.
                        if(re.getInt("code")==0){
                            if(mode.equals("S")){
                                row.put("status", "S");
                            }else if(mode.equals("F")){
                                row.put("status", "F");
                            }else if(mode.equals("R")){
                                mData.remove(row);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        if(!re.getString("message").equals("")){
                            Toast.makeText(FriendConfirm.this, re.getString("message"), 2000).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                String url = "http://api.example/client.php?action=friend_confirm_set&token="+Cache.getString(FriendConfirm.this, "login_token");
                try {
                    // If the row has no integer id, the exception is only logged and the request
                    // is sent without an id parameter.
                    url+="&id="+row.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                url+="&mode="+mode;
                String result = Http.requestGet(url, false);
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            }
        }.start();
    }
    
    // "S" accepts the request, "F" refuses it
    View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject row = (JSONObject) v.getTag();
            // Any button other than btn_yes, which here means btn_no, is sent as F.
            String mode = v.getId()==R.id.btn_yes?"S":"F";
            friendControl(mode,row);
        }
    };
    
    /**
     * Adapts mData for the list view; every item id is 0.
     */
    class Adapter extends BaseAdapter{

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
            // Listeners are attached only when a cell is inflated because mClick reads the row
            // from the button tag, and the tags are rebound below on every call since cells are
            // recycled.
            if(convertView==null){
                convertView = View.inflate(FriendConfirm.this, R.layout.cell_friend_confirm, null);
                convertView.findViewById(R.id.btn_yes).setOnClickListener(mClick);
                convertView.findViewById(R.id.btn_no).setOnClickListener(mClick);
            }
            JSONObject row = mData.get(position);
            convertView.findViewById(R.id.btn_yes).setTag(row);
            convertView.findViewById(R.id.btn_no).setTag(row);
            try {
                ((NetImageView)convertView.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")));
                ((TextView)convertView.findViewById(R.id.tv_name)).setText(row.getString("name"));
                ((TextView)convertView.findViewById(R.id.tv_confirm)).setText(row.getString("confirm"));
                convertView.findViewById(R.id.ic_sex).setBackgroundResource(row.getString("sex").equals("M")?R.drawable.ic_sex_m:R.drawable.ic_sex_f);
                // W rows show the buttons; any other status hides them and shows S as accepted and
                // everything else, e.g. F, as refused.
                if(row.getString("status").equals("W")){
                    convertView.findViewById(R.id.btn_yes).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.btn_no).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.tv_status).setVisibility(View.GONE);
                }else{
                    convertView.findViewById(R.id.btn_yes).setVisibility(View.GONE);
                    convertView.findViewById(R.id.btn_no).setVisibility(View.GONE);
                    convertView.findViewById(R.id.tv_status).setVisibility(View.VISIBLE);
                    ((TextView)convertView.findViewById(R.id.tv_status)).setText(row.getString("status").equals("S")?R.string.fr_add_s:R.string.fr_add_f);
                }
            } catch (JSONException e) {
                // A missing field stops filling the cell at that point, and the partly filled view
                // is still returned.
                e.printStackTrace();
            }
            return convertView;
        }
    }
    
    /**
     * Callback the application object holds while the confirm screen is open; reload refetches the
     * request list.
     */
    public interface FriendConfirmListner{
        public void reload();
    }
}
