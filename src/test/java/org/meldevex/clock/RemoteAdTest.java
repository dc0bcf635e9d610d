/*
 * Runs an HTTP server on a free local port. It answers /newAD.php with the current text of answer
 * and /ad.png with a 30x10 PNG. Clock's ad URL and BuzzcityAD's image URL point at this server.
 * The tests check how the service turns an answer into a notification, and how the banner image is
 * fetched, scaled, rotated or left alone on failure.
 */
package org.meldevex.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The ad notification and the banner image, against a stand-in for the maker's ad server on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class RemoteAdTest {
	private HttpServer server;
	private String base;
	/**
	 * The handler reads this on every request, so a test sets it before asking and may change it
	 * between requests.
	 */
	private String answer;
	private Clock service;

	@Before
	public void start() throws IOException {
		Bitmap image = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/newAD.php", exchange -> send(exchange, answer.getBytes("UTF-8")));
		server.createContext("/ad.png", exchange -> send(exchange, png.toByteArray()));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// adServerUrl is static, so every test sets it again here before the service is created.
		Clock.adServerUrl = base + "/newAD.php";
		service = Robolectric.buildService(Clock.class).create().get();
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
		// The body length is sent as the content length. Closing the stream ends the exchange.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@After
	public void stop() {
		server.stop(0);
	}

	// What the ad server's answer gives: a notification, or none.
	private Notification notifyFromServer() {
		// getRemoteServerData gives null when the request fails. Otherwise the answer is split on
		// '#' into the target address, description and image address, which are handed to
		// doNotify.
		Clock.RemoteData data = service.getRemoteServerData();
		if (data != null) service.doNotify(data.pkgURL, data.pkgDesc, data.pkgImg);
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each test has a new service, so the first posted notification is the one this answer
		// produced.
		return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	private View shown(Notification notification) {
		// apply inflates the notification's layout with the values set on it, so the test can read
		// the text and image views.
		return notification.contentView.apply(service, new FrameLayout(service));
	}

	@Test
	public void serverAnswerBecomesANotification() {
		answer = "https://example.com/app#A new clock#" + base + "/ad.png";
		Notification notification = notifyFromServer();
		assertEquals("A new clock", notification.tickerText);
		assertEquals(R.layout.aa, notification.contentView.getLayoutId());
		View view = shown(notification);
		assertEquals("A new clock", ((TextView) view.findViewById(R.id.textView)).getText().toString());
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// The width is the server's 30 pixels, so the notification shows the image unscaled.
		assertEquals(30, bitmap.getWidth());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/app"), intent.getData());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void badAnswersGiveNoNotificationAndAMissingImageGivesTheIcon() {
		// An empty target, an empty description, or only two parts gives no notification.
		for (String bad : new String[] { "#A new clock#" + base + "/ad.png", "https://example.com/app##x", "only#two" }) {
			answer = bad;
			assertNull(bad, notifyFromServer());
		}
		// Nothing listens on port 1, so the request fails and the result is null.
		Clock.adServerUrl = "http://127.0.0.1:1/newAD.php";
		assertNull(service.getRemoteServerData());

		Clock.adServerUrl = base + "/newAD.php";
		// No handler matches /missing.png, so the server answers 404, and the notification falls
		// back to the notify_icon drawable.
		answer = "https://example.com/app#A new clock#" + base + "/missing.png";
		ImageView image = shown(notifyFromServer()).findViewById(R.id.imageView);
		assertEquals(R.drawable.notify_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void bannerIsFetchedScaledAndRotated() throws InterruptedException {
		BuzzcityAD.imageUrl = base + "/ad.png";
		ImageView view = new ImageView(service);
		// The 30x10 image is scaled to the requested 60x20. With the last argument true, the width
		// and height swap to 20x60.
		new BuzzcityAD(60, 20, view, false).fillADImage();
		Bitmap filled = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(60, filled.getWidth());
		assertEquals(20, filled.getHeight());

		new BuzzcityAD(60, 20, view, true).fillADImage();
		Bitmap turned = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(20, turned.getWidth());
		assertEquals(60, turned.getHeight());

		// getBitmapFromURL decodes the image at its own size, without scaling.
		Bitmap asItIs = new BuzzcityAD().getBitmapFromURL(BuzzcityAD.imageUrl);
		assertEquals(30, asItIs.getWidth());
		assertEquals(10, asItIs.getHeight());

		ImageView later = new ImageView(service);
		// getBitmap finishes later, so the test polls up to 100 times at 20 ms each. Each round it
		// runs the main looper's queued work so that a result posted there reaches the view.
		new BuzzcityAD(60, 20, later, false).getBitmap();
		for (int i = 0; i < 100 && later.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(60, ((BitmapDrawable) later.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void bannerFetchFailureLeavesTheViewAsItWas() {
		// A failed fetch sets no drawable, makes getBitmapFromURL return null, and logs under
		// "ClockAd" a line ending in the URL.
		BuzzcityAD.imageUrl = "http://127.0.0.1:1/ad.png";
		ImageView view = new ImageView(service);
		new BuzzcityAD(60, 20, view, false).fillADImage();
		assertNull(view.getDrawable());
		assertNull(new BuzzcityAD().getBitmapFromURL(BuzzcityAD.imageUrl));
		assertTrue(ShadowLog.getLogsForTag("ClockAd").get(0).msg.endsWith(": " + BuzzcityAD.imageUrl));
	}
}
