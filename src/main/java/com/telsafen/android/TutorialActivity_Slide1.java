/*
 * First tutorial slide: picks a background image from the screen's dpi band and pixel height, then
 * waits for either the skip button, which opens the login screen, or a right-to-left fling, which
 * opens the second slide. Touches reaching the activity go through a GestureDetector that calls
 * back into this activity, and only onFling acts.
 */
package com.telsafen.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TutorialActivity_Slide1 extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

	//instance variable declaration
	private Button skip;
	private GestureDetector myGesture;
	
	//screen density
	private int density;
	//screen height in pixels
	private int height;
	
	/**
	 * Fling limits in pixels and pixels per second: over 50 horizontal travel, at most 250
	 * vertical drift, over 200 horizontal speed.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_slide1);
		
		//get screen metrics
	    DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		height = metrics.heightPixels;
		// A 1.33 scale gives 212.8, rounded to 213, which lands in the 160 to 239 band, where
		// tutorial_slide1 is used whatever the height.
		density = Math.round(metrics.density * 160);
		RelativeLayout background = (RelativeLayout)findViewById(R.id.tutorial_slide1);
		
		if(density < 160) 
		{
			if(height < 400) 
			{
				background.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide1_320));
			}
			else if(height < 432) 
			{
				background.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide1));
			}
			else if(height >= 432) 
			{
				background.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide1_432));
			}
		}
		else if (density < 240)
		{
			background.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide1));
		}
		else if (density < 320)
		{
			if(height < 854)
			{
				background.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide1));
			}
			else if(height >= 854) 
			{
				background.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide1_854));
			}
		}
		else if (density >= 320) 
		{
			background.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide1));
		}
		
		//set gesture detector
		myGesture = new GestureDetector(this);
		
		//set click to skip tutorial
		skip = (Button)findViewById(R.id.ts1_skip);
		skip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//load the login activity
				Intent myIntent = new Intent(TutorialActivity_Slide1.this, LoginActivity.class);
				startActivity(myIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Touches the activity receives are handed to the detector, and its result is returned.
		return myGesture.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		try
		{
			// From x=300 to x=200 at -800 pixels per second gives 100 > 50 and 800 > 200, so slide
			// 2 opens; a left-to-right fling is ignored on this first slide. Exceptions are caught
			// and dropped below.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
			{
				//do nothing - we only care about left to right or right to left
			}
			else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				//right to left
				Log.i("right to left", "right to left");
				Intent myIntent = new Intent(TutorialActivity_Slide1.this, TutorialActivity_Slide2.class);
				startActivity(myIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}
		catch(Exception e)
		{
		}
		// Returns false whether or not the next slide was started.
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
	 * The skip button uses its own anonymous listener, so this method receives none of its clicks.
	 */
	@Override
	public void onClick(View v) {
		
	}
}
