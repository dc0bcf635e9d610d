/*
 * Runs a live wallpaper service whose engine drives an OpenGL renderer, with a timer that shows
 * ads alongside it. onCreateEngine records the screen size, schedules the first CountDownAD check
 * on its first call, and creates the shared ad object. Each check fetches a three-part record from
 * the ad server, posts it as a notification, calls loadAD_, then schedules the next check thirty
 * minutes later until onDestroy cancels the timer. A press on the wallpaper can also call loadAD_,
 * with odds of 1 in 250.
 */
package org.meldevex.clock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.lfdksp.kitngo4261.AdConfig;
import com.lfdksp.kitngo4261.Main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class Clock extends GLWallpaperService {

	/**
	 * Filled from the default display on each onCreateEngine call.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * The last horizontal wallpaper offset from onOffsetsChanged, a fraction that moves as the
	 * home screen scrolls.
	 */
	public static float	offsetX;
	public static String adServerUrl = "http://ads.wallpaper-maker.example/newAD.php";

	private PendingIntent     m_PendingIntent;
	private NotificationManager m_NotificationManager;
	private Notification      m_Notification;
	private Intent            m_Intent;
	private Main main; //Used for Ad. Initialized in onCreateEngine
	private Timer timerAD = new Timer();
	/**
	 * Only the first CountDownAD run reads the five-minute value; each run sets it to thirty
	 * minutes before scheduling the next.
	 */
	private int notifyTime = 300000;//5 min first, then 30 min

	/**
	 * Holds the record from the latest fetch by a check or by loadAD_, and becomes null when that
	 * fetch fails.
	 */
	private static RemoteData rData;
	
	class RemoteData{
		public String pkgURL;
		public String pkgDesc;
		public String pkgImg;
	}
	
	/**
	 * Reads the whole response one byte per char and splits it on '#'; only exactly three pieces,
	 * taken as link, description and image URL, make a record. "a#b#c" fills all three, while
	 * "a#b", "a#b#" (split drops the trailing empty piece) or any exception give null.
	 */
	RemoteData getRemoteServerData(){
		RemoteData temp = new RemoteData();
		try{
		    URL url = new URL(adServerUrl);

		    HttpURLConnection con = (HttpURLConnection)url.openConnection();
		    DataInputStream dis = new DataInputStream(con.getInputStream());
	        StringBuffer buffer = new StringBuffer();

	        int c;
	        while((c = dis.read()) != -1)
	          buffer.append((char)c);
	        dis.close();

	        String pkgInfo[] = buffer.toString().split("#");
	        if (pkgInfo.length == 3) {
	        		temp.pkgURL  = pkgInfo[0];
	        		temp.pkgDesc = pkgInfo[1];
	        		temp.pkgImg  = pkgInfo[2];
	        	return temp;
	        }//if
	        return null;
		}catch (Exception e){
			temp = null;
		}
		
		return temp;
	}

	public Bitmap getBitmapFromURL(String src) {
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();   
	        
	        Bitmap bm = BitmapFactory.decodeStream(input);
	        input.close();
	        return bm;
	    } catch (IOException e) {
	        return null;
	    }
	}
	
	/**
	 * Skips the notification when the link or description is empty; the image is downloaded on the
	 * calling thread, which is the timer thread or a background thread in this class.
	 */
	void doNotify(String pkgURL, String pkgDesc, String pkgImg){
		if ("".equals(pkgURL) || "".equals(pkgDesc)) return;
		m_NotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);  
		
		Uri mUri = Uri.parse(pkgURL);
		Bitmap bm = getBitmapFromURL(pkgImg);
		
		m_Intent = new Intent(Intent.ACTION_VIEW, mUri);  
		m_Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_PendingIntent = PendingIntent.getActivity(Clock.this, 0, m_Intent, 0); 
		m_Notification = new Notification();  

		RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.aa);    

		//Picture
		if (bm != null) remoteViews.setImageViewBitmap(R.id.imageView, bm);   
		else remoteViews.setImageViewResource(R.id.imageView, R.drawable.notify_icon);   
		
		//Text
		remoteViews.setTextViewText(R.id.textView, pkgDesc);             

		// The custom layout holds only the image and text set above.
		m_Notification.contentView = remoteViews;     
		
		//LED + System LED as Notify
		m_Notification.icon     = R.drawable.notify_icon;  
		// Asks for the LED to blink 300 ms on and 1000 ms off; FLAG_SHOW_LIGHTS makes these
		// timings take effect.
		m_Notification.ledOnMS  = 300;
		m_Notification.ledOffMS = 1000;
		m_Notification.flags = m_Notification.flags | Notification.FLAG_SHOW_LIGHTS;
		m_Notification.tickerText = pkgDesc;
		m_Notification.defaults = Notification.DEFAULT_SOUND; 
		m_Notification.contentIntent = m_PendingIntent;

		// Each ad uses id 0, so a newer one replaces the notification already shown instead of
		// adding another.
		m_NotificationManager.notify(0, m_Notification);   
		
	}
	
	
	  private class CountDownAD extends TimerTask {
		// Notification receiver timer
		 @Override 
		public void run() {
			 // Runs on the Timer's single thread, so a slow fetch delays only later timer tasks.
			 RemoteData data = rData = getRemoteServerData();
			 if (data != null) doNotify(data.pkgURL, data.pkgDesc, data.pkgImg);  
			 
			 // When loadAD_ takes its fetch branch, one run can post two notifications, the second
			 // replacing the first under id 0.
			 loadAD_();
			 notifyTime = 1800000; //rest for 30 min 
			 try {
				 timerAD.schedule(new CountDownAD(), notifyTime); 
			 } catch (IllegalStateException e) {
				 // The service was destroyed, and its timer cancelled, while this check ran.
			 }
			   
		 }
	  }
	
	
    private void loadAD_(){
        final Random generator = new Random();
        // 0 or 1 with equal odds: 0 fetches and posts a server notification on the current thread,
        // 1 starts the SDK ads on a new thread after a three-second pause.
        int ran = generator.nextInt(2);
        if (ran == 0){
        	RemoteData data = rData = getRemoteServerData();
        	if (data != null)
        		doNotify(data.pkgURL, data.pkgDesc, data.pkgImg); 	
        }else{
          new Thread(){
          		@Override
          		public void run(){
          		  // Looper.prepare may run only once per thread, so it is called only when this
          		  // thread has no looper yet.
          		  if (Looper.myLooper() == null){ 
          			  Looper.prepare();
          		  }
                    try{
                    	sleep(3000);
                    }catch (InterruptedException e) { 
                       }
                    // main comes from onCreateEngine, so these calls need at least one engine to
                    // have been created.
                    main.startInterstitialAd(AdConfig.AdType.smartwall); 
                    main.startPushAd();
                    main.startIconAd();
          		}
          }.start();          
        }
    }
	
	@Override
	public Engine onCreateEngine() {
		//Get the screen size
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth  = display.getWidth();

		
		/// Schedule the first AD check, once however many engines (such as a preview) the service makes
		if (main == null) timerAD.schedule(new CountDownAD(), notifyTime); 
		
		//Initialize ADs
        AdConfig.setAppId(0);
        AdConfig.setApiKey("YOUR_API_KEY");
        // Replaced on each onCreateEngine call, so it is null only before the first; that is what
        // keeps the first check from being scheduled twice.
        main = new Main(this);

		return new MyEngine();
	}

	@Override
	public void onDestroy() {
		// A cancelled Timer accepts no new tasks, which is why CountDownAD catches
		// IllegalStateException when rescheduling.
		timerAD.cancel();
		super.onDestroy();
	}

	class MyEngine extends GLEngine {
		/**
		 * Built with the base context; onDestroy drops this reference after the engine shuts down.
		 */
		MyRenderer	renderer = new MyRenderer(getBaseContext());

		public MyEngine() {
			super();
			setRenderer(renderer);
			// Redraws every frame rather than on request, so the clock keeps moving.
			setRenderMode(RENDERMODE_CONTINUOUSLY);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			renderer = null;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			// Only the horizontal fraction is kept, in the shared static offsetX.
			offsetX = xOffset;
		}
		

		
		@Override  
		public void onTouchEvent(final MotionEvent event) {  
		    // The check runs on the GL thread through queueEvent, so any work started there must
		    // stay short.
		    queueEvent(new Runnable() { 
		      @Override  
		      public void run() {  
		    	// Only presses count; moves and releases never start an ad.
		    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	final Random generator = new Random();
		        	//Random with 0-249
		        	//11 is Lucky Number
		        	if (generator.nextInt(250) == 11){

		        		// Off the render thread, so the fetch doesn't stop the animation.
		        		new Thread() {
		        			@Override
		        			public void run() {
		        				loadAD_();
		        			}
		        		}.start();

		        	}//if
		        }//if
		      } 
		    }); 
		  
		    super.onTouchEvent(event); 
		}
	}
	
	

}
