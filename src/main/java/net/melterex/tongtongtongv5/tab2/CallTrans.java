/*
 * Shows an overlay panel for calling a translator. It displays either a default placeholder or the
 * chosen translator's picture and name, and restyles its labels, call button and animated dots for
 * each Call.State. Callers push data in: setUser swaps the person shown, setState switches the
 * look, and sec writes the timer text. mState is shared with the click handler, so the translator
 * button opens TranslatorList only while the state is Disconnect. Touching the background or the
 * close button hides the whole panel.
 */
package net.melterex.tongtongtongv5.tab2;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.views.Dot;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class CallTrans extends RelativeLayout {

    /**
     * A null value means no translator has been picked. Both drawUser and the translator click
     * handler branch on this.
     */
    JSONObject tUser = null;
    /**
     * Starts as Disconnect so the translator button works before any setState call, and only
     * setState changes it afterwards.
     */
    public Call.State mState = Call.State.Disconnect;
    Dot vDot;
    protected CallTrans(Context context) {
        super(context);
        init();
    }
    public CallTrans(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init(){
        inflate(getContext(), R.layout.tab2_trans_dialog, this);
        // Returning true consumes every touch event on this view, and only ACTION_DOWN hides the
        // panel.
        this.findViewById(R.id.parent_view).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    setVisibility(View.GONE);
                }
                return true;
            }
        });
        // The three drawables fill frame slots 0 to 2, so Dot's frames array needs at least three
        // entries or this throws.
        vDot = (Dot)findViewById(R.id.dot);
        vDot.frames[0] = R.drawable.bdot1;
        vDot.frames[1] = R.drawable.bdot2;
        vDot.frames[2] = R.drawable.bdot3;
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()){
                    case R.id.btn_trans:
                        setVisibility(View.GONE);
                        break;
                    case R.id.btn_translator:{
                        // While the state is Calling or Connect this branch is skipped, so the
                        // translator cannot be changed during a call.
                        if(mState == Call.State.Disconnect) {
                            Intent intent = new Intent(getContext(), TranslatorList.class);
                            intent.putExtra("type", "call");
                            if (tUser != null) {
                                // The JSON object itself travels through the shared params map.
                                // The intent carries only its key, "translator".
                                MainActivity.params(getContext()).put("translator", tUser);
                                intent.putExtra("data_key", "translator");
                            }
                            getContext().startActivity(intent);
                        }
                    }
                    default:
                        break;
                }
            }
        };
        findViewById(R.id.btn_translator).setOnClickListener(onClick);
        findViewById(R.id.btn_trans).setOnClickListener(onClick);
        findViewById(R.id.btn_call).setOnClickListener(onClick);
        // At construction tUser is still null, so this draws the placeholder image and texts.
        drawUser();
    }
    public void setUser(JSONObject _tUser){
        tUser = _tUser;
        drawUser();
    }
    private void drawUser(){
        if(tUser==null){
            ((NetImageView)findViewById(R.id.image)).setImageResource(R.drawable.img_trans);
            ((TextView)findViewById(R.id.tv_title)).setText(R.string.t2_trans_title);
            ((TextView)findViewById(R.id.tv_subtitle)).setText(R.string.t2_trans_subtitle);
        }else {

            // If "img" or "name" is missing, the JSONException skips the rest of this block and
            // the title may keep its earlier text. The subtitle is still set after the catch.
            try {
                ((NetImageView) findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(tUser.getString("img")));
                ((TextView)findViewById(R.id.tv_title)).setText(tUser.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TextView)findViewById(R.id.tv_subtitle)).setText(R.string.t2_trans_noconnect);
        }
    }
    public void sec(String sec){
        ((TextView)findViewById(R.id.tv_sec)).setText(sec);
    }
    /**
     * Every branch sets the same views, so each switch fully replaces the previous look. stop()
     * runs first, and only Calling restarts the dots at its end. For example, going from Calling
     * to Connect stops and hides the dots, shows tv_sec, and keeps the red hang-up button.
     */
    public void setState(Call.State state){
        mState = state;
        vDot.stop();
        if(state == Call.State.Connect){
            ((TextView)findViewById(R.id.tv_subtitle)).setText(R.string.t2_trans_connect);
            ((TextView)findViewById(R.id.tv_state)).setText(R.string.call_state_connect);
            vDot.setVisibility(View.GONE);
            findViewById(R.id.tv_sec).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_call).setBackgroundResource(R.drawable.r_red);
            findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_ch);
            ((TextView)findViewById(R.id.tv_call)).setText(R.string.hang_up);
            // ic_right is hidden in both active states and shown again only in Disconnect.
            findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
        }else if(state == Call.State.Calling){
            ((TextView)findViewById(R.id.tv_subtitle)).setText(R.string.t2_trans_calling);
            ((TextView)findViewById(R.id.tv_state)).setText(R.string.call_state_calling);
            vDot.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_sec).setVisibility(View.GONE);
            findViewById(R.id.btn_call).setBackgroundResource(R.drawable.r_red);
            findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_ch);
            ((TextView)findViewById(R.id.tv_call)).setText(R.string.hang_up);
            findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
            vDot.start();
        }else if(state == Call.State.Disconnect){
            ((TextView)findViewById(R.id.tv_subtitle)).setText(R.string.t2_trans_disconnect);
            ((TextView)findViewById(R.id.tv_state)).setText(R.string.call_state_disconnect);
            vDot.setVisibility(View.GONE);
            findViewById(R.id.tv_sec).setVisibility(View.VISIBLE);
            // Disconnect restores the normal call-button background, icon and label.
            findViewById(R.id.btn_call).setBackgroundResource(R.drawable.style_btn_login);
            findViewById(R.id.ic_call).setBackgroundResource(R.drawable.ic_cv);
            ((TextView)findViewById(R.id.tv_call)).setText(R.string.call);
            findViewById(R.id.ic_right).setVisibility(View.VISIBLE);
        }
    }
}
