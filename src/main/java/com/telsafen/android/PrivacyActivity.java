/*
 * Shows a privacy screen whose background depends on the display's density and height, and returns
 * to the signup screen three ways: the layout's back button, the hardware Back key and a
 * left-to-right fling. Each return starts SignupActivity with the slide-in-left, slide-out-right
 * transition. Touches go through a GestureDetector that calls this class's OnGestureListener
 * methods, of which only onFling acts.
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

public class PrivacyActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
  private GestureDetector myGesture;
  /**
   * A fling counts only if it moves over 50 px horizontally, drifts at most 250 px vertically, and
   * has a horizontal speed above 200 px per second.
   */
  private static final int SWIPE_MIN_DISTANCE = 50;
  private static final int SWIPE_MAX_OFF_PATH = 250;
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;
  private Button backToSignup;
  private int height;
  private int density;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_privacy);
    
    myGesture = new GestureDetector(this);
    
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    height = metrics.heightPixels;
    
    // Converts the density factor to dots per inch: 0.75 gives 120, the ldpi branch, where a
    // screen 400 to 431 pixels tall gets background, a shorter one background_320 and a taller one
    // background_432.
    density = Math.round(metrics.density*160);
    RelativeLayout privacyLayout = (RelativeLayout) findViewById(R.id.layout_privacy);
    // ldpi
    if(density < 160){
      if(height < 400){
        privacyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_320));
      }else if(height < 432){
        privacyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
      }else if(height >= 432){
        privacyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_432) );
      }
    // mdpi
    }else if(density < 240){
      privacyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
    // hdpi
    }else if(density < 320){
      if(height < 854){
        privacyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
      }else if(height >= 854){
        privacyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_854) );
      }
    // xhdpi
    }else if(density >= 320){
      privacyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
    }
    
    backToSignup=(Button)findViewById(R.id.privacy_back);
    backToSignup.setOnClickListener(
      new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          Intent myIntent = new Intent(PrivacyActivity.this, SignupActivity.class);
          PrivacyActivity.this.startActivity(myIntent);
          PrivacyActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
      }
    );
  }

  @Override
  public void onClick(View v) {
    
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back starts SignupActivity instead of finishing and is reported as handled, so default
      // Back handling is skipped; other keys go to the superclass.
      boolean handled = false;
      if (keyCode == KeyEvent.KEYCODE_BACK) {
          Intent myIntent = new Intent(this, SignupActivity.class);
          this.startActivity(myIntent);
          this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
          handled = true;
      }  
      if (!handled)
          handled = super.onKeyDown(keyCode, event);
      return handled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Passes raw touches to the detector, which calls onFling and the other callbacks below.
    return myGesture.onTouchEvent(event);
  }

  @Override  
  public boolean onDown(MotionEvent e) {
  
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
  float velocityY) {
  // Exceptions are swallowed, and the method returns false in every case.
  try {
      if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
          return false;
      // left to right swipe
      if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE 
              && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          Log.i("left_to right", "left_to right");
          Intent myIntent = new Intent(PrivacyActivity.this, SignupActivity.class);
          PrivacyActivity.this.startActivity(myIntent);
          PrivacyActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      }  
    }catch (Exception e) {
    }
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {

  }
  
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
