/*
 * Shows an image fetched from a URL and keeps a disk cache of it, named by the string
 * Http.getMD5Str returns for the URL inside the directory Device.getPath gives for "image_cache".
 * setImage decodes a cached file right away; otherwise a background thread downloads the bitmap,
 * center-crops it to the width/height ratio from setBitmapSize if one was set, and writes it to
 * the cache as PNG. It then messages ImageHandler, which decodes whatever file belongs to the
 * view's current URL. The isloaded flag limits each view to one download thread at a time, and the
 * overridden setImageBitmap reports success or failure to the listener.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetImageView extends ImageView{

	
	public NetImageView(Context context){
		super(context);
	}
	
	public NetImageView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
		
	public interface NetImageViewListner{
		public void onComplite();
		public void onError();
	}
	
	
	/**
	 * Always hold the values from the latest setImage call, not from the download in progress;
	 * ImageHandler reads them to decide what to show.
	 */
	String localPath = null;
	String serverUrl = null;
	String de = "";
	
	/**
	 * -1 means no target ratio; the download is cropped only when both are set.
	 */
	int width = -1;
	int height = -1;
	boolean isloaded = false;
	
	NetImageViewListner listner =  null;
	
	public void setNetImageViewListner(NetImageViewListner l){
		listner = l;
	}
	
	
	/**
	 * A null bitmap is ignored without any listener call, and a zero-sized one reports onError.
	 * Otherwise onComplite fires before the bitmap is actually set.
	 */
	public void setImageBitmap(Bitmap bm){
		if(bm != null){
			if(bm.getWidth() == 0 || bm.getHeight() == 0){
				
				if(listner != null) listner.onError();
				
			}else{
				this.setScaleType(ScaleType.FIT_XY);
				if(listner != null) listner.onComplite();
				super.setImageBitmap(bm);
				this.invalidate();	
			}
		}
	}
	
	
	public void setImageResource(int resId){
		this.setScaleType(ScaleType.FIT_CENTER);
		super.setImageResource(resId);
	}
	
	public void setBitmapSize(int w, int h){
		width = w;
		height = h;	
	}
	
	
	/**
	 * A non-zero resource is shown as a placeholder until the URL's image arrives.
	 */
	public void setImage(String serverUrl, int resource){
		if(resource != 0){
			this.setImageResource(resource);
		}
		setImage(serverUrl);
	}
	
	public void setImage(final String serverUrl){
		if(serverUrl == null || serverUrl.equals("")) return ;
		
		final String localPath = Device.getPath("image_cache") +  Http.getMD5Str(serverUrl);
		
		if(this.serverUrl != null && this.serverUrl.equals(serverUrl)){
		}
		
		this.localPath = localPath;
		this.serverUrl = serverUrl;
		
		final File image = new File(localPath);

		if(image.exists()){
			try {
				de = "file size:" + image.length() + "\n";
				setImageBitmap(BitmapFactory.decodeFile(localPath));
				
				
			
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			
		}else{
			// While a download runs, a new URL only updates the fields above; ImageHandler starts
			// its download once the running one ends.
			if(isloaded) return;
			isloaded = true;
			new Thread(){
				public void run(){
					
					String uri = serverUrl;
					Bitmap bp = null;
	
					bp = getHttpBitmapApache(uri);
					
					// Example: with a 100x50 target the ratio is 2. A 300x100 download gives
					// wWidth 200, so columns 50..249 are kept. A 100x100 download gives wWidth
					// 200, which is not wider, so wHeight is 50 and rows 25..74 are kept.
					if(bp != null && width != -1 && height != -1){
						float persent = (float)width/height;
						int wWidth = (int)( bp.getHeight() * persent);
						if(bp.getWidth() > wWidth){
							bp = Bitmap.createBitmap(bp, bp.getWidth()/2 - wWidth/2, 0, wWidth, bp.getHeight());
						}else{
							float persent2 = (float)height/width;
							int wHeight = (int)( bp.getWidth() * persent2);				
							if(bp.getHeight() > wHeight){
								bp = Bitmap.createBitmap(bp, 0, bp.getHeight()/2 - wHeight/2, bp.getWidth(), wHeight);
							}
						}
					}
					
					// written beside the cache file and renamed when complete, so another view of the same
					// url never decodes a half-written file
					File part = new File(localPath + "." + Thread.currentThread().getId());
					try {
						part.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					FileOutputStream fOut = null;
					try {
						fOut = new FileOutputStream(part);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
			    	try {
						bp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println(localPath);
					}
			    	try {
						fOut.flush();
				    	fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}catch (Exception e) {
					}
			    	if(bp != null) part.renameTo(image); else part.delete();
			    	
			    	if(bp != null) bp.recycle();
			    	// The handler shows the view's current URL, and starts its download if it was set
			    	// while this one ran.
			    	ImageHandler.obtainMessage(0, uri).sendToTarget();
			    	
				}

				
			}.start();
		}
	}

    Handler ImageHandler = new Handler(){
		// Runs on the thread that constructed the view, since the handler binds to that thread's
		// looper. It decodes localPath, which may belong to a newer URL than the finished
		// download.
		public void handleMessage(Message msg){	
			
			File image = null;
			image = new File(localPath);
			if(image.exists()){
			
				de = "file size:" + image.length() + "\n";
				try {
					setImageBitmap(BitmapFactory.decodeFile(localPath));
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			isloaded = false;
			// A finished download of the same URL that left no file is not retried here.
			if(!image.exists() && !serverUrl.equals(msg.obj)) setImage(serverUrl);
	    }
    };
    
	
	/**
	 * A connect timeout of 0 means wait indefinitely; a failed decode or IOException yields null.
	 */
	public static Bitmap getHttpBitmap(String url){
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setConnectTimeout(0);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	
	
	public static Bitmap getHttpBitmapApache(String url){
		Bitmap bitmap = null;
		HttpGet httpRequest = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			
			HttpEntity entity = response.getEntity();
			// Buffers the whole response body in memory before decoding; protocol or IO failures
			// return null.
			BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
			
			InputStream is = bufferedHttpEntity.getContent();
			
			bitmap = BitmapFactory.decodeStream(is);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	
}
