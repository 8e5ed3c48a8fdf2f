/*
 * Lets the user pick a top-up amount from six buttons and then pay through WeChat, or open a web
 * page for bank payment. All six amount buttons share one listener that stores the chosen amount
 * in pr. wePay sends pr and the login token to the server on a worker thread. A Handler on the UI
 * thread receives the reply and, on success, turns its fields into a WeChat PayReq. The bank
 * button instead hands a JSON link descriptor to the inherited startLink.
 */
package net.melterex.tongtongtongv5.tab2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.Navigation;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends BaseActivity {
    public static final String APPID = "YOUR_APP_ID";
    /**
     * True while a WeChat order request is in flight, so repeated taps on the WeChat button are
     * ignored until the handler clears it.
     */
    boolean payRun = false;
    /**
     * Amount chosen by the amount buttons; it stays 0 until one is tapped, and 0 is then what
     * wePay sends as the price.
     */
    int pr = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay);

        ((Navigation)findViewById(R.id.navigation)).title.setText(R.string.tr_pay);

        // Shared by all six amount buttons, so the highlight and the amount always change
        // together.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.btn1).setBackgroundResource(R.drawable.cellbg_f8);
                findViewById(R.id.btn2).setBackgroundResource(R.drawable.cellbg_f8);
                findViewById(R.id.btn3).setBackgroundResource(R.drawable.cellbg_f8);
                findViewById(R.id.btn4).setBackgroundResource(R.drawable.cellbg_f8);
                findViewById(R.id.btn5).setBackgroundResource(R.drawable.cellbg_f8);
                findViewById(R.id.btn6).setBackgroundResource(R.drawable.cellbg_f8);
                // Runs after every button has been reset to the plain drawable, so only the tapped
                // one stands out; reversing the order would wipe the highlight.
                view.setBackgroundColor(0xfff7f7f7);
                // Maps the tapped button to an amount, for example btn3 gives pr = 100, which
                // wePay later sends as "&price=100".
                switch (view.getId()) {
                    case R.id.btn1:
                        pr = 5;
                        break;
                    case R.id.btn2:
                        pr = 50;
                        break;
                    case R.id.btn3:
                        pr = 100;
                        break;
                    case R.id.btn4:
                        pr = 200;
                        break;
                    case R.id.btn5:
                        pr = 300;
                        break;
                    case R.id.btn6:
                        pr = 500;
                        break;
                }
            }
        };

        findViewById(R.id.btn1).setOnClickListener(click);
        findViewById(R.id.btn2).setOnClickListener(click);
        findViewById(R.id.btn3).setOnClickListener(click);
        findViewById(R.id.btn4).setOnClickListener(click);
        findViewById(R.id.btn5).setOnClickListener(click);
        findViewById(R.id.btn6).setOnClickListener(click);

        findViewById(R.id.btn_pay_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wePay();
            }
        });

        findViewById(R.id.btn_pay_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("type", "web");
                    // The descriptor carries the page type, a URL holding the cached login token,
                    // and the screen title; startLink decides how to open it.
                    obj.put("url", "http://v5.tongtongtong.net/client.php?action=url_trans_pay&token="+ Cache.getString(Pay.this, "login_token"));
                    obj.put("title", getString(R.string.tr_pay));
                    startLink(Pay.this, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void wePay() {
        // A fresh API object is created and registered on each tap, before any PayReq can be sent
        // through it.
        final IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("YOUR_WECHAT_APP_ID");
        if (!payRun) {
            payRun = true;

            // Created on the UI thread inside a click, so handleMessage runs there and can show
            // Toasts and call sendReq.
            final Handler hand = new Handler() {
                public void handleMessage(Message msg) {
                    String result = (String)msg.obj;
                    // A network error marker or an empty body only shows a Toast; payRun is still
                    // cleared below so the user can retry.
                    if (result.equals("ERROR_NETWORK") || result.equals("")) {
                        Toast.makeText(Pay.this, R.string.more_net, 2000).show();
                    } else {
                        try {
                            JSONObject re = new JSONObject(result);
                            // Any non-empty server message is shown whatever the code is.
                            if (!re.getString("message").equals("")) {
                                Toast.makeText(Pay.this, re.getString("message"), 2000).show();
                            }
                            // Only code 0 leads to a payment request; any other code just shows
                            // the message.
                            if (re.getInt("code") == 0) {

                                PayReq request = new PayReq();
                                request.appId = re.getString("appid");
                                request.partnerId = re.getString("partnerid");
                                request.prepayId= re.getString("prepayid");
                                request.packageValue = re.getString("package");
                                request.nonceStr= re.getString("noncestr");
                                request.timeStamp= re.getString("timestamp");
                                request.sign= re.getString("sign");
                                api.sendReq(request);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Outside the try, so a malformed reply (JSONException) still releases the
                    // guard.
                    payRun = false;
                }
            };

            // The blocking GET runs off the UI thread and its string result is passed back through
            // the handler.
            new Thread() {
                public void run() {
                    String url = "http://v5.tongtongtong.net/client.php?action=weixin_pay&token="+ Cache.getString(Pay.this, "login_token");
                    url += "&price="+ pr;
                    String result = Http.requestGet(url, false);
                    Message msg = new Message();
                    msg.obj = result;
                    hand.sendMessage(msg);
                }
            }.start();
        }
    }

    /****************************************************************
     * 下面是支付宝代码
     */
    private void alipay() {
        final Handler hand = new Handler() {
            public void handleMessage(Message msg) {
            }
        };

        final Runnable payRunnable = new Runnable() {  //这里注意要放在子线程
            @Override
            public void run() {
                PayTask alipay = new PayTask(Pay.this);

                Map<String,String> result = alipay.payV2("", true);

                // The result map travels by Message so it is handled on the thread that created
                // the handler, not on the worker.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                hand.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


}
