/*
 * Plays or preloads sound from a URL through a file cache, naming each file by the MD5 of the URL
 * under Device.getPath("sound_cache"). playSound and loadUrl use the cached file at once if it
 * exists. Otherwise a background thread downloads it with Http.downloadZip and signals playHandler
 * or loadHandler, which play or only prepare the file if it now exists. Url tracks the current
 * sound. The optional SoundIcon is started when playback starts and stopped by reset, completion
 * or replacement through setIcon.
 */
package net.melterex.tongtongtongv5.utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;

import net.melterex.tongtongtongv5.views.SoundIcon;

public class NetMediaPlayer extends MediaPlayer {
	public String Url = "";	
	String localPath;
	private SoundIcon icon = null;
	public NetMediaPlayer() {
		super();
		
		// 声明当音乐播放完毕后的监听事件。
		this.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Clearing Url here lets the next playSound with the same URL start again instead
				// of acting as a stop.
				Url="";
				if(icon!=null)icon.stop();
			}
		});
	}
	
	public void setIcon(SoundIcon ic){
		if(icon!=null)icon.stop();
		icon = ic;
	}
	public SoundIcon getIcon(){
		return icon;
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this player. It reads
	 * localPath when the message arrives, which is the path set by the latest playSound or loadUrl
	 * call.
	 */
	Handler playHandler = new Handler()    
	{  
	 @Override  
	 public void handleMessage(Message msg)    
	 {      
		 File file = new File(localPath);        
		 if(file.exists())          
			    {              
			    	playerMusic(localPath);             
			    }   
	 }  
	}; 
	
	public void playSound(final String url){
		localPath = Device.getPath("sound_cache")+Http.getMD5Str(url);
		// Calling again with the URL currently playing acts as a stop toggle: reset, clear Url,
		// return. A different URL stops the current sound and goes on to the new one.
		if (isPlaying()){
			this.reset();
			if(Url.equals(url)){
				Url="";
				return;
			}
		}
		Url = url;
		File file = new File(localPath);
		if (file.exists())
		{
			playerMusic(localPath);
		}
		else
		{
			Thread aplay = new Thread() {
				@Override
				public void run() {
					System.out.println("localPath:"+file.getPath());
					Http.downloadZip(url, file.getPath());
					playHandler.sendEmptyMessage(0);
				}
			};
			aplay.start();
		}
	}
	
	/**
	 * prepare runs synchronously and blocks the calling thread until the file is ready. If any
	 * caught exception occurs, the icon is not started.
	 */
	public void playerMusic(String path) {
			this.reset();        
			try
			{
				this.setDataSource(path);
				this.prepare();// 准备
				this.start();   
				if(icon!=null)icon.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	@Override
	public void reset() {
				super.reset();
				if(icon!=null)icon.stop();
		
	}

	Handler loadHandler = new Handler()    
	{  
	 @Override  
	 public void handleMessage(Message msg)    
	 {      
		 File file = new File(localPath);        
		 if(file.exists())          
		    {              
			 load(localPath);
		    }   
	 }  
	}; 
	
	public void loadUrl(final String url){
		localPath = Device.getPath("sound_cache")+Http.getMD5Str(url);
		if (isPlaying()){
			this.reset();
			if(Url.equals(url)){
				Url="";
				return;
			}
		}
		Url = url;
		File file = new File(localPath);
		if (file.exists())
		{
			load(localPath);
		}
		else
		{
			Thread aplay = new Thread() {
				@Override
				public void run() {
					Http.downloadZip(url, file.getPath());
					loadHandler.sendEmptyMessage(0);
				}
			};
			aplay.start();
		}
	}
	public void load(String path){
		this.reset();        
		try
		{
			this.setDataSource(path);
			this.prepare();// 准备
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
