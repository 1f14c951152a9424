/*
 * Shows the fourth and last tutorial slide, with a background chosen for the screen and swipe
 * navigation. onCreate fills height and density from the default display, sets the background,
 * creates a GestureDetector with this activity as listener, and makes the done button open
 * LoginActivity. Every touch goes through onTouchEvent to the detector. Its onFling callback
 * treats a leftward fling as finishing the tutorial, opening LoginActivity as the done button
 * does. A rightward fling goes back to TutorialActivity_Slide3.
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

public class TutorialActivity_Slide4 extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Minimum horizontal fling speed, in pixels per second, as the detector reports it.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector myGesture;
	private Button start;
	/**
	 * Screen height in raw pixels, used to pick among the background sizes.
	 */
	private int height;
	private int density;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_slide4);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		this.height = displaymetrics.heightPixels;
		// The density factor times 160, rounded: a factor of 2.0 gives 320, which takes the last
		// branch below.
		this.density = Math.round(displaymetrics.density * 160);
		
		//finding the main view and initializing the background image here
		RelativeLayout main = (RelativeLayout)findViewById(R.id.tutorial_slide4);
		// Low-density screens pick by height: 399 px or less uses _320, 400 to 431 uses the plain
		// image, and 432 or more uses _432.
		if(this.density < 160) {
			if(this.height < 400)	{
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide4_320));
			}else if(this.height < 432) {
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide4));
			}else if(this.height >= 432) {
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide4_432));
			}
		} else if(this.density < 240) {
			main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide4));
		} else if(this.density < 320) {
			// Between 240 and 319 dpi, a height of 854 or more selects the _854 image. All other
			// densities use the plain one.
			if(this.height < 854) {	
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide4));
			}else if(this.height >= 854){
				main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide4_854));
			}
		} else if(this.density >= 320) {
			main.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_slide4));
		}
		
		//initializing the gesture detector
		myGesture=new GestureDetector(this);

		// The done button ends the tutorial by opening the login screen with a right-to-left
		// slide.
		start = (Button)findViewById(R.id.ts4_done);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(TutorialActivity_Slide4.this,LoginActivity.class);
				TutorialActivity_Slide4.this.startActivity(myIntent);
				TutorialActivity_Slide4.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				return;
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Lets the detector decide which gesture callback a touch belongs to.
        return myGesture.onTouchEvent(me);
    }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The vertical check runs first, so a fling drifting more than 250 px up or down is
		// ignored however far or fast it moves sideways.
		try {


            // ignore flings that stray too far vertically
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)                           
                    return false;                           

            // right to left swipe .. go to next page
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {                            
                    Log.i("right to left", "right to left");
                    // On this last slide, a leftward swipe leads to the login screen instead of
                    // another slide.
                    Intent myIntent = new Intent(TutorialActivity_Slide4.this,LoginActivity.class);
    				startActivity(myIntent);
    				TutorialActivity_Slide4.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            		Log.i("left_to right", "left_to right");
                    Intent myIntent = new Intent(this,TutorialActivity_Slide3.class);
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
    } catch (Exception e) {                          
    }
		// Reports the fling as unhandled in every case, including after the catch swallows an
		// exception.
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
