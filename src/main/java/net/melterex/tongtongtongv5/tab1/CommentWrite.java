/*
 * Collects a text review and up to five photos for one store and uploads them as a single
 * multipart request. Picked images go through onActivityResult into onReceiveImage, which saves a
 * downscaled PNG to a temp file on a worker thread and stores that file's path as the tag of a
 * thumbnail ImageView. The shared field vClickImage decides whether the next picked image adds a
 * new thumbnail (null) or replaces an existing one, so it must be set before each picker launch.
 * send reads the tag paths of all thumbnails, posts them with the text, and on success notifies
 * the listener handed over through MainActivity.params and closes the screen.
 */
package net.melterex.tongtongtongv5.tab1;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.melterex.tongtongtongv5.ActionSheet;
import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.Navigation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mImages mirrors the thumbnails inside vImageLayout in the same order; both must be changed
 * together so the add button count and the uploaded files stay in step.
 */
public class CommentWrite extends BaseActivity
{
    static final int MAX_IMAGE = 5;
    static final int MIN_TEXT = 10;

    EditText vInput;
    Button vBtnAddImage;
    LinearLayout vImageLayout;

    int mStoreId = 0;
    CommentWriteListner mListner = null;
    ArrayList<ImageView> mImages;
    boolean uploadImageRun;
    boolean sendRun;
    ImageView vCurrentImage;

