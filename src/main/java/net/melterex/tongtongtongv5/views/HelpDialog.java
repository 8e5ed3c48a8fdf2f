/*
 * Dialog sized to the screen dimensions reported by Device that shows a description and an asset
 * image and closes through its one button; tapping outside does not close it. onCreate inflates
 * dialog_help and resizes the parent layout to the screen. It then sizes the image to half that
 * width, keeping the bitmap's aspect ratio.
 */
package net.melterex.tongtongtongv5.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Device;

@SuppressLint("Instantiatable")
public class HelpDialog extends AlertDialog{
	/**
	 * Asset path and text given to the constructor, kept until onCreate uses them.
	 */
	String mImg;
	String mDesc;
	Context mContext;

	public HelpDialog(Context context, String img, String desc) {
		super(context);
		this.mImg = img;
		this.mDesc = desc;
		this.mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_help);
		this.setCanceledOnTouchOutside(false);
		LinearLayout parent = (LinearLayout)this.findViewById(R.id.parent);		
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
		
		// The parent layout's params are changed in place and set back, so the whole dialog takes
		// the full size.
		param.width = Device.width(this.mContext);
		param.height = Device.height(this.mContext);
		
		parent.setLayoutParams(param);
		
		this.findViewById(R.id.btn_know).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ImageView imgv = (ImageView) this.findViewById(R.id.image);
		TextView textv = (TextView) this.findViewById(R.id.text_memo);
		
		textv.setText(this.mDesc);
		
		Bitmap bm = this.getImageFromAssetsFile(this.mImg);
		// Example: a width of 1080 gives w 540, and a 270x400 asset then gives per 2.0 and h 800.
		// The halving is integer division done before the float conversion.
		float w = param.width / 2;
		float per = w / bm.getWidth();
		float h = bm.getHeight() * per; 
		
		LinearLayout.LayoutParams imgParam = (LinearLayout.LayoutParams) imgv.getLayoutParams();
		imgParam.width = (int) w;
		imgParam.height = (int) h;
		imgv.setLayoutParams(imgParam);
		imgv.setImageBitmap(bm);
	}
	
	/**
	 * Decodes the named file from the app's assets. It returns null if opening or reading throws
	 * an IOException.
	 */
	private Bitmap getImageFromAssetsFile(String fileName) { 
		Bitmap image = null; 
		AssetManager am = this.mContext.getResources().getAssets(); 
		try { 
			InputStream is = am.open(fileName); 
			image = BitmapFactory.decodeStream(is);
			is.close(); 
		}catch (IOException e){ 
			e.printStackTrace(); 
		} 
		return image; 
	} 
}
