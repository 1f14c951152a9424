/*
 * Robolectric tests of SplashActivity's routing. launch() builds the splash and returns the intent
 * it starts. Tests that create the Users table first, with user 7 logged out or logged in, expect
 * the login or the tasks screen. A first launch without the table expects the tutorial. One test
 * records lifecycle callbacks across a pause and resume, and another stops the service to get the
 * no-network dialog.
 */
package com.telsafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

  @Rule
  public final ServiceRule web = new ServiceRule();

  private static Intent launch() {
    return Wait.nextStarted(Robolectric.setupActivity(SplashActivity.class));
  }

  private static SQLiteDatabase usersTable() {
    SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Telsafen2", 0, null);
    // Creating the table before launch is what sets these tests apart from the first-launch test,
    // which starts without it.
    db.execSQL("CREATE TABLE Users (UserId INT(10) PRIMARY KEY, LoggedIn INT(1) DEFAULT 0)");
    return db;
  }

  @Test
  public void firstLaunchRegistersCreatesUsersAndOpensTheTutorial() {
    assertEquals(TutorialActivity_Slide1.class.getName(), launch().getComponent().getClassName());
    // The first GCMRegistrar log entry must name the sender id string, which shows that
    // registration was attempted.
    assertTrue(ShadowLog.getLogsForTag("GCMRegistrar").get(0).msg.contains("YOUR_GCM_SENDER_ID"));
    // Opened again by path to count rows: after a first launch the table exists and is empty.
    Cursor users = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Telsafen2").getPath(), null, 0)
        .rawQuery("SELECT COUNT(*) FROM Users", null);
    users.moveToFirst();
    assertEquals(0, users.getInt(0));
  }

  @Test
  public void laterLaunchWithoutLoggedInUserOpensLogin() {
    SQLiteDatabase db = usersTable();
    db.execSQL("INSERT INTO Users (UserId, LoggedIn) VALUES (?, ?)", new Object[] {7, 0});
    db.close();
    assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
  }

  @Test
  public void launchWithLoggedInUserOpensItsTasks() {
    SQLiteDatabase db = usersTable();
    db.execSQL("INSERT INTO Users (UserId, LoggedIn) VALUES (?, ?)", new Object[] {7, 1});
    db.close();
    Intent next = launch();
    assertEquals(TasksActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("7", next.getStringExtra("userID"));
  }

  @Test
  public void pauseIsAPauseAndTheResumeChecksAndRoutesAgain() {
    List<String> steps = new ArrayList<>();
    // A dynamic proxy implements every callback by recording its method name, so each lifecycle
    // step lands in steps without a method per callback.
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
          steps.add(method.getName());
          return null;
        }));
    ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
    assertEquals(TutorialActivity_Slide1.class.getName(), Wait.nextStarted(splash.get()).getComponent().getClassName());

    steps.clear();
    splash.pause();
    assertTrue(steps.contains("onActivityPaused"));
    // Pausing must not also stop the activity.
    assertFalse(steps.contains("onActivityStopped"));
    splash.resume();
    // Resuming routes once more, and this time it leads to login rather than the tutorial.
    assertEquals(LoginActivity.class.getName(), Wait.nextStarted(splash.get()).getComponent().getClassName());
  }

  @Test
  public void unreachableServiceShowsTheNoNetworkDialog() {
    // The service is stopped before the splash starts, so its check fails at once.
    web.stop();
    Robolectric.setupActivity(SplashActivity.class);
    Wait.dialogWith(R.id.no_network_dismiss);
  }
}
