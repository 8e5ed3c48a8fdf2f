/*
 * Shows one page of the translator picker: a list of translators fetched page by page from the
 * server. The first row is a local placeholder with an empty phone. loadData runs the GET on a
 * worker thread and merges the JSON reply on the UI thread through a Handler. mLoadingPage acts as
 * the in-flight guard and mPageEnd stops further paging; pull-to-refresh and the overlay retry
 * both reset these and reload page 1. Tapping a row stores it as tUser (null for the placeholder),
 * reports it to the listener and closes the activity. The adapter marks the selected row by
 * comparing phone numbers.
 */
package net.melterex.tongtongtongv5.tab2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.NetImageView;
import net.melterex.tongtongtongv5.views.ReloadListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslatorListFree extends RelativeLayout {
    private LoadingLayout loadingLayout = null;
    ArrayList<JSONObject> mData;
    Adapter mAdapter;
    ReloadListView vListView;

    /**
     * Page number currently being fetched; 0 means no request is in flight, and loadData refuses
     * to start while it is non-zero.
     */
    int mLoadingPage;
    /**
     * Last page successfully merged into mData; onNext asks for the one after it.
     */
    int mCurrentPage;
    int mReloadPage;
    /**
     * Set once a page comes back empty or short; further loads are ignored until a refresh clears
     * it.
     */
    boolean mPageEnd;

    String type;

    JSONObject tUser = null;
    TranslatorList.TranslatorListListner mListner = null;

    /**
     * Fields are stored before init because init starts the first load, which reads type, and the
     * rows, which read tUser.
     */
    public TranslatorListFree(Context context, JSONObject t, TranslatorList.TranslatorListListner l, String tp) {
        super(context);
        tUser = t;
        mListner = l;
        type = tp;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.tab3_trans_pay, this);
        mData = new ArrayList<JSONObject>();
        mAdapter = new Adapter();
        vListView = (ReloadListView) findViewById(R.id.listview);
        vListView.setAdapter(mAdapter);
        vListView.setonRefreshListener(new ReloadListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both guards are reset so page 1 loads even if paging had ended or the flag was
                // stuck.
                mLoadingPage = 0;
                mPageEnd = false;
                loadData(1);
            }

            @Override
            public void onNext() {
                // Ignored by loadData while another page is loading or after the last page.
                loadData(mCurrentPage + 1);
            }
        });
        vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject t = (JSONObject) parent.getAdapter().getItem(position);
                try {
                    // The placeholder row has an empty phone and is reported as null; a row
                    // without a phone key throws, is logged, and is passed on as is.
                    if (t.getString("phone").equals("")) t = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                tUser = t;
                // Refreshes the check marks before the listener is told and the activity closes.
                mAdapter.notifyDataSetChanged();
                if (mListner != null) mListner.onSelect(t);
                ((Activity)getContext()).onBackPressed();
            }
        });
        loadData(1);
    }

    private void loadData(final int page) {

        // Guard against overlapping requests; for example, onNext while page 2 is loading sees
        // mLoadingPage == 2 and does nothing.
        if (mLoadingPage == 0 && !mPageEnd) {

            mLoadingPage = page;
            // The full-screen loading overlay appears only for an empty list; otherwise the
            // existing rows stay visible while loading.
            if (mData.size() == 0) setState(LoadingLayout.STATE_LOADING);

            final Handler hand = new Handler() {
                public void handleMessage(Message msg) {
                    String result = (String)msg.obj;
                    setState(LoadingLayout.STATE_NORMAL);
                    // On a network error, the retry overlay covers the list only when there is
                    // nothing to show; existing rows are kept.
                    if (result.equals("ERROR_NETWORK")) {
                        if (mData.size() == 0) setState(LoadingLayout.STATE_NETWORK);
                    } else if (result.equals("") && mData.size() == 0) {
                        setState(LoadingLayout.STATE_NODATA);
                    } else if (result.equals("[]")) {
                        mPageEnd = true;
                        if (page == 1) mData.clear();
                        if (mData.size() == 0) setState(LoadingLayout.STATE_NODATA);
                    } else {
                        try {
                            // A successful page 1 while rows exist is a refresh: old rows are
                            // replaced and the pull indicator is closed.
                            if (page == 1 && mData.size() > 0) {
                                mData.clear();
                                Toast.makeText(getContext(), R.string.reload, 2000).show();
                                vListView.onRefreshComplete();
                            }
                            // Every page 1 starts with the placeholder row, so after a successful
                            // first load the list is never empty.
                            if (page == 1) {
                                JSONObject row = new JSONObject();
                                row.put("phone", "");
                                mData.add(row);
                            }
                            JSONArray re = new JSONArray(result);
                            for(int i = 0; i < re.length(); i++) {
                                mData.add(re.getJSONObject(i));
                            }
                            // A page shorter than Api.PAGE_LIMIT is the last one; for example, 7
                            // rows when the limit is larger stops further onNext loads.
                            if (re.length() < Api.PAGE_LIMIT) {
                                mPageEnd = true;
                            }
                            mCurrentPage = page;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared on every outcome, including parse failures, so later loads are not
                    // blocked.
                    mLoadingPage = 0;
                    mAdapter.notifyDataSetChanged();
                }
            };

            // The URL carries the login token, the page number and, only when set, the type
            // filter.
            new Thread() {
                public void run() {
                    String url = "http://v5.tongtongtong.net/client.php?action=translator_list_free&token="+ Cache.getString(getContext(), "login_token");
                    url += "&page="+ page;
                    if (type != null) url += "&type="+ type;
                    String result = Http.requestGet(url, false);
                    Message msg = new Message();
                    msg.obj = result;
                    hand.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * Binds mData rows into recycled cell views, so every branch below must set each field it
     * uses.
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
        public View getView(int position, View v, ViewGroup parent) {

            if (v == null) {
                v = inflate(getContext(), R.layout.cell_translator, null);
                v.findViewById(R.id.image).setOnClickListener(imgClick);
            }

            JSONObject row = mData.get(position);

            try {
                // A row is checked green when its phone equals the selected translator's; with no
                // selection all rows start gray.
                if (tUser == null) v.findViewById(R.id.ic_check).setBackgroundResource(R.drawable.ic_check_gray);
                else v.findViewById(R.id.ic_check).setBackgroundResource(row.getString("phone").equals(tUser.getString("phone")) ? R.drawable.ic_check_green : R.drawable.ic_check_gray);

                // Placeholder row: a null tag makes the image tap do nothing, the status block is
                // hidden, and fixed text and image are used. With no selection it is the one
                // checked row.
                if (row.getString("phone").equals("")) {
                    v.findViewById(R.id.image).setTag(null);
                    v.findViewById(R.id.statelayout).setVisibility(GONE);
                    ((TextView) v.findViewById(R.id.tv_name)).setText(R.string.t2_trans_rebo);
                    ((TextView) v.findViewById(R.id.tv_content)).setText(R.string.t2_trans_rebo2);

                    ((NetImageView) v.findViewById(R.id.image)).setImageResource(R.drawable.img_trans);
                    v.findViewById(R.id.ic_sex).setBackgroundColor(0);
                    if (tUser == null) v.findViewById(R.id.ic_check).setBackgroundResource(R.drawable.ic_check_green);
                } else {
                    // The row is stored on the image so imgClick can open its details.
                    v.findViewById(R.id.image).setTag(row);
                    v.findViewById(R.id.statelayout).setVisibility(VISIBLE);
                    ((TextView) v.findViewById(R.id.tv_name)).setText(row.getString("name"));
                    ((TextView) v.findViewById(R.id.tv_content)).setText(StringUtil.r2none(row.getString("content")));

                    ((NetImageView) v.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")));
                    v.findViewById(R.id.ic_sex).setBackgroundResource(row.getString("sex").equals("M") ? R.drawable.ic_sex_m : R.drawable.ic_sex_f);
                    v.findViewById(R.id.ic_state).setBackgroundResource(R.drawable.tr_online);
                    ((TextView)v.findViewById(R.id.tv_state)).setText(R.string.trans_status_online);
                    // Status defaults to online; only "OFF" and "BUSY" override it, and any other
                    // value shows online.
                    if (row.getString("status").equals("OFF")) {
                        v.findViewById(R.id.ic_state).setBackgroundResource(R.drawable.tr_offline);
                        ((TextView)v.findViewById(R.id.tv_state)).setText(R.string.trans_status_offline);
                    } else if (row.getString("status").equals("BUSY")) {
                        v.findViewById(R.id.ic_state).setBackgroundResource(R.drawable.tr_busy);
                        ((TextView)v.findViewById(R.id.tv_state)).setText(R.string.trans_status_busy);
                    }
                    // Picks the highest of score1 to score5; strict > keeps the earlier index on
                    // ties. For example, scores 3,7,7,2,5 give mIcons[1] and show 7.
                    int icon = mIcons[0], topScore = row.getInt("score1");
                    if (row.getInt("score2") > topScore) {icon = mIcons[1]; topScore = row.getInt("score2");}
                    if (row.getInt("score3") > topScore) {icon = mIcons[2]; topScore = row.getInt("score3");}
                    if (row.getInt("score4") > topScore) {icon = mIcons[3]; topScore = row.getInt("score4");}
                    if (row.getInt("score5") > topScore) {icon = mIcons[4]; topScore = row.getInt("score5");}
                    v.findViewById(R.id.ic_score).setBackgroundResource(icon);
                    ((TextView) v.findViewById(R.id.tv_score)).setText(topScore +"");

                    v.findViewById(R.id.ic_text).setBackgroundResource(row.getString("work_text").equals("Y") ? R.drawable.tr_text_se : R.drawable.tr_text);
                    v.findViewById(R.id.ic_sound).setBackgroundResource(row.getString("work_sound").equals("Y") ? R.drawable.tr_sound_se : R.drawable.tr_sound);
                    v.findViewById(R.id.ic_call).setBackgroundResource(row.getString("work_call").equals("Y") ? R.drawable.tr_call_se : R.drawable.tr_call);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return v;
        }
    }

    /**
     * Opens TranslatorView with the row serialised as a JSON string extra; rows tagged null are
     * ignored.
     */
    OnClickListener imgClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            JSONObject row = (JSONObject) view.getTag();
            if (row != null) {
                Intent intent = new Intent(getContext(), TranslatorView.class);
                intent.putExtra("translator_data", row.toString());
                ((Activity)getContext()).startActivity(intent);
            }
        }
    };

    /**
     * Indexed 0 to 4 to match score1 to score5 in getView.
     */
    int[] mIcons = {
        R.drawable.small_trsim0,
        R.drawable.small_trsim1,
        R.drawable.small_trsim2,
        R.drawable.small_trsim3,
        R.drawable.small_trsim4,
    };

    /**
     * Applies the state first, then replaces the text that the state set.
     */
    public void setState(int state, int resId) {
        setState(state);
        loadingLayout.loadingText.setText(resId);
    }

    public void setState(int state, String text) {
        setState(state);
        loadingLayout.loadingText.setText(text);
    }

    // 0: hidden, 1: loading, 2: network error with retry, 3: no data
    public void setState(int state) {
        // The overlay is looked up lazily on first use. Its retry button reloads through
        // refListner, and its touch listener consumes touches so the list underneath cannot be
        // used while the overlay shows.
        if (loadingLayout == null) {
            loadingLayout = (LoadingLayout) findViewById(R.id.loadingArea);
            loadingLayout.loadingButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the overlay before reloading; loadData shows it again if the list is
                    // still empty.
                    setState(LoadingLayout.STATE_NORMAL);
                    if (refListner != null) refListner.onRef();
                }
            });
            loadingLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        switch (state) {
            // Hides the whole overlay, including its progress bar.
            case LoadingLayout.STATE_NORMAL: {
                loadingLayout.loadingBar.setVisibility(GONE);
                loadingLayout.setVisibility(GONE);
                break;
            }
            case LoadingLayout.STATE_LOADING: {
                loadingLayout.setVisibility(VISIBLE);
                loadingLayout.loadingBar.setVisibility(VISIBLE);
                loadingLayout.loadingText.setText(R.string.loading);
                loadingLayout.loadingButton.setVisibility(GONE);
                break;
            }
            case LoadingLayout.STATE_NETWORK: {
                loadingLayout.setVisibility(VISIBLE);
                loadingLayout.loadingBar.setVisibility(GONE);
                loadingLayout.loadingText.setText(R.string.more_net);
                loadingLayout.loadingButton.setVisibility(VISIBLE);
                break;
            }
            case LoadingLayout.STATE_NODATA: {
                loadingLayout.setVisibility(VISIBLE);
                loadingLayout.loadingBar.setVisibility(GONE);
                loadingLayout.loadingText.setText(R.string.no_data);
                loadingLayout.loadingButton.setVisibility(GONE);
                break;
            }
        }
    }
    /**
     * Retry does the same reset as pull-to-refresh and reloads from page 1.
     */
    LoadingLayout.LoadingLayoutListner refListner = new LoadingLayout.LoadingLayoutListner() {
        @Override
        public void onRef() {
            mLoadingPage = 0;
            mPageEnd = false;
            loadData(1);
        }
    };

}
