/*
 * Lets the user pick an image, shows it in a square view, and uploads the view's resized bitmap as
 * the user's head image. onCreate sizes the image view and its overlay to a square of screen
 * width, then opens the system content picker at once. onActivityResult decodes the chosen image
 * into the view, or closes the screen on cancel or failure. submit writes the bitmap to a
 * temporary PNG and uploads it on a background thread, and a Handler applies the reply on the UI
 * thread; mRun blocks repeat submits until that reply arrives.
 */
package net.melterex.tongtongtongv5.tab3;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.HeadImageView;
import net.melterex.tongtongtongv5.views.Navigation;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadSet extends BaseActivity{

    HeadImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.head_set);

        Navigation nav = (Navigation) findViewById(R.id.navigation);
        nav.title.setText(R.string.trans_head);

        int width = Device.width(this);
        
        imageView = (HeadImageView) findViewById(R.id.zoomImage1); 

        // View and overlay both get width × width so they line up; for example, a screen 1080 px
        // wide gives a 1080 × 1080 square.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));

        findViewById(R.id.rectView).setLayoutParams(new LinearLayout.LayoutParams(width, width));

        findViewById(R.id.btn_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) { 
                submit();
            }
        });

        // The picker is launched straight from onCreate, so the screen opens into image selection;
        // the request code 0 is not checked when the result comes back.
        Intent intent = new Intent( Intent.ACTION_GET_CONTENT);
        intent.addCategory( Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 0);

    }

    /**
     * Set when a submit starts and cleared when the reply is handled or when there is no bitmap to
     * send.
     */
    boolean mRun = false;
    private void submit(){
        if(mRun){ return; }
        mRun = true;

        Bitmap bm = imageView.getResizeBitmp();
        // Nothing to upload if the view holds no image; the flag is reset so a later tap can try
        // again.
        if(bm == null){ mRun = false; return; }
        
        // The same file path is reused for every submit, so any old file is deleted first.
        final String path =  Device.getPath("tmp") + "head_image";
        File f = new File(path);

        if (f.exists()) {
            f.delete();
        }

        try {
            
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);

            // PNG is lossless, so Android ignores the quality value of 100.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

        } catch (IOException e) { 
            e.printStackTrace();
        }

        // The bitmap can be recycled here because the upload reads the file, not the bitmap.
        bm.recycle();


        final Handler hand = new Handler(){ 
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                if(result.equals("ERROR_NETWORK")){
                    Toast.makeText( HeadSet.this, R.string.more_net, 2000).show();
                }else{
                    try {
                        JSONObject re = new JSONObject( result );
                        if(re.getInt("code") == 0){
                            // The server's new image value is saved under "img" in Cache before
                            // the screen closes.
                            Cache.set(HeadSet.this, "img", re.getString("img"));
                            onBackPressed();
                        }
                        if(!re.getString("message").equals("")){
                            Toast.makeText( HeadSet.this, re.getString("message") , 2000).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Reset on every outcome, including a parse failure, so the button works again.
                mRun = false;
            };
        };
        
        new Thread(){
            public void run() {
                
                List<String> imgs = new ArrayList<String>();
                imgs.add(f.getPath());

                String url = "http://api.shop.example/client.php?action=set_head&token=" + Cache.getString(HeadSet.this, "login_token");

                // Uploads the one file at f's path to the set_head action, with the token in the
                // query string.
                String result = Http.requestFile( url , imgs ,null );
                
                System.out.println("result:" + result);
                
                Message msg = new Message();
                msg.obj = result;
                hand.sendMessage(msg);
                
            };
        }.start();

    }

    @Override
    protected void onDestroy() {
        // Lets the view free its resources before the activity is torn down.
        imageView.release();
        super.onDestroy();
    }

    private void onReceiveImage(final Bitmap bm) {
        imageView.setImageBitmap(bm);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No data means the picker returned nothing, for example because it was cancelled, so
        // there is nothing to crop and the screen closes.
        if(data == null){ onBackPressed();  return;}

        try{
            Uri uri = data.getData();
            ContentResolver cr = getContentResolver();

            try { 

                InputStream in = cr.openInputStream(uri);
                // Decoding a full-size image can exhaust memory; OutOfMemoryError is an Error, not
                // an Exception, so it needs its own catch.
                Bitmap cameraBitmap = BitmapFactory.decodeStream(in);
                in.close();

                // A stream that does not decode as an image leaves the view empty, and submit then
                // does nothing.
                if(cameraBitmap != null){
                    onReceiveImage(cameraBitmap);
                }

            } catch (OutOfMemoryError e) {
                onBackPressed();
                e.printStackTrace();
            }
            
        }catch(FileNotFoundException e){
            onBackPressed();
            e.printStackTrace();
        }catch(Exception e){
            onBackPressed();
            e.printStackTrace();
        }
    }

}
