/*
 * Tests the tutorial slides and the screens' layouts in Robolectric. The first test opens each
 * slide, fires a fling or a button click, and reads the class name of the activity the slide
 * started. The second test runs the local service replacement and builds every screen with a fixed
 * screen size. It checks that each screen's root view has a background, then waits for the splash
 * check and the task list's loading to finish before the service is stopped.
 */
package com.telsafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import webservice.ServiceReplacement;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

  /**
   * Every slide passed in must implement OnGestureListener, or the cast throws. onFling is called
   * directly with a down event at fromX and an up event at toX 50 ms later, with velocity ten
   * times the distance: 300 to 100 gives -2000, a leftward swipe. If nothing was started,
   * getNextStartedActivity gives null and the chain throws a NullPointerException instead of
   * failing an assertion.
   */
  private static String fling(Class<? extends Activity> slide, float fromX, float toX) {
    Activity activity = Robolectric.setupActivity(slide);
    ((GestureDetector.OnGestureListener) activity).onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0),
        MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 110, 0), (toX - fromX) * 10, 0);
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  /**
   * Clicks the view with the given id and reports the activity it started, with the same
   * NullPointerException when none was started.
   */
  private static String tap(Class<? extends Activity> slide, int button) {
    Activity activity = Robolectric.setupActivity(slide);
    activity.findViewById(button).performClick();
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void swipesThroughTheSlidesAndLeavesForLogin() {
    // A right-to-left swipe (300 to 100) moves forward one slide.
    assertEquals(TutorialActivity_Slide2.class.getName(), fling(TutorialActivity_Slide1.class, 300, 100));
    assertEquals(TutorialActivity_Slide3.class.getName(), fling(TutorialActivity_Slide2.class, 300, 100));
    assertEquals(TutorialActivity_Slide4.class.getName(), fling(TutorialActivity_Slide3.class, 300, 100));
    // A left-to-right swipe (100 to 300) goes back one slide.
    assertEquals(TutorialActivity_Slide3.class.getName(), fling(TutorialActivity_Slide4.class, 100, 300));
    assertEquals(TutorialActivity_Slide2.class.getName(), fling(TutorialActivity_Slide3.class, 100, 300));
    assertEquals(TutorialActivity_Slide1.class.getName(), fling(TutorialActivity_Slide2.class, 100, 300));

    // Each skip button, and the last slide's done button, leads to login.
    assertEquals(LoginActivity.class.getName(), tap(TutorialActivity_Slide1.class, R.id.ts1_skip));
    assertEquals(LoginActivity.class.getName(), tap(TutorialActivity_Slide2.class, R.id.ts2_skip));
    assertEquals(LoginActivity.class.getName(), tap(TutorialActivity_Slide3.class, R.id.ts3_skip));
    assertEquals(LoginActivity.class.getName(), tap(TutorialActivity_Slide4.class, R.id.ts4_done));
  }

  @Test
  @Config(qualifiers = "w360dp-h700dp-hdpi")
  public void everyScreenHasItsBackgroundOnATallHdpiPhone() throws Exception {
    ServiceReplacement service = new ServiceReplacement();
    try {
      Activity activity = null;
      // TasksActivity must stay last, because after the loop `activity` is read as the task
      // screen.
      for (Class<? extends Activity> screen : List.of(TutorialActivity_Slide1.class, TutorialActivity_Slide2.class,
          TutorialActivity_Slide3.class, TutorialActivity_Slide4.class, TermsActivity.class, PrivacyActivity.class, LoginActivity.class,
          SignupActivity.class, UploadActivity.class, SplashActivity.class, TasksActivity.class)) {
        // setup() takes each screen through create, start and resume, and every screen gets the
        // extra userID 7.
        activity = Robolectric.buildActivity(screen, new Intent().putExtra("userID", "7")).setup().get();
        // The first child of android.R.id.content is the root of the screen's own layout. The
        // simple name is the assertion message, so a failure names the screen.
        assertNotNull(screen.getSimpleName(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getBackground());
        if (activity instanceof SplashActivity) {
          Wait.nextStarted(activity); // its network check runs to its end
        }
      }
      // and so does that of the task list, the last screen
      ViewGroup food = (ViewGroup) activity.findViewById(R.id.tasks_table_food);
      // Rows in the food table show that the assignment list was fetched and laid out. Wait.until
      // gives up with an AssertionError after 30 s.
      Wait.until(() -> food.getChildCount() > 0);
    } finally {
      // This sits in finally so port 80 is released even when an assertion fails, leaving the port
      // free for a later server.
      service.stop();
    }
  }
}
