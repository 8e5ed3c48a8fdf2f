/*
 * Gets one picture from the camera or a content picker, shrinks it to at most 640 pixels wide,
 * saves it as a PNG temp file, previews it, and hands the file path to a listener when the user
 * sends. The caller picks the source with the "is_camera" extra and supplies the listener through
 * MainActivity.params under the key given in "data_key". The flow is: onCreate → startAct →
 * onActivityResult decodes a bitmap → onReceiveImage scales and saves it on a worker thread →
 * imageHand shows it on the main thread. mConverted, set by the worker, controls whether sending
 * works, and tapping the preview starts the pick again.
 */
package net.melterex.tongtongtongv5.tab2;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.Navigation;

public class ChatSendImage extends BaseActivity{

    /**
     * Only the width is limited; the height scales by the same factor. For example, 1280×960 gives
     * a factor of 0.5, producing 640×480.
     */
    public static final int MAX_IMAGE = 640;

    public interface ChatSendImageListner{
        void onSend(String imagePath);
    }

    ChatSendImageListner mListner = null;
    ImageView imageView;
    /**
     * Read once from the intent. It selects request code 1 (camera) or 0 (picker), and
     * onActivityResult branches on that code.
     */
    boolean isCamera;

    String mCameraName;
    String mImagePath;

    /**
     * Written by the worker thread and read by the send click handler. It stays false while a save
     * is running or after the save fails.
     */
    boolean mConverted = false;

    /**
     * The Handler is created while the activity is constructed, so it uses the main looper and can
     * touch views. setState(LoadingLayout.STATE_NORMAL) ends the busy state that onReceiveImage set.
     */
    Handler imageHand = new Handler(){
        public void handleMessage(Message msg){
            setState(LoadingLayout.STATE_NORMAL);
            Bitmap bitmap = (Bitmap)msg.obj;
            imageView.setImageBitmap(bitmap);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab2_send_image);

        imageView = (ImageView)findViewById(R.id.image);
        ((Navigation)findViewById(R.id.navigation)).title.setText(R.string.msg_image_title);
        // Every received image overwrites this same path.
        mImagePath = Device.getPath("tmp") + "send_image";
        mCameraName = "camera_image";
        findViewById(R.id.btn_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send works only once the background thread has saved the image. Before that, or
                // if saving failed, pressing it does nothing.
                if(mConverted) {
                    if (mListner != null) mListner.onSend(mImagePath);
                    onBackPressed();
                }
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAct();
            }
        });
        // If the key is absent or empty, mListner stays null and pressing send only closes the
        // screen.
        isCamera = getIntent().getBooleanExtra("is_camera", false);
        String paramKey = getIntent().getStringExtra("data_key");
        if (paramKey != null && !paramKey.equals("")) {
            mListner = (ChatSendImageListner) MainActivity.params(this).get(paramKey);
        }

        startAct();
    }
    private void startAct(){
        if(isCamera) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The old capture is deleted first, so the existence check in onActivityResult passes
            // only for a fresh photo, for example not after the user cancels the camera.
            File file = new File(Environment.getExternalStorageDirectory(), mCameraName);
            if (file.exists()) {
                file.delete();
            }
            // Camera output goes to external storage. If it is not mounted, a toast is shown and
            // the activity leaves.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Uri photoUri = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, 1);
            }else{
                Toast.makeText(this, R.string.msg_image_cant, 2000).show();
                onBackPressed();
            }
        }else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 0);
        }
    }
    private void onReceiveImage(Bitmap bm){
        System.out.println("receive bitmap:"+bm.getWidth());
        // Shows the loading state and clears mConverted, so pressing send during the save does
        // nothing.
        setState(LoadingLayout.STATE_LOADING);
        mConverted = false;
        final Bitmap bmm = bm;
        new Thread(){
            public void run(){
                Bitmap bms;
                Bitmap bm = bmm;
                // For example, a width of 2000 gives per = 0.32, so the copy is 640 wide. The
                // original is recycled because only the scaled copy is used afterwards.
                if(bm.getWidth() > MAX_IMAGE) {
                    float per = (float)MAX_IMAGE / bm.getWidth();
                    Matrix met = new Matrix();
                    met.postScale(per, per);
                    bms = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), met, true);
                    bm.recycle();
                }else{
                    bms = bm;
                }
                File f = new File(mImagePath);
                // The previous file is removed so the new PNG fully replaces it.
                if (f.exists()) f.delete();
                try {
                    f.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(f);
                    bms.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    // Reached only after the stream is closed without an IOException. On failure
                    // the flag stays false, but the preview is still posted below.
                    mConverted = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The bitmap is handed to imageHand because views may only be touched on the main
                // thread.
                Message msg = new Message();
                msg.obj = bms;
                imageHand.sendMessage(msg);
            }
        }.start();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the camera, the result is read from the file named in EXTRA_OUTPUT, not from the
        // intent. A missing or undecodable file closes the screen.
        if(requestCode==1){
            File file = new File(Environment.getExternalStorageDirectory(), mCameraName);
            if (!file.exists()) {
                System.out.println("no file");
                onBackPressed();
            }else {
                Bitmap bm = BitmapFactory.decodeFile(file.getPath());
                if (bm == null) onBackPressed();
                else onReceiveImage(bm);
            }
        }else{
            // For the picker, null data, as happens when nothing was chosen, closes the screen.
            if(data==null){
                onBackPressed();
            }else {
                ContentResolver cr = getContentResolver();
                try {
                    Uri uri = data.getData();
                    try {
                        // Decoding a large picture can run out of memory, and that Error is caught
                        // below to close the screen. A null decode result leaves the screen open
                        // without an image.
                        Bitmap cameraBitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                        if (cameraBitmap != null) {
                            onReceiveImage(cameraBitmap);
                        }
                    } catch (OutOfMemoryError error) {
                        onBackPressed();
                        error.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    onBackPressed();
                    e.printStackTrace();
                } catch (Exception e) {
                    onBackPressed();
                    e.printStackTrace();
                }
            }
        }
    }
}
