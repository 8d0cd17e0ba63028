/*
 * Robolectric tests of MainActivity: compass sensor readings become heading text and a turn of the
 * rose, finger drags turn the bezel, and a logo fetched from a local HTTP server is sized and
 * linked. Other tests cover the logo when the server or network is down, and fromJSON on bad text.
 * All tests share one static server. The start helper runs background tasks inline and waits for
 * the logo, so each test sees a finished screen.
 */
package com.zendatix.compass2u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.ImagesServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Shared by all tests; the server-down test stops it and must build a new one in its finally
	 * block, or later tests would fetch from nothing.
	 */
	private static ImagesServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The folder is resolved against the working directory; starting here means the server is
		// up before any activity asks it.
		server = new ImagesServer(new File("stubs/images"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	// Starts MainActivity as Android does, with the logo server asked at once, then lets Ion show the logo it is
	// loading: a load left running would lose its answer when the test ends, and Ion would keep later loads of that
	// image waiting for it.
	private static MainActivity start(ActivityController<MainActivity> controller) throws InterruptedException {
		// Runs each AsyncTask on the calling thread, so the logo request made during setup
		// completes inside setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = controller.setup().get();
		ImageView logo = activity.findViewById(R.id.logo);
		shadowOf(Looper.getMainLooper()).idle();
		// An intrinsic width of -1 means the drawable has no size yet; this polls up to 100 times
		// at 50 ms, about 5 s, and then returns without failing.
		for (int i = 0; i < 100 && logo.getDrawable().getIntrinsicWidth() == -1; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	// The angle of a view's animation at a time of a run stretched to 1000 ms.
	private static float angle(View view, long at) {
		Animation animation = view.getAnimation();
		// Stretching to 1000 ms makes the time given equal the fraction done times 1000, so 500 is
		// halfway.
		animation.setDuration(1000);
		Transformation t = new Transformation();
		// The first call fixes the start time at 0, so the next call measures at from the start.
		animation.getTransformation(0, t);
		animation.getTransformation(at, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// A rotation matrix holds cos θ at MSCALE_X and sin θ at MSKEW_Y, so atan2 returns θ in
		// (-180, 180]; a 90° turn gives atan2(1, 0) = 90.
		return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
	}

	@Test
	public void launchShowsTheHeadingOfEachReadingAndTurnsTheRose() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		MainActivity activity = start(controller);
		TextView heading = activity.findViewById(R.id.tvHeading);

		// 134.6 expects 135, so headings are rounded, not cut; each text is checked right after
		// its event, so updates must be synchronous.
		float[] readings = {0, 90, 180, 270, 45, 134.6f, 200, 300};
		String[] texts = {"N 0°", "E 90°", "S 180°", "W 270°", "EN 45°", "ES 135°", "WS 200°", "WN 300°"};
		for (int i = 0; i < readings.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setValues(new float[] {readings[i], 0, 0}).setSensor(orientation).build());
			assertEquals(texts[i], heading.getText().toString());
		}
		float rose = angle(activity.findViewById(R.id.imageViewCompass), 1000);
		// The last reading is 300, so the rose should stand at -300, which atan2 reports as 60; 60
		// + 300 = 360 leaves a remainder of 0.
		assertEquals(0, Math.IEEEremainder(rose + 300, 360), 0.01);

		controller.pause();
		// The activity itself is the sensor listener: it is removed on pause and added again on
		// resume.
		assertFalse(shadowOf(sensors).hasListener(activity));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(activity));
	}

	private static void touch(View view, int action, float dx, float dy) {
		// Offsets are measured from the view's centre; down time and event time are both 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
				view.getWidth() / 2 + dx, view.getHeight() / 2 + dy, 0));
	}

	@Test
	public void fingerTurnsTheBezelByTheAngleItSweeps() throws Exception {
		MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
		View bezel = activity.findViewById(R.id.imageViewCompass2);

		touch(bezel, MotionEvent.ACTION_DOWN, 100, 0);
		// From 100 right of centre to 100 below it, with y growing downward, the finger sweeps
		// 90°.
		touch(bezel, MotionEvent.ACTION_MOVE, 0, 100);
		assertEquals(90, angle(bezel, 1000), 0.01);

		// Across the bottom, where cal_angle wraps from 360 to 0: a small turn back, halfway at 500 ms.
		touch(bezel, MotionEvent.ACTION_DOWN, -10, 100);
		touch(bezel, MotionEvent.ACTION_MOVE, 10, 100);
		// The sweep from (-10, 100) to (10, 100) is 2·atan(0.1) ≈ 11.42° back, so halfway through
		// a linear run from 90 the bezel stands at 90 − 5.71 ≈ 84.29.
		assertEquals(90 - Math.toDegrees(Math.atan(0.1)), angle(bezel, 500), 0.01);
	}

	@Test
	public void onlineTheLogoShowsTheLastRowsImageAndOpensItsLink() throws Exception {
		MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
		ImageView logo = activity.findViewById(R.id.logo);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) logo.getLayoutParams();
		assertEquals(1000, params.width);
		// 1000 × 56 / 300 = 186.67, cut to 186, keeps the image's 300 by 56 proportion at a width
		// of 1000.
		assertEquals(186, params.height);
		assertEquals(20, params.bottomMargin);
		assertEquals(300, logo.getDrawable().getIntrinsicWidth());
		assertEquals(56, logo.getDrawable().getIntrinsicHeight());

		logo.performClick();
		// Robolectric records started intents rather than opening them.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://sponsor.example/last", opened.getDataString());
	}

	@Test
	public void theScreenDoesNotWaitForTheLogoServerAndNoAnswerLeavesTheLogoAsItIs() throws Exception {
		// The background thread asks the server (down here) only once the screen is up, or after 5 s.
		CountDownLatch answer = new CountDownLatch(1);
		ExecutorService background = Executors.newSingleThreadExecutor();
		// This task holds the only background thread until countDown or 5 s, so any AsyncTask
		// queued behind it waits.
		background.execute(() -> {
			try { answer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		});
		ShadowPausedAsyncTask.overrideExecutor(background);
		server.stop();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			ImageView logo = activity.findViewById(R.id.logo);
			// setup has returned while the logo request is still queued, so the screen did not
			// wait for it.
			assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, logo.getLayoutParams().width);
			answer.countDown();
			background.shutdown();
			// shutdown lets the queued request run and fail against the stopped server; true means
			// it finished within 5 s.
			assertTrue(background.awaitTermination(5, TimeUnit.SECONDS));
			// Delivers any result the request posted to the main thread before the logo is checked
			// again.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, logo.getLayoutParams().width);
			assertFalse(logo.hasOnClickListeners());
		} finally {
			server = new ImagesServer(new File("stubs/images"));
		}
	}

	@Test
	public void offlineTheLogoKeepsItsSizeAndHasNoLink() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network info means the app sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
		ImageView logo = activity.findViewById(R.id.logo);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, logo.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, logo.getLayoutParams().height);
		assertFalse(logo.hasOnClickListeners());
	}

	@Test
	public void fromJSONOfTextThatIsNotJSONGivesTwoNulls() {
		// get without setup builds the activity without running its lifecycle; fromJSON is called
		// directly.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		assertArrayEquals(new String[2], activity.fromJSON("not json"));
	}
}
