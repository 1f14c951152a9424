/*
 * Shows the terms screen and gives three ways back to the signup screen: the tos_back button, the
 * device back key, and a left-to-right fling. onCreate builds a GestureDetector with this activity
 * as its listener and picks a background image from the screen's dpi band and pixel height.
 * onTouchEvent passes touches to that detector, which calls back into onFling; the other gesture
 * callbacks do nothing.
 */
package com.telsafen.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TermsActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

	private Button backToSignup;
	private GestureDetector myGesture;
	
	//screen density
	private int density;
	//screen height in pixels
	private int height;
	
	/**
	 * A fling counts only if it moves more than 50 pixels horizontally, drifts no more than 250
	 * pixels vertically, and has a horizontal speed above 200 pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		//initialize gesture detector
		myGesture = new GestureDetector(this);
		
		//get screen metrics
	    DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		height = metrics.heightPixels;
		// Scale factor times 160 gives dpi: a 0.75 screen gives 120, so a 320-pixel-tall one of
		// that kind gets background_320, while a 2.0 screen gives 320 and takes the last branch.
		density = Math.round(metrics.density * 160);
		RelativeLayout termsLayout = (RelativeLayout)findViewById(R.id.layout_terms);
		
		if(density < 160) 
		{
			if(height < 400) 
			{
				termsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_320));
			}
			else if(height < 432) 
			{
				termsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
			}
			else if(height >= 432) 
			{
				termsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_432));
			}
		}
		else if (density < 240)
		{
			termsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
		}
		else if (density < 320)
		{
			if(height < 854)
			{
				termsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
			}
			else if(height >= 854) 
			{
				termsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_854));
			}
		}
		else if (density >= 320) 
		{
			termsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
		}
		
		//set button click - back to signup
		backToSignup = (Button)findViewById(R.id.tos_back);
		backToSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
				//load the signup activity
				Intent myIntent = new Intent(TermsActivity.this, SignupActivity.class);
				startActivity(myIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		//check for back button - load signup screen
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			//open the signup activity
			Intent myIntent = new Intent(TermsActivity.this, SignupActivity.class);
			startActivity(myIntent);
			TermsActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			// Returning true marks the back key as handled and skips super.onKeyDown, so only the
			// signup screen is opened.
			return true;
			
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// The detector's result is returned as this method's result; any swipe is acted on in
		// onFling.
		return myGesture.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try
		{
			// A move from x=100 to x=180 at 600 pixels per second passes both tests (80 > 50, 600
			// > 200) and opens signup; right-to-left flings do nothing here. Exceptions inside the
			// try are caught and dropped.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
			{
				//do nothing - we only care about left to right or right to left
			}
			else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				//left to right
				Log.i("left_to right", "left_to right");
				Intent myIntent = new Intent(TermsActivity.this, SignupActivity.class);
				startActivity(myIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
		catch(Exception e)
		{
		}
		// Returns false in every case, even after starting signup.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	/**
	 * tos_back has its own anonymous listener set in onCreate, so its clicks don't come here.
	 */
	@Override
	public void onClick(View v) 
	{
		
	}
}
