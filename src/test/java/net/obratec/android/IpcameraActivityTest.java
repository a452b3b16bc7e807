/*
 * Robolectric tests of ipcameraActivity that run against one CameraStub shared by the whole class.
 * open starts the screen with the extras the login screen would send and records its controller,
 * so that destroyAll can stop every screen after each test. Each test notes the size of the stub's
 * request log first, then waits with Idle.until on the requests sent since then or on the picture
 * shown.
 */
package net.obratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class IpcameraActivityTest {
	/**
	 * The request log grows across tests, so each test reads only from the index it noted when it
	 * began.
	 */
	static CameraStub camera;
	static final List<ActivityController<ipcameraActivity>> opened = new ArrayList<ActivityController<ipcameraActivity>>();

	@BeforeClass
	public static void startCamera() throws IOException {
		// Port 0 lets the system pick a free port, which port() then reports.
		camera = new CameraStub(0, "admin", "1234");
	}

	static ipcameraActivity open(String series) {
		return open(series, "http://127.0.0.1:" + camera.port());
	}

	static ipcameraActivity open(String series, String location) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ipcameraActivity.class)
				.putExtra("location", location)
				.putExtra("seriestype", series)
				.putExtra("authorization", "Basic " + mainActivity.base64Encode("admin:1234"))
				.putExtra("username", "admin")
				.putExtra("password", "1234");
		// setup() runs the activity from creation until it is shown, so loading begins before open
		// returns.
		ActivityController<ipcameraActivity> c = Robolectric.buildActivity(ipcameraActivity.class, it).setup();
		opened.add(c);
		return c.get();
	}

	// destroys the screens a test opened, so that none goes on polling in the next test
	@After
	public void destroyAll() {
		for (ActivityController<ipcameraActivity> c : opened) {
			c.destroy();
		}
		opened.clear();
	}

	/**
	 * The looper keeps running while the time passes, so the screen's posted work still happens;
	 * millis must stay under Idle's fifteen-second limit.
	 */
	static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Idle.until(() -> System.currentTimeMillis() > end);
	}

	static Bitmap picture(ipcameraActivity a) {
		Drawable d = ((ImageView) a.findViewById(R.drawable.loading)).getDrawable();
		// Gives null until a bitmap is shown, for example before the first picture arrives.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	// whether the picture shows the camera's square at its pan/tilt position
	static boolean showsPosition(Bitmap b) {
		// The stub draws a white square of twenty pixels on dark grey, so only the square has red
		// above 200. For example, at width 320 with x=-20 and y=-20, the pixel checked is (140,
		// 100).
		return b != null && b.getWidth() == camera.width
				&& Color.red(b.getPixel(b.getWidth() / 2 + camera.x, b.getHeight() / 2 + camera.y)) > 200;
	}

	static List<String> sentSince(int from) {
		// Holding the list's lock keeps the size and the copy consistent while the server thread
		// appends.
		synchronized (camera.requests) {
			return new ArrayList<String>(camera.requests.subList(from, camera.requests.size()));
		}
	}

	@Test
	public void hSeriesShowsPictureAndMoves() throws InterruptedException {
		ipcameraActivity a = open("H");
		// The H series hides the picture-size buttons.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.radioButtonLinearLayout).getVisibility());
		Idle.until(() -> showsPosition(picture(a)) && a.progressbar_.getProgress() == 100);
		assertEquals(camera.height, picture(a).getHeight());

		int from = camera.requests.size();
		a.findViewById(R.id.left_ip).performClick();
		Idle.until(() -> sentSince(from).contains("/web/cgi-bin/hi3510/ptzleft.cgi"));
		a.findViewById(R.id.up_ip).performClick();
		Idle.until(() -> sentSince(from).contains("/web/cgi-bin/hi3510/ptzup.cgi"));
		Idle.until(() -> showsPosition(picture(a)));

		// the presses leave one picture loop, which polls once in three seconds
		int polling = camera.requests.size();
		// Three seconds of polling should add exactly one request.
		idleFor(3000);
		assertEquals(1, sentSince(polling).size());
	}

	@Test
	public void bSeriesSetsSizeAndMoves() throws InterruptedException {
		int from = camera.requests.size();
		ipcameraActivity a = open("B");
		assertEquals(View.VISIBLE, a.findViewById(R.id.radioButtonLinearLayout).getVisibility());
		String snapshot = "/snapshot.cgi?user=admin&pwd=1234";
		Idle.until(() -> sentSince(from).contains(snapshot));
		List<String> sent = sentSince(from);
		int control = sent.indexOf("/camera_control.cgi?param=0&value=2&user=admin&pwd=1234");
		// The small size (value 2) must be set before the first snapshot is asked for.
		assertTrue(control >= 0 && control < sent.indexOf(snapshot));

		a.findViewById(R.id.large).performClick();
		Idle.until(() -> sentSince(from).contains("/camera_control.cgi?param=0&value=32&user=admin&pwd=1234"));
		Idle.until(() -> picture(a) != null && picture(a).getWidth() == 640);
		// The large size makes the picture view four fifths of the screen width.
		assertEquals(a.screen_width_ * 4 / 5, a.findViewById(R.drawable.loading).getLayoutParams().width);

		a.findViewById(R.id.down_ip).performClick();
		Idle.until(() -> sentSince(from).contains("/decoder_control.cgi?command=0&onestep=1&user=admin&pwd=1234"));
	}

	@Test
	public void failedRequestIsTriedAgainOnce() throws Exception {
		// Every connection to this socket is accepted and closed at once, so every request fails.
		try (ServerSocket broken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			AtomicInteger connections = new AtomicInteger();
			new Thread(() -> {
				try {
					while (true) {
						// When try-with-resources closes the socket, accept throws and the thread
						// ends.
						broken.accept().close();
						connections.incrementAndGet();
					}
				} catch (IOException closed) {
				}
			}).start();
			open("H", "http://127.0.0.1:" + broken.getLocalPort());
			// a request takes up to four connections (the client retries three times itself)
			Idle.until(() -> connections.get() > 4);
			idleFor(1000);
			// At four connections a request, eight or fewer within a further second means the
			// first request plus at most one more try.
			assertTrue(connections.get() <= 8);
		}
	}

	@Test
	public void closeFinishesAndStopsPolling() throws InterruptedException {
		ipcameraActivity a = open("H");
		Idle.until(() -> picture(a) != null);
		a.findViewById(R.id.btnClose).performClick();
		assertTrue(a.isFinishing());
		// Destroying the screen here stops polling before counting starts; the @After call then
		// finds the list empty.
		destroyAll();
		int closed = camera.requests.size();
		idleFor(2500);
		assertEquals(closed, camera.requests.size());
	}
}
