/*
 * Runs a full-screen compass: orientation sensor events update the heading text and turn the
 * compass image, while the surrounding frame image can be spun by dragging a finger around it. The
 * sensor listener is registered in onResume and removed in onPause, so headings arrive only while
 * the activity is in the foreground. If a network is active at creation, SimpleTask fetches a JSON
 * list off the main thread; back on the main thread, the last entry's image is loaded into the
 * logo view and its link is opened on tap. animAngle and currentDegree hold the end angle of the
 * previous rotation so each new animation starts from there.
 */
package com.zendatix.compass2u;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SensorEventListener {

	TextView tvHeading;
	TextView Text;
	private ImageView image;
	private ImageView imFrame;
	private ImageView imLogo;
	
	/**
	 * Running total of every offset applied to the frame by animate, in degrees; it is not wrapped
	 * to 0–360.
	 */
	private float animAngle = 0f;
	/**
	 * End angle of the last compass animation, stored negated so the next animation starts where
	 * the previous one stopped.
	 */
	private float currentDegree = 0f;
	private SensorManager mSensorManager;
	private Sensor mMagnetometer;

	String fontPath = "font/impact.ttf";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_main);

		image = findViewById(R.id.imageViewCompass);
		imFrame = findViewById(R.id.imageViewCompass2);
		imLogo = findViewById(R.id.logo);
		tvHeading = findViewById(R.id.tvHeading);
		Text = findViewById(R.id.text);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
		tvHeading.setTypeface(tf);
		tvHeading.setTextSize(30);
		// Only installs the touch listener; the frame does not move until the user drags it.
		rotateFrame(imFrame);
		if(isConnectInternet()){
			JSON_image(imLogo);
		}
		
	}
	
	protected void onResume() { 
		super.onResume();
	    // values[0] of this orientation sensor is the azimuth in degrees, which onSensorChanged
	    // reads as the heading.
	    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), 
	    		SensorManager.SENSOR_DELAY_GAME);
	} 

	protected void onPause() {
		super.onPause(); mSensorManager.unregisterListener(this); 
	}

	public void onSensorChanged(SensorEvent event) {
		// Rounding can yield 360, which matches none of the earlier branches and falls through to
		// the final "WN" label.
		int degree = Math.round(event.values[0]);
		if (degree == 0)
			tvHeading.setText("N " + Integer.toString(degree) + "°");
		else if (degree > 0 && degree < 90)
			tvHeading.setText("EN " + Integer.toString(degree) + "°");
		else if (degree == 90)
			tvHeading.setText("E " + Integer.toString(degree) + "°");
		else if (degree > 90 && degree < 180)
			tvHeading.setText("ES " + Integer.toString(degree) + "°");
		else if (degree == 180)
			tvHeading.setText("S " + Integer.toString(degree) + "°");
		else if (degree > 180 && degree < 270)
			tvHeading.setText("WS " + Integer.toString(degree) + "°");
		else if (degree == 270)
			tvHeading.setText("W " + Integer.toString(degree) + "°");
		else
			tvHeading.setText("WN " + Integer.toString(degree) + "°");

		// The image turns by the negative of the heading so that its north mark stays pointing
		// north; for a heading of 45 it shows "EN 45°" and the image animates from the previous
		// angle to -45.
		RotateAnimation ra = new RotateAnimation(currentDegree, -degree,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		ra.setDuration(210);
		// Without fill-after, the image would snap back to 0° once the 210 ms animation ended.
		ra.setFillAfter(true);
		image.startAnimation(ra);
		currentDegree = -degree;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Returns the quadrant-corrected angle of the vector (x, y) in the range 0–360; for x=-1, y=1,
	 * atan gives -45 and adding 180 yields 135, and for x=1, y=-1 it gives -45 + 360 = 315. With
	 * x=0 and y>0 the float division gives infinity, so the result is 90.
	 */
	public double cal_angle(float x, float y) {
		if (x >= 0 && y >= 0) {
			return Math.toDegrees(Math.atan(y / x));
		} else if (x < 0 && y >= 0) {
			return 180 + Math.toDegrees(Math.atan(y / x));
		} else if (x < 0 && y < 0) {
			return 180 + Math.toDegrees(Math.atan(y / x));
		} else if (x >= 0 && y < 0) {
			return 360 + Math.toDegrees(Math.atan(y / x));
		}

		return 0;
	}

	private void rotateFrame(ImageView imFrame) {
		imFrame.setOnTouchListener(new View.OnTouchListener() {
			double angle = 0;

			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are shifted so the frame's centre is the origin, making the computed
				// angle the touch's bearing around that centre.
				float xi = event.getX() - (imFrame.getWidth() / 2);
				float yi = event.getY() - (imFrame.getHeight() / 2);

				// ACTION_DOWN only records the starting angle; rotation happens on later MOVE
				// events as the difference from the last recorded angle.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					angle = cal_angle(yi, xi);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE
						|| event.getAction() == MotionEvent.ACTION_UP) {
					// A jump over 300 degrees means the finger crossed the 0/360 seam, so 360 is
					// removed or added to get the small real step; from 5 to 355, the difference
					// is -350, which becomes -350 + 360 = 10.
					if ((angle - cal_angle(yi, xi)) > 300) {
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							animate(angle - cal_angle(yi, xi) - 360);
						}
					} else if ((angle - cal_angle(yi, xi)) < -300) {
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							animate(angle - cal_angle(yi, xi) + 360);
						}
					} else {
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							animate(angle - cal_angle(yi, xi));
						}
					}
					// Updated on both MOVE and UP so each step is measured from the previous touch
					// point.
					angle = cal_angle(yi, xi);
				}
				// Consuming the event keeps the MOVE and UP events of the same gesture coming to
				// this listener.
				return true;
			}
		});
	}

	/**
	 * Applies offset as an instant rotation about the frame's centre, given in pixels; a zero
	 * duration plus fill-after makes it a jump that persists, and updating animAngle chains the
	 * next call onto this end angle.
	 */
	public void animate(double offset) {
		Animation animation = new RotateAnimation(animAngle, animAngle
				+ (float) offset, imFrame.getWidth() / 2,
				imFrame.getHeight() / 2);
		animation.setDuration(0);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		animAngle += offset;
		imFrame.startAnimation(animation);
	}
	
	public boolean isConnectInternet() {
	    ConnectivityManager connect =  (ConnectivityManager) getApplicationContext()
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no network is active, which is why the null check
	    // comes first.
	    NetworkInfo netInfo = connect.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	public void whenConnect(ImageView imLogo) {
		imLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goWebSite = new Intent(Intent.ACTION_VIEW);
				goWebSite.setData(Uri.parse("https://social.example/compass-page?fref=ts"));
				startActivity(goWebSite);
			}
		});
	}
	
	public void JSON_image(ImageView imLogo) {
		try{
			new SimpleTask().execute("http://images.example/getJSON.php");
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * The click listener captures image_info, so a tap opens the link that was current when the
	 * listener was set.
	 */
	public void imageLink(ImageView imLogo, String[] image_info) {
		imLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goWebSite = new Intent(Intent.ACTION_VIEW);
				goWebSite.setData(Uri.parse(image_info[1]));
				startActivity(goWebSite);
			}
		});
	}
	
	/**
	 * Expects a JSON array of objects with image_id, image_name, image_path and image_link; each
	 * element overwrites the result, so the last element wins. On a parse error the entries keep
	 * whatever earlier elements set, or stay null.
	 */
	public String[] fromJSON(String result) {
		String returnString[] = new String[2];
		try{
			JSONArray jArray = new JSONArray(result);
            for(int i=0; i < jArray.length(); i++)
            {
                JSONObject json_data = jArray.getJSONObject(i);
                Log.i("log_tag","id: "+json_data.getInt("image_id")+
                        ", image name: "+json_data.getString("image_name")+
                        ", image path: "+json_data.getString("image_path")+
                        ", image link: "+json_data.getString("image_link")
                );
                returnString[0] = json_data.getString("image_path");
                returnString[1] = json_data.getString("image_link");
            }
		} catch(JSONException e) { Log.e("log_tag", "Error parsing data " + e.toString()); }
		return returnString;
	}
	
	private class SimpleTask extends AsyncTask<String, Void, String> {
		private String[] imageInfo = new String[2];
        @Override
		protected void onPreExecute() { }

		@Override
		protected String doInBackground(String... url) {
			// An empty result is returned when the status is not 200 or the request throws;
			// fromJSON then fails to parse it and returns nulls.
			String result = "",line = "";
			InputStream inputStream;
			HttpClient httpClient = null;
			
			try{
				HttpGet httpGet = new HttpGet(url[0]);
				httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == 200) {
					inputStream = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					while ((line = reader.readLine()) != null) {
						// Lines are joined without separators, which JSON parsing tolerates.
						result+= line;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Shutting down the connection manager in finally releases the connection whether
				// or not the request succeeded.
				if (httpClient != null) httpClient.getConnectionManager().shutdown();
			}
			
			return result;
		}

		@Override
		public void onPostExecute(String result) {
			String[] image_info;
			try{
				image_info = fromJSON(result);
				// With either entry missing, the logo keeps its layout and gets no click handler.
				if (image_info[0] == null || image_info[1] == null) return;
				
				// Sizes and margin are raw pixel values, not density-scaled.
				imLogo.getLayoutParams().width = 1000; imLogo.getLayoutParams().height = 186;
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) imLogo.getLayoutParams();
		        mlp.bottomMargin = 20; imLogo.setLayoutParams(mlp);
		        
		        MimeTypeMap.getFileExtensionFromUrl(image_info[0]);
		        // Ion loads the image into the view asynchronously, so the click handler is
		        // attached before the image appears.
		        Ion.with(imLogo).load(image_info[0]);
		        imageLink(imLogo, image_info);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Decodes a bitmap from a URL off the main thread and then either shows it in the logo view or
	 * reports the failure with a short toast.
	 */
	private class LoadImage extends AsyncTask<String, String, Bitmap> {
	        Bitmap bitmap;
	        @Override
			protected void onPreExecute() { }

			@Override
			protected Bitmap doInBackground(String... args) {
			    // Any failure leaves bitmap null, which onPostExecute treats as the error case.
			    try { bitmap = BitmapFactory.decodeStream((InputStream)new URL(args[0]).getContent()); }
			    catch (Exception e) { e.printStackTrace(); }
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap image) {
			    if(image != null){ 
			        imLogo.setImageBitmap(image);
			    }else{
			        Toast.makeText(MainActivity.this, "Image Does Not exist or Network Error", Toast.LENGTH_SHORT).show();
			    }
			}
	    }
	
}
