package com.telsafen.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.ServiceReplacement;

/**
 * The start: runs the app as a phone would, against the service replacement, from the launcher
 * activity of the manifest to the screen it leads to, and prints that screen.
 * Run it with: mvn -B -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

  @Test
  public void launch() throws Exception {
    ServiceReplacement service = new ServiceReplacement();
    try {
      Context app = RuntimeEnvironment.getApplication();
      Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Activity screen = start(next);
      System.out.println("Started " + screen.getClass().getSimpleName());
      screen = start(Wait.nextStarted(screen));
      StringBuilder texts = new StringBuilder();
      collectTexts(screen.getWindow().getDecorView(), texts);
      System.out.println("Reached " + screen.getClass().getSimpleName() + ", showing:" + texts);
    } finally {
      service.stop();
    }
  }

  private static Activity start(Intent intent) throws ClassNotFoundException {
    return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup().get();
  }

  private static void collectTexts(View view, StringBuilder texts) {
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.append("\n  ").append(((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }
}
