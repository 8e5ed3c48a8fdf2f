/*
 * Hosts the third tab's navigation stack: onCreate opens tab3's Main inside it and stores this
 * instance in act, so the static goHome can press back once for each entry above the first in
 * mActivityList.
 */
package net.melterex.tongtongtongv5;

import android.os.Bundle;

import net.melterex.tongtongtongv5.tab3.Main;

public class Tab3Main extends BaseNavigationActivity {
    static BaseNavigationActivity act = null;

    public static void goHome(){
        if(act != null && act.mActivityList.size() > 1){
            // The count is fixed before the loop, so back is pressed exactly this many times even
            // if the list changes during the calls.
            int back = act.mActivityList.size() - 1;
            for(int i=0; i<back; i++)
                act.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(Main.class, null);
        // act is only set once onCreate has run; until then goHome does nothing.
        act = this;
    }
}
