/*
 * Activity that shows two translator lists side by side in a ViewPager, switched either by the
 * left and right tab buttons or by swiping. It reads a selection listener and an optional
 * preselected translator from the shared MainActivity.params map, and the "type" intent extra. All
 * three are handed to both the TranslatorListFree and the TranslatorListSave page. setPage keeps
 * the tab text colours and underlines in step with whichever page is showing.
 */
package net.melterex.tongtongtongv5.tab2;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;

import org.json.JSONObject;

public class TranslatorList extends BaseActivity {
    String type;
    ViewPager vViewPaper;
    MyPagerAdapter mPagerAdapter;
    TranslatorListFree vFree;
    TranslatorListSave vSave;
    ArrayList<View> mListViews;

    JSONObject tUser = null;
    TranslatorListListner mListner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab3_trans);
        ((Button)findViewById(R.id.btn_left)).setText(R.string.trans_list_t1);
        ((Button)findViewById(R.id.btn_right)).setText(R.string.trans_list_t2);

        // Fetched under a fixed key; it may be null, and TranslatorListFree checks for that before
        // calling it.
        mListner = (TranslatorListListner) MainActivity.params(this).get("translator_list_listner");

        String paramKey = getIntent().getStringExtra("data_key");
        // The intent carries only the key into the shared map; without it tUser stays null,
        // meaning no translator is preselected.
        if (paramKey != null) tUser = (JSONObject) MainActivity.params(this).get(paramKey);
        type = getIntent().getStringExtra("type");

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_close:
                        onBackPressed();
                        break;
                    case R.id.btn_left:
                        // setPage is called directly as well as through onPageSelected, because
                        // the ViewPager does not report a change when the tapped page is already
                        // current.
                        setPage(0);
                        vViewPaper.setCurrentItem(0, true);
                        break;
                    case R.id.btn_right:
                        setPage(1);
                        vViewPaper.setCurrentItem(1, true);
                        break;
                }
            }
        };
        findViewById(R.id.btn_left).setOnClickListener(onClick);
        findViewById(R.id.btn_right).setOnClickListener(onClick);
        findViewById(R.id.btn_close).setOnClickListener(onClick);

        vFree = new TranslatorListFree(this, tUser, mListner, type);
        vSave = new TranslatorListSave(this, tUser, mListner, type);

        mListViews = new ArrayList<View>();
        mListViews.add(vFree);
        mListViews.add(vSave);

        vViewPaper = (ViewPager) findViewById(R.id.view_pager);
        mPagerAdapter = new MyPagerAdapter();
        vViewPaper.setAdapter(mPagerAdapter);
        vViewPaper.setCurrentItem(0);
        vViewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPage(position);
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
    }
    /**
     * Page 0 highlights the left text and underline; any other value highlights the right. The
     * inactive underline is set to transparent (0).
     */
    private void setPage(int page) {
        ((Button)findViewById(R.id.btn_left)).setTextColor(page == 0 ? 0xfff08182 : 0xff6e6e6e);
        ((Button)findViewById(R.id.btn_right)).setTextColor(page == 0 ? 0xff6e6e6e : 0xfff08182);
        findViewById(R.id.line_left).setBackgroundColor(page == 0 ? 0xfff18183 : 0);
        findViewById(R.id.line_right).setBackgroundColor(page == 0 ? 0 : 0xfff18183);
    }

    /**
     * Serves the two fixed page views. The same instances are added and removed, so their loaded
     * state survives page switches.
     */
    class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key object.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

            ((ViewPager) container).removeView(mListViews.get(position));

        }


        /**
         * Adds the stored view for this position to the pager and returns that same view.
         */
        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(mListViews.get(position), 0);


            return mListViews.get(position);
        }

    }

    /**
     * Callback for the chosen translator; TranslatorListFree passes null when its placeholder row
     * is picked.
     */
    public interface TranslatorListListner {
        void onSelect(JSONObject data);
    }

    /**
     * Called each time the activity returns to the front, for example after a translator's detail
     * screen opened from a list closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        vSave.resume();
    }
}
