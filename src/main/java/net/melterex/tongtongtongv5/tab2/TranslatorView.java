/*
 * Shows one translator's details from the JSON string passed in the "translator_data" extra, and
 * lets the user send a trans_rev request for that translator. onCreate fills the views and stores
 * t_id in translator_id, which rev() later puts in the request. The close button goes back and the
 * edit button calls rev(). rev() runs the GET on a background thread and returns the result to a
 * main-thread Handler, and mRevRun stops a second request from starting until the first reply is
 * handled.
 */
package net.melterex.tongtongtongv5.tab2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslatorView extends BaseActivity {
    /**
     * Stays 0 if the extra cannot be parsed or a field read before t_id fails, and rev() then
     * sends id=0.
     */
    int translator_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab2_translator_view);

        String dataStr = getIntent().getStringExtra("translator_data");
        try {
            // The first missing field throws and stops the filling, so views after it keep their
            // layout defaults.
            JSONObject data = new JSONObject(dataStr);
            ((NetImageView)findViewById(R.id.image)).setImage(
                    Api.GET_IMG_ROOT(
                            data.getString("img")
                    )
            );
            ((TextView)findViewById(R.id.tv_name)).setText(
                    data.getString("name")
            );
            ((TextView)findViewById(R.id.tv_age)).setText(
                    data.getString("age")
            );
            findViewById(R.id.ic_text).setBackgroundResource(data.getString("work_text").equals("Y") ? R.drawable.tr_text_se : R.drawable.tr_text);
            findViewById(R.id.ic_sound).setBackgroundResource(data.getString("work_sound").equals("Y") ? R.drawable.tr_sound_se : R.drawable.tr_sound);
            findViewById(R.id.ic_call).setBackgroundResource(data.getString("work_call").equals("Y") ? R.drawable.tr_call_se : R.drawable.tr_call);
            ((TextView)findViewById(R.id.tv_content)).setText(
                    StringUtil.r2nl(data.getString("content"))
            );
            findViewById(R.id.ic_sex).setBackgroundResource(
                    data.getString("sex").equals("M") ? R.drawable.ic_sex_m : R.drawable.ic_sex_f
            );
            // Online is the default, and only "OFF" and "BUSY" replace it.
            findViewById(R.id.ic_state).setBackgroundResource(R.drawable.tr_online);
            ((TextView)findViewById(R.id.tv_state)).setText(R.string.trans_status_online);
            if (data.getString("status").equals("OFF")) {
                findViewById(R.id.ic_state).setBackgroundResource(R.drawable.tr_offline);
                ((TextView)findViewById(R.id.tv_state)).setText(R.string.trans_status_offline);
            }else if (data.getString("status").equals("BUSY")) {
                findViewById(R.id.ic_state).setBackgroundResource(R.drawable.tr_busy);
                ((TextView)findViewById(R.id.tv_state)).setText(R.string.trans_status_busy);
            }

            translator_id = data.getInt("t_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.btn_close) {
                    onBackPressed();
                } else if (view.getId() == R.id.btn_edit) {
                    rev();
                }
            }
        };
        findViewById(R.id.btn_close).setOnClickListener(click);
        findViewById(R.id.btn_edit).setOnClickListener(click);
    }

    /**
     * Set before the request starts and cleared in the Handler or when there is no token, so
     * repeated taps send one request at a time.
     */
    boolean mRevRun = false;
    private void rev() {
        if (!mRevRun) {
            mRevRun = true;

            final Handler hand = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    mRevRun = false;
                    String result = (String)msg.obj;
                    if (result.equals("ERROR_NETWORK")) {
                        Toast.makeText(TranslatorView.this, R.string.more_net, 2000).show();
                    } else {
                        try {
                            JSONObject re = new JSONObject(result);
                            // If the reply has no integer code, this throws and the message toast
                            // is skipped.
                            re.getInt("code");
                            if (!re.getString("message").equals("")) {
                                Toast.makeText(
                                        TranslatorView.this,
                                        re.getString("message"),
                                        2000
                                ).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // With no stored token, nothing is sent and the flag is cleared so a later tap can try
            // again.
            final String token = Cache.getLoginToken(this, null);
            if (token==null) {
                mRevRun = false;
            } else {
                // The request carries the token and translator_id, and its result string,
                // including "ERROR_NETWORK", goes to the Handler.
                new Thread() {
                    @Override
                    public void run() {
                        String url = "http://v5.service.example/client.php";
                        url += "?action=trans_rev";
                        url += "&token=" + token;
                        url += "&id=" + translator_id;
                        String result = Http.requestGet(url, false);
                        Message msg = new Message();
                        msg.obj = result;
                        hand.sendMessage(msg);
                    }
                }.start();
            }
        }
    }
}
