/*
 * Shows the third tutorial slide and lets the user move between slides by swiping. onCreate reads
 * the display metrics, picks a background image to fit the screen, creates a GestureDetector that
 * calls back into this activity, and wires the skip button to LoginActivity. onTouchEvent passes
 * each touch to that detector, which calls onFling. A fast, mostly horizontal fling to the left
 * opens TutorialActivity_Slide4, and one to the right opens TutorialActivity_Slide2.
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

public class TutorialActivity_Slide3 extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

	/**
	 * Smallest horizontal travel, in pixels, between the fling's start and end for it to count as
	 * a page swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	/**
	 * Largest vertical travel, in pixels, that a fling may have and still count as horizontal.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector myGesture;
	private Button skip;
	private int height;
	/**
	 * Density expressed in dots per inch: a density factor of 1.5 gives round(1.5 * 160) = 240.
	 */
	private int density;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_slide3);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		this.height = displaymetrics.heightPixels;
		this.density = Math.round(displaymetrics.density * 160);
		
		//finding the main view and initializing the background image here
		RelativeLayout main = (RelativeLayout)findViewById(R.id.tutorial_slide3);
		// Below 160 dpi the image depends on height: under 400 px gets the _320 image, 400 to 431
		// gets the plain one, and 432 or more gets the _432 image.
		if(this.density < 160) {
			if(this.height < 400)	{
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide3_320));
			}else if(this.height < 432) {
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide3));
			}else if(this.height >= 432) {
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide3_432));
			}
		} else if(this.density < 240) {
			main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide3));
		} else if(this.density < 320) {
			// From 240 to 319 dpi, only screens at least 854 px tall get the _854 image. For
			// example, a density of 1.5 with a height of 854 lands here.
			if(this.height < 854) {	
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide3));
			}else if(this.height >= 854){
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide3_854));
			}
		} else if(this.density >= 320) {
			main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide3));
		}
	
		//initializing the gesture detector
		myGesture=new GestureDetector(this);
		
		
		// Skipping goes straight to the login screen, which slides in from the right.
		skip = (Button)findViewById(R.id.ts3_skip);
		skip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(TutorialActivity_Slide3.this,LoginActivity.class);
				TutorialActivity_Slide3.this.startActivity(myIntent);
				TutorialActivity_Slide3.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				return;
			}
		});
	
	}
	
	@Override
	public void onClick(View v) {
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Whatever the detector returns for this touch becomes the activity's result.
        return myGesture.onTouchEvent(me);
    }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Example: a fling from x=300 to x=200 with velocityX -800 moves 100 px left at 800 px/s,
		// beyond both limits, so the next slide opens. The same fling with y changing by 300 px is
		// rejected by the first check.
		try {


            // ignore flings that stray too far vertically
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)                           
                    return false;                           

            // right to left swipe .. go to next page
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {                            
                    Log.i("right to left", "right to left");
                    Intent intent = new Intent(this,TutorialActivity_Slide4.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {                           

            	    Log.i("left_to right", "left_to right");
                    Intent intent = new Intent(this,TutorialActivity_Slide2.class);
                    startActivity(intent);
            	    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
    } catch (Exception e) {                          
    }
		// Returns false whether or not a slide was opened, and also after the catch has discarded
		// an exception.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
