/*
 * Shows a store's cuphone entries from the server as a list and lets the user save each one.
 * loadData fetches a JSON array on a worker thread and hands it to a main-thread Handler, which
 * sets the loading layout's state and swaps in the array the adapter reads. Each row's save button
 * carries its row object as a tag; tapping an unsaved row calls save, which on success flips that
 * same object's saved field to 1 and redraws the list. After the first successful save a help
 * dialog is shown if the cached flag is still 0.
 */
package net.melterex.tongtongtongv5.tab1;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.HelpDialog;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.Navigation;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuphoneList extends BaseActivity
{
    ListView vListView;
    JSONArray mData;
    Adapter mAdapter;
    int mStoreId;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_listview);
        
        Navigation nav = (Navigation)findViewById(R.id.navigation);
        nav.title.setText(R.string.cuphone_title);

        vListView = (ListView)findViewById(R.id.listview);
        vListView.setDividerHeight(0);
        vListView.setBackgroundColor(0xffffffff);

        // Here the extra is only the store id as a number; a non-numeric value makes parseInt
        // throw.
        String key = getIntent().getStringExtra("data_key");

        mStoreId = Integer.parseInt(key);

        mData = new JSONArray();
        mAdapter = new Adapter();
        vListView.setAdapter(mAdapter);

        // Pull-to-refresh and the retry action of the loading layout both run a full reload.
        setRefListner(new LoadingLayout.LoadingLayoutListner()
        {
            @Override
            public void onRef()
            {
                loadData();
            }
        });

        loadData();
    }

    private void loadData()
    {
        final Handler hand = new Handler()
        {
            public void handleMessage(Message msg)
            {
                String result = (String) msg.obj;
                // "ERROR_NETWORK" shows the network state, and an empty array or empty body shows
                // the no-data state; anything else replaces mData whole and redraws. If that text
                // fails to parse, the earlier rows stay while the state is already normal.
                if(result.equals("ERROR_NETWORK"))
                {
                    setState(LoadingLayout.STATE_NETWORK);
                }
                else if (result.equals("[]") || result.equals(""))
                {
                    setState(LoadingLayout.STATE_NODATA);
                }
                else
                {
                    setState(LoadingLayout.STATE_NORMAL);
                    try {
                        mData = new JSONArray(result);
                        mAdapter.notifyDataSetChanged();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        setState(LoadingLayout.STATE_LOADING);

        Thread thread = new Thread(){
            public void run(){
                String url = "http://v5.tongtongtong.net/client.php?action=cuphone_list";
                // The login token is read from the cache on the worker thread and sent in the
                // query string with the store id.
                url += "&token=" + Cache.getString(CuphoneList.this, "login_token");
                url += "&store_id=" + mStoreId;
                String result = Http.requestGet(url, false);
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            }
        };
        thread.start();
    }

    View.OnClickListener btnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is the row object set in getView, so it always matches the row currently
            // bound to this recycled button.
            JSONObject row = (JSONObject)v.getTag();
            try
            {
                // A saved row ignores taps. Taps before the reply arrives still see saved != 1 and
                // each start another request.
                if(row.getInt("saved") != 1)
                    save(row);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    };

    private void save(final JSONObject row)
    {

        final String token = Cache.getLoginToken(this, null);
        // Without a cached login token nothing is sent and nothing is shown.
        if(token != null)
        {
            final Handler hand = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    String result = (String) msg.obj;
                    try{
                        // A reply that is not JSON, such as "ERROR_NETWORK", throws here and is
                        // only logged, so the user sees nothing.
                        JSONObject re = new JSONObject(result);
                        if(re.getInt("code") == 0)
                        {
                            // row is the same object held in mData, so changing it in place is
                            // enough for the redraw to show the saved look.
                            row.put("saved", 1);
                            mAdapter.notifyDataSetChanged();

                            // The help image name is built from the nation string; because the
                            // flag is set to 1 after every success, the dialog shows only while it
                            // is still 0.
                            if(Cache.getInt(CuphoneList.this, "cuphone_save_help") == 0 )
                            {
                                String img = "help_cuphone_save_" + getString(R.string.nation)+".png";
                                HelpDialog dialog = new HelpDialog(CuphoneList.this, img,
                                        getString(R.string.cuphone_help));
                                dialog.show();
                            }
                            Cache.set(CuphoneList.this, "cuphone_save_help", 1);
                        }

                        // The server message is toasted whether or not the save succeeded.
                        if (!re.getString("message").equals(""))
                            Toast.makeText(CuphoneList.this, re.getString("message"), 2000).show();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            Thread thread = new Thread()
            {
                public void run()
                {
                    String url = "http://v5.tongtongtong.net/client.php?action=save_cuphone&token=" + token;

                    try
                    {
                        // If the row has no id the exception is logged and the request goes out
                        // without cuphone_id.
                        url += "&cuphone_id="+row.getInt("id");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    String result = Http.requestGet(url, false);
                    Message msg = new Message();
                    msg.obj = result;
                    hand.sendMessage(msg);
                }
            };
            thread.start();
        }

    }
    
    /**
     * Reads mData directly, so replacing mData in loadData followed by notifyDataSetChanged is all
     * a refresh needs.
     */
    class Adapter extends BaseAdapter
    {
        public int getCount()
        {
            return mData.length();
        }

        /**
         * Returns null when the entry is missing or is not an object.
         */
        public Object getItem(int i)
        {
            JSONObject jsonObject;
            try
            {
                jsonObject = mData.getJSONObject(i);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                jsonObject = null;
            }
            return jsonObject;
        }

        public long getItemId(int i)
        {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            if(convertView == null)
            {
                // The click listener is set only when a row view is first inflated; recycled views
                // keep it and get a fresh tag on every bind.
                convertView = View.inflate(CuphoneList.this, R.layout.cell_cuphone_list, null);
                convertView.findViewById(R.id.btn_save).setOnClickListener(btnClick);
            }
            try
            {
                JSONObject row = mData.getJSONObject(position);
                convertView.findViewById(R.id.btn_save).setTag(row);
                ((NetImageView)convertView.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")), R.drawable.store_list_noimage);
                ((TextView)convertView.findViewById(R.id.cuphone_title)).setText(row.getString("title"));
                ((TextView)convertView.findViewById(R.id.cuphone_subtitle)).setText(row.getString("subtitle"));
                ((TextView)convertView.findViewById(R.id.cuphone_memo)).setText(row.getString("memo"));

                // Both branches set background, text, color and icon, so a recycled view never
                // keeps the look of its previous row.
                if(row.getInt("saved") == 1)
                {
                    ((TextView)convertView.findViewById(R.id.text_save)).setTextColor(0xff999999);
                    ((TextView)convertView.findViewById(R.id.text_save)).setText(R.string.cuphone_downd);
                    convertView.findViewById(R.id.icon_save).setBackgroundResource(R.drawable.ic_down_gray);
                    convertView.findViewById(R.id.btn_save).setBackgroundColor(0xffffffff);
                }
                else{
                    convertView.findViewById(R.id.btn_save).setBackgroundResource(R.drawable.cellbg_f8);
                    ((TextView)convertView.findViewById(R.id.text_save)).setTextColor(0xff3f3f3f);
                    ((TextView)convertView.findViewById(R.id.text_save)).setText(R.string.cuphone_down);
                    convertView.findViewById(R.id.icon_save).setBackgroundResource(R.drawable.ic_down);
                }

            }
            catch (JSONException e)
            {
                // A missing field stops binding midway, leaving the rest of the row showing the
                // values of the row it last held.
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