    ImageView vClickImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab1_comment_write);

        mImages = new ArrayList<ImageView>();

        Navigation nav = (Navigation)findViewById(R.id.navigation);
        nav.title.setText(R.string.comment_title);

        // The same extra serves twice: parsed as the numeric store id, and used as the key of the
        // listener stored in MainActivity.params. A non-numeric key makes parseInt throw. The
        // entry is removed right after reading, so the listener is fetched only once.
        String param_key = getIntent().getStringExtra("data_key");
        this.mStoreId = Integer.parseInt(param_key);
        mListner = (CommentWriteListner)MainActivity.params(this).get(param_key);
        MainActivity.params(this).remove(param_key);

        findViewById(R.id.loading_area_parent).setBackgroundColor(0x19000000);

        vBtnAddImage = (Button)findViewById(R.id.btn_add_image);
        vInput = (EditText)findViewById(R.id.input_content);
        vImageLayout = (LinearLayout)findViewById(R.id.image_layout);

        vBtnAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Guarded here as well as by hiding the button, so a tap can never add a sixth
                // image.
                if(mImages.size() < MAX_IMAGE)
                {
                    // Clearing vClickImage marks the coming result as a new image rather than a
                    // replacement for an existing one.
                    vClickImage = null;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.putExtra("return-data", true);
                    // Request code 0 is shared with the replace action; onActivityResult does not
                    // check it and tells the two cases apart only through vClickImage.
                    CommentWrite.this.startActivityForResult(intent, 0);
                }
            }
        });

        findViewById(R.id.btn_write).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                send();
            }
        });

    }

    /**
     * Attached to every thumbnail created in onReceiveImage; opens a two-entry action sheet for
     * that thumbnail.
     */
    View.OnClickListener imageClick = new View.OnClickListener()
    {
        public void onClick(final View view)
        {

            final String[] menus = {
                    CommentWrite.this.getString(R.string.rechange),
                    CommentWrite.this.getString(R.string.delete),
            };

            ActionSheet ac = new ActionSheet(CommentWrite.this, menus);
            ac.setItemChangeListner(new ActionSheet.ItemChangeListner()
            {
                @Override
                public void onChange(int index)
                {
                    if (index == 0)
                    {
                        // The tapped thumbnail becomes the target, so the picked image reuses this
                        // view and its tag is overwritten with the new file path.
                        vClickImage = (ImageView)view;

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        intent.putExtra("return-data", true);
                        CommentWrite.this.startActivityForResult(intent, 0);
                    }
                    else if(index == 1)
                    {
                        // Removing the view from both the list and the layout means its file is no
                        // longer uploaded; refAddBtn then shows the add button again once the
                        // count drops below MAX_IMAGE.
                        mImages.remove(view);
                        vImageLayout.removeView(view);

                        refAddBtn();
                    }
                }
            });
            ac.show();

        }
    };
    private void send()
    {
        // Text of fewer than MIN_TEXT (10) characters is rejected with a toast and nothing is
        // sent.
        if( vInput.getText().toString().length() >= MIN_TEXT)
        {
            InputMethodManager imm= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vInput.getWindowToken(), 0);

            setState(LoadingLayout.STATE_LOADING, "");

            final ArrayList<String> imgs = new ArrayList<String>();

            // Each tag is the temp PNG path written by onReceiveImage, so the upload list follows
            // the on-screen order of thumbnails.
            for(ImageView iv : mImages)
            {
                String path = (String)iv.getTag();
                imgs.add(path);
            }

            final Map<String, String> params = new HashMap<String, String>();
            params.put("token", Cache.getString(this, "login_token"));
            params.put("store_id", ""+mStoreId);
            params.put("content", vInput.getText().toString());


            // Created here on the UI thread, so handleMessage runs on the main thread and may
            // touch views and toasts.
            final Handler hand = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    // The loading state is cleared first, so the screen leaves the loading state
                    // on every outcome, including unparsable replies.
                    CommentWrite.this.setState(LoadingLayout.STATE_NORMAL);
                    String result = (String) msg.obj;
                    // "ERROR_NETWORK" or an empty body is treated as a network failure. Any other
                    // reply must be JSON with message and code; a non-empty message is always
                    // toasted, and only code 0 notifies the listener and closes the screen.
                    if(result.equals("ERROR_NETWORK") || result.equals(""))
                    {
                        Toast.makeText(CommentWrite.this, R.string.more_net, 2000).show();
                    }
                    else
                    {
                        try{
                            JSONObject re = new JSONObject(result);
                            if (!re.getString("message").equals(""))
                                Toast.makeText(CommentWrite.this, re.getString("message"), 2000).show();
                            if (re.getInt("code") == 0)
                            {
                                if(mListner != null)
                                    mListner.onWrited();
                                CommentWrite.this.onBackPressed();
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            Thread thread = new Thread() {
                public void run() {
                    // Runs off the main thread; the file paths in imgs and the form fields in
                    // params are sent together in one request.
                    String result = Http.requestFile("http://v5.tongtongtong.net/client.php?action=comment_write&", imgs, params);
                    Message msg = new Message();
                    msg.obj = result;
                    hand.sendMessage(msg);
                }
            };
            thread.start();
        }
        else {
            // The "%t" placeholder in the string resource is filled with MIN_TEXT, e.g. "%t"
            // becomes "10".
            String str = getString(R.string.comment_length).replace("%t", "" + MIN_TEXT);
            Toast.makeText(this, str, 2000).show();
        }
    }

    private void refAddBtn()
    {
        // The add button is hidden once the count reaches MAX_IMAGE (5) and shown again below it.
        vBtnAddImage.setVisibility(mImages.size() >= MAX_IMAGE ? View.GONE : View.VISIBLE);
    }

    private void onReceiveImage(final Bitmap bm)
    {
        // Each image gets a fresh random file name in the temp directory, so a replaced image
        // never overwrites the file of another thumbnail.
        final String path = Device.getPath("tmp");
        final String name = UUID.randomUUID().toString();
        final String fpath = path + name;


        // The add button's size is read on the UI thread before the worker starts; new thumbnails
        // copy it, and its smaller side sets the thumbnail edge.
        final int w = findViewById(R.id.btn_add_image).getWidth();
        final int h = findViewById(R.id.btn_add_image).getHeight();

        ImageView ivp;
        if(vClickImage == null)
        {
            ivp = new ImageView(this);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, h);
            param.rightMargin = Device.dip2px(this, 6);
            ivp.setLayoutParams(param);
            ivp.setScaleType(ImageView.ScaleType.FIT_XY);
            ivp.setBackgroundResource(R.drawable.comment_img_loading);
            ivp.setOnClickListener(imageClick);

            mImages.add(ivp);

            // refAddBtn runs after the list grows, so adding the fifth image hides the add button.
            refAddBtn();
            vImageLayout.addView(ivp);
        }
        else{
            ivp = vClickImage;
        }

        // Set on both paths, so a replaced thumbnail now points at the new file that send will
        // upload.
        ivp.setTag(fpath);

        final ImageView iv = ivp;

        // Built on the UI thread, so the thumbnail from the worker is set on the view from the
        // main thread.
        final Handler hand = new Handler()
        {
            public void handleMessage(Message msg)
            {
                Bitmap bitmap = (Bitmap) msg.obj;
                iv.setImageBitmap(bitmap);
            }
        };

        // Scale to at most 640px wide, save as PNG, then post a square thumbnail sized to the add button
        Thread thread = new Thread() {
            public void run(){

                int maxWidth = 640;

                // Width is capped at 640 and height keeps the aspect ratio: 1280x960 becomes
                // 640x480, while 320x240 stays 320x240.
                int imageWidth = Math.min(maxWidth, bm.getWidth());
                int imageHeight = (int)( (float)imageWidth / (float)bm.getWidth() * (float)bm.getHeight() );

                Matrix met = new Matrix();
                met.postScale( (float)imageWidth / bm.getWidth() , (float)imageHeight / bm.getHeight());

                Bitmap bms = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), met, true);

                File image = new File(fpath);
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(image);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                try{
                    // PNG is lossless, so the quality value has no effect on the saved file.
                    bms.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try {
                    if (fOut != null) {
                        fOut.flush();
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A square is cut from the top-left corner at the scaled image's smaller side,
                // then scaled so its edge equals the button's smaller side. For a 640x480 image
                // and a 100x100 button, a 480x480 region is scaled by 100/480 to 100x100.
                int pw = w < h ? w : h;
                int width = bms.getWidth() < bms.getHeight() ? bms.getWidth() : bms.getHeight();
                float per = (float) pw  / (float)width;
                Matrix matrix = new Matrix();
                matrix.postScale(per, per);
                final Bitmap resizedBitmap = Bitmap.createBitmap(bms, 0, 0, width, width, matrix, true);

                Message msg = new Message();
                msg.obj = resizedBitmap;
                hand.sendMessage(msg);

                // Both the scaled and the decoded bitmaps are released here; only resizedBitmap,
                // handed to the UI thread, stays in use.
                if (bms != null)
                    bms.recycle();


                if (bm != null)
                    bm.recycle();

            }

        };
        thread.start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request and result codes are ignored; any result carrying data is treated as a picked
        // image for the target chosen by vClickImage.
        if (data != null)
        {
            try {
                Uri uri  = data.getData();
                ContentResolver cr = getContentResolver();
                try
                {
                    // The whole image is decoded at full size. If memory runs out the error is
                    // caught and logged, and no thumbnail is added; a stream that cannot be
                    // decoded gives null and is skipped.
                    final Bitmap cameraBitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                    if (cameraBitmap != null)
                    {
                        onReceiveImage(cameraBitmap);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Implemented by the screen that opens this one; onWrited is called only after the server
     * answers with code 0, just before this screen closes.
     */
    public interface CommentWriteListner
    {
        public void onWrited();
    }
}
