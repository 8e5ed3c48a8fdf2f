/*
 * Looks up a user by phone number and sends them a friend request with a note. Submitting the
 * search field runs loadData, which queries the server on a worker thread and posts the reply to a
 * Handler on the UI thread. A match fills the profile panel and stores the server-returned phone
 * in sPhone, while a nonzero code with an empty message shows the other panel instead. The request
 * button then calls addFriend, which posts sPhone and the note and closes the screen on code 0.
 * The SMS button texts the number as it was typed, which is held in phone.
 */
package net.melterex.tongtongtongv5.tab2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.Navigation;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendAdd extends BaseActivity {
    
    View vLayout1,vLayout2;
    TextView vHint1,vHint2;
    EditText vInput;
    NetImageView vImg;
    TextView vName,vAge;
    View vSex;
    EditText vInput2;
    
    /**
     * Search text as typed; used for the lookup query and as the SMS recipient.
     */
    String phone = null;
    /**
     * Phone from the last matched profile; stays empty until a search returns code 0, and is the
     * number addFriend sends.
     */
    String sPhone = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab2_friend_add);
        
        ((Navigation)findViewById(R.id.navigation)).title.setText(R.string.fr_add_title);
        vLayout1 = findViewById(R.id.layout1);
        vLayout2 = findViewById(R.id.layout2);
        vHint1 = (TextView) findViewById(R.id.hint1);
        vHint2 = (TextView) findViewById(R.id.hint2);
        vInput = (EditText) findViewById(R.id.input);
        vImg = (NetImageView) findViewById(R.id.image);
        vName = (TextView) findViewById(R.id.tv_name);
        vAge = (TextView) findViewById(R.id.tv_age);
        vSex = findViewById(R.id.ic_sex);
        vInput2 = (EditText) findViewById(R.id.input2);
        vInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter arrives as actionId 0, which equals IME_ACTION_UNSPECIFIED, with
                // a down event and then an up event; the soft keyboard's search key comes with a
                // null event. Accepting only null or ACTION_DOWN runs one search per press instead
                // of two.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(event == null || event.getAction() == KeyEvent.ACTION_DOWN){
                        // Blank or whitespace-only input, e.g. "  ", consumes the action without a
                        // request; every other path returns false so the editor keeps its default
                        // handling.
                        if(vInput.getText().toString().trim().equals("")){
                            return true;
                        }
                        setState(LoadingLayout.STATE_LOADING);
                        phone = vInput.getText().toString();
                        loadData();
                    }
                }
                return false;
            }
        });
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.btn_reg){
                    addFriend();
                }
                if(v.getId() == R.id.btn_copy){
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);   
                    // Copies the text shown in hint2, the same text the send button uses as the
                    // message body.
                    cmb.setText(vHint2.getText().toString());
                    Toast.makeText(FriendAdd.this, R.string.copyd, 2000).show();
                }
                if(v.getId() == R.id.btn_send){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    // Opens the SMS composer addressed to the typed search text in phone, not
                    // sPhone, with hint2's text as the body.
                    intent.setData(Uri.parse("smsto:"+phone));
                    intent.putExtra("sms_body", vHint2.getText().toString());
                    startActivity(intent);
                }
            }
        };
        findViewById(R.id.btn_send).setOnClickListener(onclick);
        findViewById(R.id.btn_copy).setOnClickListener(onclick);
        findViewById(R.id.btn_reg).setOnClickListener(onclick);
    }
    
    /**
     * Guards against overlapping requests: set before the thread starts and cleared first thing in
     * the reply handler, so network errors and unparseable replies clear it too.
     */
    boolean mAddRun = false;
    private void addFriend(){
        if(mAddRun) return;
        mAddRun = true;
        
        // Created on the UI thread, so the no-argument Handler binds to the main looper and
        // handleMessage may touch views.
        final Handler hand = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                mAddRun = false;
                String result = (String) msg.obj;
                // The HTTP helper reports failure with the string ERROR_NETWORK instead of a
                // response body.
                if(result.equals("ERROR_NETWORK")){
                    Toast.makeText(FriendAdd.this, R.string.more_net, 2000).show();
                }else{
                    try {
                        JSONObject re = new JSONObject(result);
                        if(re.getInt("code")==0){
                            // Code 0 closes the screen; a non-empty server message is toasted
                            // whatever the code.
                            onBackPressed();
                        }
                        if(!re.getString("message").equals("")){
                            Toast.makeText(FriendAdd.this, re.getString("message"), 2000).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // The note is read here on the UI thread before the worker starts.
        final String msg = vInput2.getText().toString();
        new Thread(){
            @Override
            public void run() {
                String url = "http://api.example/client.php?action=friend_add&token="+Cache.getString(FriendAdd.this, "login_token");
                Map<String, String> param = new HashMap<String, String>();
                param.put("phone", sPhone);
                // This msg is still the captured note, because the Message local declared below
                // only comes into scope at its declaration.
                param.put("msg", msg);
                String result = Http.requestPost(url, param);
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            }
        }.start();
    }
    
    private void loadData(){
        Handler hand = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                // A network failure shows the retry state and wires refresh to run the same lookup
                // again with the current phone.
                if(result.equals("ERROR_NETWORK")){
                    setState(LoadingLayout.STATE_NETWORK);
                    setRefListner(new LoadingLayout.LoadingLayoutListner() {
                        @Override
                        public void onRef() {
                            loadData();
                        }
                    });
                }else{
                    // Any non-network reply leaves the loading state first, so a JSON error still
                    // clears the spinner.
                    setState(LoadingLayout.STATE_NORMAL);
                    try {
                        JSONObject re = new JSONObject(result);
                        if(re.getInt("code")==0){
                            JSONObject info = re.getJSONObject("info");
                            vLayout1.setVisibility(View.GONE);
                            vLayout2.setVisibility(View.VISIBLE);
                            vImg.setImage(Api.GET_IMG_ROOT(info.getString("img")));
                            vName.setText(info.getString("name"));
                            vAge.setText(info.getString("age"));
                            // Only "M" picks the male icon; any other value, e.g. "F" or "", shows
                            // the female one.
                            vSex.setBackgroundResource(info.getString("sex").equals("M")?R.drawable.ic_sex_m:R.drawable.ic_sex_f);
                            // Kept for addFriend; a later search that fails does not clear it.
                            sPhone = info.getString("phone");
                        }else{
                            // A nonzero code with an empty message switches back to the first
                            // panel; with a message the panels stay as they were and only the
                            // toast appears.
                            if(re.getString("message").equals("")){
                                vLayout1.setVisibility(View.VISIBLE);
                                vLayout2.setVisibility(View.GONE);
                            }
                        }
                        if(!re.getString("message").equals("")){
                            Toast.makeText(FriendAdd.this, re.getString("message"), 2000).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        setState(LoadingLayout.STATE_LOADING);
        new Thread(){
            @Override
            public void run() {
                String url = "http://api.example/client.php?action=friend_search&token="+Cache.getString(FriendAdd.this, "login_token");
                // The typed phone is URL-encoded, e.g. "+86 1" becomes "%2B86%201".
                url+="&phone="+Uri.encode(phone);
                String result = Http.requestGet(url, false);
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            }
        }.start();
    }
    
}
