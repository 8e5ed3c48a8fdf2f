/*
 * A page that shows one entry from a JSONObject, given by setData, in an inflated layout with a
 * WebView and a caption. On the first readIn it picks one of three layouts: a video with a poster
 * image, an image alone, or the caption alone. The WebView is sized to the screen width, keeping
 * the image's aspect ratio. readOut pauses the video through the stop() script that readIn
 * injected.
 */
package net.melterex.tongtongtongv5.tab1;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreViewPage extends RelativeLayout{

	WebView image;
	TextView text;
	LinearLayout layout;
	
	JSONObject data;
	
	/**
	 * Set once readIn has filled the page, so later calls return at once; it is never reset.
	 */
	boolean isFirst = false;
	
	public StoreViewPage(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		inflate(getContext(), R.layout.tab1_store_view_page, this);
		image = (WebView) findViewById(R.id.image);
		text = (TextView) findViewById(R.id.text_content);
		layout = (LinearLayout) findViewById(R.id.layout);
		
		image.setWebChromeClient(new WebChromeClient ()); 
		image.getSettings().setJavaScriptEnabled(true);
	}
	
	public void setData( JSONObject dat ){
		data = dat;
	}
	public void readIn(){
		if( isFirst || data == null )return;
		isFirst =true;
		
		// Posted so the parent's height is read after layout; the minimum height then stretches
		// the content to fill the parent.
		layout.post(new Runnable() {
			@Override
			public void run() {
				layout.setMinimumHeight(((View)layout.getParent()).getHeight());
			}
		});
		
		try {
			if( !data.getString("img").equals("")) {
				float wWidth = Device.width(getContext());
				float imgWidth = (float)data.getDouble("width");
				float imgHeight = (float)data.getDouble("height");
				
				// Scale factor from image to screen width: with a 1080 wide screen and a 540 by
				// 300 image, per is 2.0 and ih is 600.
				float per = wWidth / imgWidth;
				
				int ih = Math.round(imgHeight * per);
				
				
////////////////// WEB VIEW SIZE 
				LinearLayout.LayoutParams imgParam = (LinearLayout.LayoutParams)image.getLayoutParams();
				imgParam.width = (int) wWidth;
				imgParam.height = ih;
				image.setLayoutParams(imgParam);
				
/////////////////// IF HAS VIDEO	
				if( !data.getString("video").equals("")) {
					// Escaped because both values go inside single-quoted HTML attributes.
					String url = escapeAttr(Api.GET_IMG_ROOT(data.getString("video")));
					String poster = escapeAttr(Api.GET_IMG_ROOT(data.getString("img")));
					String html = "<html><head><meta name='viewport' content='width=device-width,   minimum-scale=1.0, maximum-scale=1.0'></head><body style='margin:0;'>";
					// Defines stop() so readOut can pause playback through a javascript: URL.
					html += "<script>function stop(){ document.getElementById('video').pause(); }</script>";
					html += "<video id='video' src='"+url+"' poster='"+poster+"' autoplay='autoplay' style='width:100%;height:100%;' controls='controls'>can not load video</video>";
					html += "</body></html>";
					image.loadData(html,"text/html","utf-8");
				}////////// ELSE IF ONLY HAS IMAGE 
				else {
					String url = escapeAttr(Api.GET_IMG_ROOT(data.getString("img")));
					image.loadData("<body style='margin:0;'><img src='"+url+"' style='width:100%;'/></body>","text/html","utf-8");
				}          
////////////////// HAS CAPTION 
				if(!data.getString("text").equals(""))
					text.setText(StringUtil.r2nl(data.getString("text")));
				else
					text.setVisibility(View.GONE);
			}
////////////// ONLY CAPTION 
			else {
				image.setVisibility(View.GONE);
				if(!data.getString("text").equals(""))
					text.setText(StringUtil.r2nl(data.getString("text")));
				else
					text.setVisibility(View.GONE);
			}
		}catch( JSONException e ) {e.printStackTrace();}
	}
	
	/**
	 * The & is replaced first so the ampersands of the entities added later are not escaped again;
	 * null yields an empty string.
	 */
	private static String escapeAttr(String value) {
		if (value == null) return "";
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	/**
	 * Acts only when both img and video are non-empty, the only case where readIn loaded the video
	 * page; it expects setData to have been called.
	 */
	public void readOut(){
		try {
			if( !data.getString("img").equals("") && !data.getString("video").equals("") ) 
				image.loadUrl("javascript:stop()");
		}catch( JSONException e ) {e.printStackTrace();}
	}
}
