package com.telsafen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

  private static String fling(Class<? extends Activity> slide, float fromX, float toX) {
    Activity activity = Robolectric.setupActivity(slide);
    ((GestureDetector.OnGestureListener) activity).onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0),
        MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 110, 0), (toX - fromX) * 10, 0);
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  private static String tap(Class<? extends Activity> slide, int button) {
    Activity activity = Robolectric.setupActivity(slide);
    activity.findViewById(button).performClick();
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void swipesThroughTheSlidesAndLeavesForLogin() {
    assertEquals(TutorialActivity_Slide2.class.getName(), fling(TutorialActivity_Slide1.class, 300, 100));
    assertEquals(TutorialActivity_Slide3.class.getName(), fling(TutorialActivity_Slide2.class, 300, 100));
    assertEquals(TutorialActivity_Slide4.class.getName(), fling(TutorialActivity_Slide3.class, 300, 100));
    assertEquals(TutorialActivity_Slide3.class.getName(), fling(TutorialActivity_Slide4.class, 100, 300));
    assertEquals(TutorialActivity_Slide2.class.getName(), fling(TutorialActivity_Slide3.class, 100, 300));
    assertEquals(TutorialActivity_Slide1.class.getName(), fling(TutorialActivity_Slide2.class, 100, 300));

    assertEquals(LoginActivity.class.getName(), tap(TutorialActivity_Slide1.class, R.id.ts1_skip));
    assertEquals(LoginActivity.class.getName(), tap(TutorialActivity_Slide2.class, R.id.ts2_skip));
    assertEquals(LoginActivity.class.getName(), tap(TutorialActivity_Slide3.class, R.id.ts3_skip));
    assertEquals(LoginActivity.class.getName(), tap(TutorialActivity_Slide4.class, R.id.ts4_done));
  }
}
