/*
 * Shows a paged list of rows fetched from the server with the saved login token, and lets the user
 * delete a row after confirming in an action sheet or open the store screen for that row's store
 * id. loadData runs the request on a background thread and hands the response string to a Handler
 * made on the UI thread. That handler updates mData, the loading-layout state and the paging
 * fields, and the adapter reads mData directly. mLoadingPage blocks overlapping loads and mPageEnd
 * stops further pages; pull-to-refresh and the loading layout's listener reset both. removeItem
 * uses the same thread-then-handler pattern.
 */
package net.melterex.tongtongtongv5.tab3;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.ActionSheet;
import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.tab1.StoreView;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.Navigation;
import net.melterex.tongtongtongv5.views.NetImageView;
import net.melterex.tongtongtongv5.views.ReloadListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuphoneRev extends BaseActivity{

    ReloadListView vListView;
    Adapter mAdapter;

    /**
     * Rows in the order the server returned them, shared by the adapter and both handlers; it is
     * only changed inside handleMessage, so always on the UI thread.
     */
    ArrayList<JSONObject> mData;

    int mReloadPage;
    /**
     * Page currently being requested, or 0 when idle; loadData refuses to start while it is
     * non-zero.
     */
    int mLoadingPage;
    /**
     * Set once a response shows there are no more rows, either an empty "[]" or a page shorter
     * than Api.PAGE_LIMIT.
     */
    boolean mPageEnd;

    /**
     * Last page that parsed successfully; onNext asks for the page after it.
     */
    int mCurrentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigation_reloadlistview);

        Navigation nav = (Navigation) findViewById(R.id.navigation);
        nav.title.setText(R.string.t3_5);

        mData = new ArrayList<JSONObject>();
        mAdapter = new Adapter();
        vListView = (ReloadListView) findViewById(R.id.listview);
        vListView.setAdapter(mAdapter);

        vListView.setonRefreshListener(new ReloadListView.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                // Clearing both guards lets loadData(1) go through even after the list reached its
                // last page.
                mLoadingPage = 0;
                mPageEnd = false;
                loadData( 1 );
            }

            @Override
            public void onNext() {
                // For example, after page 2 parsed, mCurrentPage is 2 and this requests page 3;
                // the call is ignored while a load is pending or after the end was reached.
                loadData( mCurrentPage + 1);
            }
        });

        // Same reset as pull-to-refresh, wired to the loading layout's listener so the first page
        // can be fetched again from its error or empty state.
        setRefListner(new LoadingLayout.LoadingLayoutListner() {
            @Override
            public void onRef() {
                mLoadingPage = 0;
                mPageEnd = false;
                loadData(1);
            }
        });

        loadData(1);
    }

    /**
     * Fetches one page and merges it into mData; page 1 replaces the current rows, and any other
     * page appends to them.
     */
    private void loadData( final int page){

        if(mLoadingPage != 0){ return; }

        if(mPageEnd){ return; }

        mLoadingPage = page;

        // The full-screen loading state is used only when nothing is listed yet; while paging, the
        // existing rows stay visible.
        if(mData.size() == 0){
            setState(LoadingLayout.STATE_LOADING); // loading
        }
        
        // The Handler binds to the looper of the thread that calls loadData, which is the UI
        // thread for every caller here, so handleMessage may touch mData and views.
        final Handler hand = new Handler(){ 
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;

                setState(LoadingLayout.STATE_NORMAL); // normal

                // When rows are already shown, a network error is silent and the list stays as it
                // was.
                if(result.equals("ERROR_NETWORK")){
                    if(mData.size() == 0){
                        setState(LoadingLayout.STATE_NETWORK); // network error
                    }
                    
                }else if(result.equals("") && mData.size() == 0){
                    setState(LoadingLayout.STATE_NODATA); // empty
                    
                }else{
                    // An empty array means this page has no rows; on a page-1 refresh the old rows
                    // are dropped, so the list ends up empty.
                    if(result.equals("[]")){ 
                        mPageEnd  = true;
                        if(page == 1){ mData.clear(); }
                        if(mData.size() == 0){
                            setState(LoadingLayout.STATE_NODATA); // empty
                        }

                    }else{
                        try {
                            
                            if(page == 1){ 
                                // On a refresh with rows on screen, the old rows are cleared
                                // before appending, and the refresh control is closed here.
                                if(mData.size() > 0){
                                    mData.clear();
                                    Toast.makeText( CuphoneRev.this, R.string.reload , 2000).show();
                                    vListView.onRefreshComplete();
                                }
                            }

                            JSONArray re = new JSONArray( result );

                            for(int i = 0; i < re.length(); i++){
                                mData.add(re.getJSONObject(i));
                            }

                            // A short page marks the end; for example, if PAGE_LIMIT were 20 and 7
                            // rows came back, no later onNext call would fetch anything.
                            if(re.length() < Api.PAGE_LIMIT){ mPageEnd = true; }

                            // Updated only after a successful parse, so a malformed response
                            // leaves the next onNext asking for the same page again.
                            mCurrentPage = page;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                
                // Cleared on every branch, errors included, so the next load is allowed to run.
                mLoadingPage = 0;

                mAdapter.notifyDataSetChanged();
            };
        };

        new Thread(){
            public void run() {
                // The token is read from Cache when the thread runs, and the page number is added
                // as a query parameter.
                String url = "http://api.shop.example/client.php?action=cuphone_rev_list&token=" + Cache.getString(CuphoneRev.this, "login_token");
                url = url + "&page=" + page;

                String result = Http.requestGet(url, false);

                // The raw response travels to the UI thread as msg.obj.
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            };
        }.start();
    }

    /**
     * Sends a delete request for the row's id; if the server answers with code 0, that same row
     * object is removed from the list.
     */
    private void removeItem( final JSONObject row ){
        final Handler hand = new Handler(){ 
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                if(result.equals("ERROR_NETWORK")){
                    Toast.makeText( CuphoneRev.this, R.string.more_net, 2000).show();
                }else{
                    try {
                        JSONObject re = new JSONObject( result );
                        if(re.getInt("code") == 0){
                            // JSONObject keeps Object's equals, so this removes by identity; it
                            // works because the button tag holds the same instance that mData
                            // holds.
                            mData.remove(row);
                            mAdapter.notifyDataSetChanged();
                        }
                        // Any non-empty server message is shown, whether or not the delete
                        // succeeded.
                        if(!re.getString("message").equals("")){
                            Toast.makeText( CuphoneRev.this, re.getString("message") , 2000).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            };
        };

        new Thread(){
            public void run() {
                String url =  "http://api.shop.example/client.php?action=cuphone_rev_delete&token=" + Cache.getString(CuphoneRev.this, "login_token");
                try {
                    // If the row has no integer id, the request is still sent without the id
                    // parameter.
                    url = url + "&id=" + row.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String result =  Http.requestGet(  url , false );
                
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            };
        }.start();
    }

    /**
     * Reads mData live, so notifyDataSetChanged after any change to mData is enough to redraw.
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
        public View getView(int position, View view, ViewGroup parent) {
            // A view is inflated only when none is recycled, so the shared btnClick is attached
            // once per view; which row it acts on comes from the tags set below.
            if(view == null){
                view = View.inflate( CuphoneRev.this, R.layout.cell_cuphone, null);
                view.findViewById(R.id.btn_remove).setOnClickListener(btnClick);
                view.findViewById(R.id.btn_store).setOnClickListener(btnClick);
            }

            JSONObject row = mData.get(position);

            // A missing key throws and skips the remaining fields, leaving the values the recycled
            // view already had.
            try {
                ((NetImageView)view.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")), R.drawable.store_list_noimage);
                ((TextView)view.findViewById(R.id.cuphone_title)).setText(row.getString("title"));
                ((TextView)view.findViewById(R.id.cuphone_subtitle)).setText(row.getString("subtitle"));
                ((TextView)view.findViewById(R.id.cuphone_memo)).setText(row.getString("memo"));
                ((NetImageView)view.findViewById(R.id.image_qr)).setImage(Api.GET_IMG_ROOT(row.getString("img_qr")) );

                // The status label is hidden when its text is empty, and its color is parsed only
                // when it is non-empty; the state color is always parsed.
                view.findViewById(R.id.tv_status).setVisibility(  row.getString("status").equals("") ? View.GONE  : View.VISIBLE  );

                ((TextView)view.findViewById(R.id.tv_status)).setText(row.getString("status"));
                if(!row.getString("status").equals("")) ((TextView)view.findViewById(R.id.tv_status)).setBackgroundColor(Color.parseColor(row.getString("status_color"))  );

                ((TextView)view.findViewById(R.id.tv_state)).setText(row.getString("state"));
                ((TextView)view.findViewById(R.id.tv_state)).setBackgroundColor(Color.parseColor(row.getString("state_color"))  );

                ((TextView)view.findViewById(R.id.tv_store_name)).setText(row.getString("store_name"));
            
                // Tags are reset on every bind because recycled views move between rows; btnClick
                // reads the row back from them.
                view.findViewById(R.id.btn_remove).setTag(row);
                view.findViewById(R.id.btn_store).setTag(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return view;
        }
        
    }


    /**
     * One listener serves both buttons of every cell and dispatches on the view id.
     */
    View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final JSONObject row = (JSONObject) view.getTag();
            if(view.getId() == R.id.btn_remove){
                // A one-entry action sheet acts as the delete confirmation; index 0 is that entry.
                ActionSheet ac = new ActionSheet( CuphoneRev.this, new String[]{ CuphoneRev.this.getString(R.string.delete) } );
                ac.setItemChangeListner(new ActionSheet.ItemChangeListner() {
                    @Override
                    public void onChange(int index) { 
                        if(index == 0){
                            removeItem(row);
                        }
                    }
                });
                ac.show();
                
            }else if(view.getId() == R.id.btn_store){
                Intent intent = new Intent( CuphoneRev.this, StoreView.class );
                try {
                    // The store id is passed as a string extra under "data_key".
                    intent.putExtra( "data_key",  row.getInt("store_id")  + ""  );
                    
                    startActivity( intent );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }

        }
    }; 

}
