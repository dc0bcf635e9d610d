/*
 * Downloads a banner image over HTTP, scales it to a target width and height, can turn it a
 * quarter turn, and shows it in an ImageView. getBitmap fetches on a new thread and posts the
 * result to the main looper, while fillADImage fetches and sets the image on the caller's thread.
 * Both go through getBitmapFromURL, which applies resizeBitmap and then rotateImage, so the target
 * size and rotate flag given to the constructor decide the final image.
 */
package org.meldevex.clock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BuzzcityAD {
	
	public static int partnerid = 0;
	public static int imageSize = 4;
	public static String browser = "app_android";
	/**
	 * These URLs are joined once, when the class is initialized, so assigning partnerid, imageSize
	 * or browser afterwards leaves them unchanged.
	 */
	public static String imageUrl = "http://ads.buzzcity.net/show.php?partnerid="+partnerid+"&imgsize="+imageSize+"&browser="+browser;
	public static String downloadUrl = "http://click.buzzcity.net/click.php?partnerid="+partnerid+"&browser="+browser;
	
	public ImageView imgViewAD   = null;
	private int imgHeight = 48;
	private int imgWidth  = 320; //with default size
	private boolean rotate = false;
	
	/**
	 * Zero target sizes make resizeBitmap keep the downloaded size, and imgViewAD stays null, so
	 * getBitmap then shows nothing.
	 */
	public BuzzcityAD(){
		imgWidth  = 0;
		imgHeight = 0;
	}
	
	public BuzzcityAD(int width, int height, ImageView imgView, boolean rotate){
		this.imgWidth  = width;
		this.imgHeight = height;
		this.imgViewAD = imgView;
		this.rotate = rotate;
	}

	public void  getBitmap(){
	     new Thread(new Runnable() {
	            public void run() {  
	                final Bitmap temp = getBitmapFromURL(imageUrl);
	                // The view is filled on the main thread, as only that thread may change it.
	                if (temp != null && imgViewAD != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
	                	public void run() {
	                		imgViewAD.setImageBitmap(temp);
	                	}
	                });
	            }  
	          }).start();
	}
	
	public void fillADImage(){
		// Blocks the calling thread for the whole download; imgViewAD must be non-null here,
		// unlike in getBitmap, which checks it.
		Bitmap resultImage = getBitmapFromURL(imageUrl);
		if (resultImage != null) 
			imgViewAD.setImageBitmap(resultImage);
	}

	/**
	 * Returns null when connecting or reading throws an IOException, and also when the stream does
	 * not decode to an image, in which case no resize or rotation is tried.
	 */
	public Bitmap getBitmapFromURL(String src) {
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input    = connection.getInputStream();
	        Bitmap temp = BitmapFactory.decodeStream(input);
	        input.close();
	        if (temp != null) //continue
	        	temp = resizeBitmap(temp);
        	if (rotate && temp != null){//rotate the image
        		temp = rotateImage(temp);
        	}

	        return temp; 
	    } catch (IOException e) {
	    	Log.e("ClockAd", e.toString()+": "+src);
	        return null;
	    }
	}
	
	private Bitmap rotateImage(Bitmap bm){
	    Matrix matrix = new Matrix();

	    // A negative angle turns the image counterclockwise, and rotation follows resizing, so
	    // with rotate set and a 320 by 48 target the shown bitmap is 48 by 320.
	    matrix.postRotate(-90);

	    return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}
	
	private Bitmap resizeBitmap(Bitmap img){
        // Scales only when the image differs from the target and at least one target side is
        // nonzero; a 468 by 60 image with a 320 by 48 target gets factors of about 0.684 and 0.8,
        // giving exactly 320 by 48.
        if ((img.getWidth() != imgWidth || img.getHeight() != imgHeight) && (imgWidth!= 0 || imgHeight != 0))	{
            int width  = img.getWidth();
            int height = img.getHeight();
            float scaleWidth  = ((float) imgWidth)  / width;
            float scaleHeight = ((float) imgHeight) / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            return Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
        }
        return img;
	}
	
	
	
}
