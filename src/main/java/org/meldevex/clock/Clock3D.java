/*
 * Shows a full-screen welcome screen with a banner ad and three buttons: one opens the system live
 * wallpaper chooser, one opens a market search and then shows an ad, and one closes the screen.
 * loadAD picks one of three ad networks at random on each call. Pressing Back also calls loadAD
 * instead of leaving. The AppLovin SDK is initialized at the end of onCreate.
 */
package org.meldevex.clock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.lfdksp.kitngo4261.AdConfig;
import com.lfdksp.kitngo4261.Main;
import com.mkmob.ads.sdk.AdRequest;
import com.mkmob.ads.sdk.AdView;
import com.mkmob.ads.sdk.MKInterstitial;
import com.mkmob.ads.sdk.MKInterstitialListener;

import java.util.Random;

public class Clock3D extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       	// requestWindowFeature must come before setContentView or the platform throws, so both
       	// window flags are set before the layout is inflated.
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
        
        /************
         * Ad banner
         */
        AdView adView = new AdView(this);
        adView.setPropertyID("YOUR_PROPERTY_ID");
        adView.setAdSlotID("YOUR_BANNER_SLOT_ID");
        // The banner is added to the layout's linearLayout container, so the welcome layout must
        // define that id.
        LinearLayout adBanner = findViewById(R.id.linearLayout);
        adBanner.addView(adView);
        AdRequest adRequest = new AdRequest();
        adRequest.setTestMode(false);
        adView.loadAd(adRequest);

    	/**********************************************************
    	 * Platform to display Live Wallpaper Chooser
    	 * 
    	 */ 
        Button btnSet = findViewById(R.id.set);  
        btnSet.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {     
        		Intent intent = new Intent();  
        		// Starts the system chooser by its action string, with request code 0.
        		intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");  
        		startActivityForResult(intent, 0);                          
            }
        }); 
        
    	/************************************************************
    	 * Platform to link to the publisher's Android market page
    	 * 
    	 */
        Button btnVisit = findViewById(R.id.visit);  
        btnVisit.setOnClickListener(new View.OnClickListener() {    	      
        	public void onClick(View v) {	
        		// loadAD runs in the same click, right after the market activity is requested.
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleStudio")));   
        		//Move on to Ad
        		loadAD();
        		}
        }); 
        
        /****************************************************
         * Platform to close welcome
         *
         */
        Button btnClose = findViewById(R.id.close);  
        btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}      	      
        }); 
        
		AppLovinSdk.initializeSdk( this );
        
    }
    
    
    public void loadAD_mkMob(){
        // Shows the interstitial as soon as it reports loaded and its state reads ready; the
        // failure, leave and screen callbacks do nothing, so a failed load shows nothing at all.
        final MKInterstitial interstitial = new MKInterstitial(this, "YOUR_PROPERTY_ID", "YOUR_INTERSTITIAL_SLOT_ID");
        AdRequest adRequest = new AdRequest();  
        adRequest.setTestMode(false);  
        interstitial.loadInterstitial(adRequest); 

        interstitial.setAdListener(new MKInterstitialListener() {

            @Override  
            public void onInterstitialLoaded() {

                if (interstitial.getState()=="ready") {
                	interstitial.show();  
                }   
            }

            @Override
            public void onLeaveApplication(){
            }

            @Override  
            public void onInterstitialFailed(int errorCode) {
            }

            @Override  
            public void onDismissInterstitialScreen() {

            }

            @Override  
            public void onShowInterstitialScreen() {
            }
        });
    }
    
    
    private void loadAD(){
    	final Random generator = new Random();
        // nextInt(3) gives 0, 1 or 2 with equal odds: 0 shows an AppLovin interstitial, 1 starts
        // four ad kinds through a new Main, and 2 goes to loadAD_mkMob.
        int ran = generator.nextInt(3);
        if (ran == 0){
        	AppLovinInterstitialAd.show(this);
    	}
        else if (ran == 1){
            AdConfig.setAppId(0);
            AdConfig.setApiKey("YOUR_API_KEY");
            
            // A new Main is built on every pick of this branch, with this activity as its context.
            Main main = new Main(this);
    		//1.load Top banner
            main.start360BannerAd(this);
            //2.Interstitial Ad
    	    main.startInterstitialAd(AdConfig.AdType.smartwall);
    	    //3.Push Ad
    	    main.startPushAd();
    	    //4.Icon Ad
    	    main.startIconAd();     
        }else
        	//Mobilemokey Ad
        	loadAD_mkMob();
	}
    
    
    @Override
    public void onBackPressed(){
    	// Back runs loadAD in place of the default handling, so this activity never finishes from
    	// Back; only the close button ends it.
    	loadAD();
    }
    
}
