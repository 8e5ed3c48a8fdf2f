/*
 * Edits the user's name, sex and birth year, starting from the values in Cache, and posts them to
 * the server. On success it stores the server's returned values back into Cache and closes. mData
 * holds the sex and birth being edited, while the name is read from the text field only at send
 * time. The sex buttons and the year dialog update mData and redraw; send builds the form, posts
 * it on a background thread, and handles the reply on the UI thread.
 */
package net.melterex.tongtongtongv5.tab3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.Navigation;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoEdit extends BaseActivity{

    EditText vInputName;
    Button vButtonBirth;

    /**
     * Working copy of the edited fields, with birth kept as an int so getInt and the year dialog
     * can use it.
     */
    JSONObject mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab3_info_edit);

        Navigation nav = (Navigation) findViewById(R.id.navigation);
        nav.title.setText(R.string.edit_title);
        
        vInputName = (EditText) findViewById(R.id.input_name);
        vButtonBirth = (Button) findViewById(R.id.btn_birth);

        mData = new JSONObject();
        try {
            mData.put( "name", Cache.getString(this, "name") );
            mData.put( "sex", Cache.getString(this, "sex") );
            // Cache stores strings, so birth is parsed into an int here.
            mData.put( "birth", Integer.parseInt(Cache.getString(this, "birth"))  );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fills the name field, the sex marks and the birth button from mData.
        drawData();

        // One listener serves all four buttons and dispatches on the view id.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_write: send(); break;
                    case R.id.btn_sex_m: sexChange("M");  break;
                    case R.id.btn_sex_f: sexChange("F"); break;
                    case R.id.btn_birth: birthChange(); break; 
                    default: break;
                }
            }
        };

        findViewById(R.id.btn_sex_m).setOnClickListener(click);
        findViewById(R.id.btn_sex_f).setOnClickListener(click);
        findViewById(R.id.btn_birth).setOnClickListener(click); 
        findViewById(R.id.btn_write).setOnClickListener(click);
    }

    /**
     * Guards against a second send before the first reply is handled.
     */
    boolean mRun = false;
    private void send(){
        if(mRun){ return; }
        mRun = true;

        final Handler hand = new Handler(){ 
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                if(result.equals("ERROR_NETWORK")){
                    Toast.makeText( InfoEdit.this, R.string.more_net, 2000).show();
                }else{
                    try {
                        JSONObject re = new JSONObject( result );
                        if(re.getInt("code") == 0){

                            // On success Cache is written from the server's reply rather than from
                            // the inputs, and this includes age, which this screen does not edit.
                            Cache.set(InfoEdit.this, "name", re.getString("name") );
                            // Birth is stored as a string to match Cache and the parseInt in
                            // onCreate.
                            Cache.set(InfoEdit.this, "birth", re.getInt("birth") +"" );
                            Cache.set(InfoEdit.this, "sex", re.getString("sex") );
                            Cache.set(InfoEdit.this, "age", re.getString("age") );

                            onBackPressed();
                        }
                        if(!re.getString("message").equals("")){
                            Toast.makeText( InfoEdit.this, re.getString("message") , 2000).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Reset on every outcome so the user can try again.
                mRun = false;
            };
        };

        // Name comes from the text field and sex and birth from mData; the login token is sent as
        // a form field.
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", vInputName.getText().toString() );
        params.put("token",Cache.getString(InfoEdit.this, "login_token"));

        try {
            // If either key is missing from mData, that parameter is simply left out and the
            // request is still sent.
            params.put("sex", mData.getString("sex"));
            params.put("birth", mData.getInt("birth") + "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        

        new Thread(){
            public void run() {

                // Sends the form as a POST to the user_info_set action.
                String result = Http.requestPost( "http://api.shop.example/client.php?action=user_info_set&" , params);
                
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
            };
        }.start();

    }

    /**
     * Changes only the local selection and its check marks; nothing is sent until send runs.
     */
    private void sexChange( String sex ){
        try {
            mData.put("sex", sex );
            drawSex();
        } catch (JSONException e) { 
            e.printStackTrace();
        }
    }

    private void birthChange( ){
        try {
            // The dialog is started with the current birth year.
            YearChange dia = new YearChange( this , mData.getInt("birth") );
            dia.setItemChangeListner(yearListner);
            dia.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value the dialog passes as index is stored directly as the birth year and shown on the
     * button.
     */
    YearChange.ItemChangeListner yearListner = new YearChange.ItemChangeListner() {
        @Override
        public void onChange(int index) {
            try {
                mData.put("birth", index);
                vButtonBirth.setText( index + "" );
                
            } catch (JSONException e) { 
                e.printStackTrace();
            }
        }
    };

    private void drawData(){
        if(mData == null){ return; }
        try { 
            vInputName.setText( mData.getString("name") );

            drawSex();

            vButtonBirth.setText( mData.getInt("birth") + "" );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The selected sex gets a green check and dark text and the other gets gray; a value that is
     * neither "M" nor "F", such as an empty cached one, leaves both gray.
     */
    private void drawSex(){
        if(mData == null){ return; }
        try {
            findViewById(R.id.ic_sex_m).setBackgroundResource(  mData.getString("sex").equals("M") ? R.drawable.ic_check_green : R.drawable.ic_check_gray );
            findViewById(R.id.ic_sex_f).setBackgroundResource(  mData.getString("sex").equals("F") ? R.drawable.ic_check_green : R.drawable.ic_check_gray );
            
            ((TextView)findViewById(R.id.tv_sex_m)).setTextColor(   mData.getString("sex").equals("M") ? 0xFF5A5A5A : 0xFFC7C7C7    );
            ((TextView)findViewById(R.id.tv_sex_f)).setTextColor(   mData.getString("sex").equals("F") ? 0xFF5A5A5A : 0xFFC7C7C7    );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
