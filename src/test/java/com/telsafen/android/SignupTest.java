/*
 * Robolectric tests of SignupActivity against a fresh service replacement. A helper fills every
 * field and submits. The tests check the activity started next, the dialog shown, whether any
 * request reached the service, the Users table, and the way back from the terms and privacy
 * screens and from a swipe.
 */
package com.telsafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import libraries.CustomHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

  @Rule
  public final ServiceRule web = new ServiceRule();

  /**
   * Each call builds a new activity. Country, year and gender are fixed, and only email, passwords
   * and the terms box vary.
   */
  private static SignupActivity submit(String email, String password, String repeat, boolean accept) {
    SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
    ((EditText) signup.findViewById(R.id.signup_email_input)).setText(email);
    ((EditText) signup.findViewById(R.id.signup_password_input)).setText(password);
    ((EditText) signup.findViewById(R.id.signup_password_repeat_input)).setText(repeat);
    ((EditText) signup.findViewById(R.id.signup_country)).setText("New Zealand");
    ((EditText) signup.findViewById(R.id.signup_year)).setText("1990");
    ((EditText) signup.findViewById(R.id.signup_gender)).setText("female");
    ((CheckBox) signup.findViewById(R.id.signup_checkbox)).setChecked(accept);
    signup.findViewById(R.id.signup_submit).performClick();
    return signup;
  }

  private static String tap(Activity activity, int view) {
    activity.findViewById(view).performClick();
    // Throws if the click started nothing, because getNextStartedActivity then returns null.
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void newProfileIsCreatedAndLoggedInThenItsEmailIsTaken() throws Exception {
    // The first sign-up for this email creates user 8 and leads straight to TasksActivity.
    Intent next = Wait.nextStarted(submit("new@telsafen.example", "secret9", "secret9", true));
    assertEquals(TasksActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("8", next.getStringExtra("userID"));
    // A login with the same credentials shows that the service stored the new profile.
    assertTrue(CustomHttpClient.executeHttpGet("http://api.example/ServiceAPI.asmx/LoginAndroid?email=new@telsafen.example&password=secret9")
        .contains("<Authenticated>true</Authenticated><UserId>8</UserId>"));
    Cursor user = RuntimeEnvironment.getApplication().openOrCreateDatabase("Telsafen2", 0, null)
        .rawQuery("SELECT LoggedIn FROM Users WHERE UserId=?", new String[] {"8"});
    assertTrue(user.moveToFirst());
    // Sign-up stores the session as a login does: user 8 with LoggedIn 1.
    assertEquals(1, user.getInt(0));

    // The same email again gets an answer that is neither "true" nor null, so the taken-email
    // dialog appears. Its login button leads to LoginActivity.
    SignupActivity again = submit("new@telsafen.example", "secret9", "secret9", true);
    Wait.dialogWith(R.id.signup_email_taken_login).findViewById(R.id.signup_email_taken_login).performClick();
    assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void termsNotAcceptedShowsTheMissingAcceptDialogWithoutARequest() {
    submit("new@telsafen.example", "secret9", "secret9", false);
    Wait.dialogWith(R.id.signup_noTerms_ok);
    // The terms check runs before the network check, so not even that request is made.
    assertTrue(web.service.requests.isEmpty());
  }

  @Test
  public void differingPasswordsShowTheSignupErrorDialog() {
    submit("new@telsafen.example", "secret9", "secret8", true);
    Wait.dialogWith(R.id.invalid_signup_dismiss);
    assertTrue(web.service.requests.isEmpty());
  }

  @Test
  public void termsAndPrivacyOpenFromSignupAndLeadBack() {
    SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
    assertEquals(TermsActivity.class.getName(), tap(signup, R.id.signup_tos));
    assertEquals(SignupActivity.class.getName(), tap(Robolectric.setupActivity(TermsActivity.class), R.id.tos_back));
    assertEquals(PrivacyActivity.class.getName(), tap(signup, R.id.signup_privacy));
    assertEquals(SignupActivity.class.getName(), tap(Robolectric.setupActivity(PrivacyActivity.class), R.id.privacy_back));
  }

  @Test
  public void leftToRightSwipeOverTheFormReturnsToLogin() {
    SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
    // Five events 10 ms apart move x from 40 to 280 at y 200. That is 240 px to the right in 40
    // ms, with no vertical drift, well past the 50 px and 200 px/s limits, so onFling calls
    // backToLogin.
    for (int i = 0; i <= 4; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      signup.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, 40 + i * 60, 200, 0));
    }
    assertEquals(LoginActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
  }
}
