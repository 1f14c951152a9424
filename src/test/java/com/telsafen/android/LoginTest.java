/*
 * Robolectric tests of the login screen, with a fresh service replacement for each test from
 * ServiceRule. Each test fills the email and password fields and clicks submit. It then checks the
 * activity started next, the dialog shown, the request log of the service, or the Users table of
 * the app database.
 */
package com.telsafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.URLEncoder;

import libraries.CustomHttpClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

  @Rule
  public final ServiceRule web = new ServiceRule();

  private LoginActivity login;

  @Before
  public void start() throws Exception {
    // A new LoginActivity is created, started and resumed before every test.
    login = Robolectric.setupActivity(LoginActivity.class);
  }

  /**
   * Both fields are set before the click, so the submit listener reads these values.
   */
  private void submit(String email, String password) {
    ((EditText) login.findViewById(R.id.login_email_input)).setText(email);
    ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
    login.findViewById(R.id.login_submit).performClick();
  }

  @Test
  public void knownUserIsLoggedInRememberedAndSentToTasks() {
    ((CheckBox) login.findViewById(R.id.login_checkbox)).setChecked(true);
    submit("demo@telsafen.example", "secret1");

    Intent next = Wait.nextStarted(login);
    assertEquals(TasksActivity.class.getName(), next.getComponent().getClassName());
    // The user id from the service's answer travels as the userID extra.
    assertEquals("7", next.getStringExtra("userID"));
    // With the remember box ticked, user 7 is stored with LoggedIn set to 1.
    Cursor user = RuntimeEnvironment.getApplication().openOrCreateDatabase("Telsafen2", 0, null)
        .rawQuery("SELECT UserId, LoggedIn FROM Users", null);
    assertTrue(user.moveToFirst());
    assertEquals(7, user.getInt(0));
    assertEquals(1, user.getInt(1));

    // A second login screen is filled from what the first one stored: email, password and the
    // ticked box.
    LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
    assertEquals("demo@telsafen.example", ((EditText) again.findViewById(R.id.login_email_input)).getText().toString());
    assertEquals("secret1", ((EditText) again.findViewById(R.id.login_password_input)).getText().toString());
    assertTrue(((CheckBox) again.findViewById(R.id.login_checkbox)).isChecked());
  }

  @Test
  public void passwordWithUrlCharactersIsSentWhole() throws Exception {
    // Creates the profile directly, with the password URL-encoded. The login below only returns
    // user 8 if the app sends "a+b&c=d%e" whole, with no character read as a separator.
    CustomHttpClient.executeHttpGet("http://api.example/ServiceAPI.asmx/SignupAndroid?email=plus@telsafen.example&password="
        + URLEncoder.encode("a+b&c=d%e", "UTF-8"));
    submit("plus@telsafen.example", "a+b&c=d%e");
    assertEquals("8", Wait.nextStarted(login).getStringExtra("userID"));
  }

  @Test
  public void emptyPasswordShowsTheEmptyLoginDialogWithoutARequest() {
    submit("demo@telsafen.example", "");
    Wait.dialogWith(R.id.empty_login_dismiss);
    // The log is searched as text. An empty password is refused locally, so LoginAndroid never
    // appears.
    assertFalse(web.service.requests.toString().contains("LoginAndroid"));
  }

  @Test
  public void malformedEmailShowsTheInvalidLoginDialog() {
    submit("demo.telsafen.example", "secret1");
    Wait.dialogWith(R.id.invalid_login_dismiss);
    assertFalse(web.service.requests.toString().contains("LoginAndroid"));
  }

  @Test
  public void wrongPasswordShowsTheInvalidLoginDialogOnceTheServiceSaysNo() {
    submit("demo@telsafen.example", "secret2");
    Wait.dialogWith(R.id.invalid_login_dismiss);
    assertTrue(web.service.requests.toString().contains("LoginAndroid"));
    // The service's refusal shows the dialog and starts no activity.
    assertTrue(shadowOf(login).getNextStartedActivity() == null);
  }

  @Test
  public void createProfileOpensSignup() {
    login.findViewById(R.id.login_create).performClick();
    assertEquals(SignupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
  }
}
