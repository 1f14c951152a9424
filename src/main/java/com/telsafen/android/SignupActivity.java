/*
 * Drives the sign-up form. onCreate picks a background from screen density and height, then wires
 * the links and buttons. The submit listener checks the form locally before anything is sent. A
 * valid form runs LoginActivity.isNetworkAvailable with a Handler, and a reply with what 1 reads
 * the GCM registration id and starts ValidateSignup. ValidateSignup sends every field in one GET
 * and reads the answer with LoginActivity.parseLoginResponse. The progress field is shared: the
 * network check and the task each show their own dialog in it and dismiss it when they answer.
 * Every touch passes through dispatchTouchEvent to the GestureDetector, so onFling sees swipes
 * over the whole form.
 */
package com.telsafen.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import libraries.CustomHttpClient;

/**
 * Sign-up screen. It checks the fields, creates the profile through the service and then logs the
 * user in as LoginActivity does. Cancel, the back key and a left-to-right swipe return to login.
 */
public class SignupActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

  private ProgressDialog progress;
  private EditText email, password, passwordRepeat, country, year, gender;
  private TextView termsOfService, privacyPolicy, test;
  private CheckBox acceptTerms;
  private Button signup, cancel;
  private GestureDetector myGesture;
  /**
   * Fling limits, in pixels and pixels per second: at least 50 px to the right, at most 250 px of
   * vertical drift, and more than 200 px/s across.
   */
  private static final int SWIPE_MIN_DISTANCE = 50;
  private static final int SWIPE_MAX_OFF_PATH = 250;
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;
  private int height;
  /**
   * Dots per inch, rounded from the density scale times 160. For example, a scale of 1.5 gives
   * 240, which the branches below treat as hdpi.
   */
  private int density;
  /**
   * Set just before ValidateSignup starts and appended to its request; null until then.
   */
  private String GCMregId=null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup);

    test = (TextView) findViewById(R.id.signup_test);
    test.setText("");

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    height = metrics.heightPixels;

    // The chain below splits at 160, 240 and 320, so every value falls into exactly one branch.
    density = Math.round(metrics.density*160);
    RelativeLayout signupLayout = (RelativeLayout) findViewById(R.id.layout_signup);
    // ldpi
    if(density < 160){
      if(height < 400){
        signupLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_320));
      }else if(height < 432){
        signupLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
      }else if(height >= 432){
        signupLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_432) );
      }
    // mdpi
    }else if(density < 240){
      signupLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
    // hdpi
    }else if(density < 320){
      // At hdpi only a height of 854 or more gets its own background; shorter screens share the
      // default.
      if(height < 854){
        signupLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
      }else if(height >= 854){
        signupLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_854) );
      }
    // xhdpi
    }else if(density >= 320){
      signupLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
    }

    email = (EditText) findViewById(R.id.signup_email_input);
    password = (EditText) findViewById(R.id.signup_password_input);
    passwordRepeat = (EditText) findViewById(R.id.signup_password_repeat_input);
    country = (EditText) findViewById(R.id.signup_country);
    year = (EditText) findViewById(R.id.signup_year);
    gender = (EditText) findViewById(R.id.signup_gender);
    acceptTerms = (CheckBox) findViewById(R.id.signup_checkbox);

    termsOfService = (TextView) findViewById(R.id.signup_tos);
    termsOfService.setOnClickListener( new View.OnClickListener(){
      public void onClick(View v) {
        Intent myIntent = new Intent(SignupActivity.this, TermsActivity.class);
        SignupActivity.this.startActivity(myIntent);
        SignupActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      }
    });
    privacyPolicy = (TextView) findViewById(R.id.signup_privacy);
    privacyPolicy.setOnClickListener( new View.OnClickListener(){
      public void onClick(View v) {
        Intent myIntent = new Intent(SignupActivity.this, PrivacyActivity.class);
        SignupActivity.this.startActivity(myIntent);
        SignupActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      }
    });

    signup = (Button) findViewById(R.id.signup_submit);
    signup.setOnClickListener( new View.OnClickListener(){
      public void onClick(View v) {
        // Read once, so the length and the repeat checks compare the same text.
        String passwordContent = password.getText().toString();
        // The terms box is checked first, then the email pattern, a length of at least 6 and an
        // equal repeat. Any failure shows its dialog and returns before the network check, so the
        // service sees no request.
        if(!acceptTerms.isChecked()){
          signupDialog(R.layout.dialog_missing_accept, R.id.signup_noTerms_ok);
        }else if(!LoginActivity.EMAIL_ADDRESS_PATTERN.matcher(email.getText().toString()).matches()
            || passwordContent.length() < 6 || !passwordContent.equals(passwordRepeat.getText().toString())){
          signupDialog(R.layout.dialog_signup_error, R.id.invalid_signup_dismiss);
        }else{
          // Dismissed in handleMessage, whatever the network check answers.
          progress = ProgressDialog.show(SignupActivity.this, "checking internet connection", "please wait", true);
          // Created on the main thread, so handleMessage runs there too, where dialogs can be
          // shown and AsyncTask.execute may be called.
          Handler h = new Handler(){
            @Override
            public void handleMessage(Message msg) {
              progress.dismiss();
              // Only what == 1 counts as a working network; every other value shows the no-network
              // dialog.
              if(msg.what != 1) {
                signupDialog(R.layout.dialog_no_network, R.id.no_network_dismiss);
              }else{
                GCMregId = GCMRegistrar.getRegistrationId(SignupActivity.this);
                new ValidateSignup().execute();
              }
            }
          };
          LoginActivity.isNetworkAvailable(h, 18000);
        }
      }
    });
    cancel = (Button) findViewById(R.id.signup_cancel);
    cancel.setOnClickListener( new View.OnClickListener(){
      public void onClick(View v) {
        backToLogin();
      }
    });

    // This activity is the listener, so each detected gesture calls the on… methods below.
    myGesture = new GestureDetector(this);
  }

  /**
   * Starts LoginActivity with the slide reversed from the forward screens. The sign-up activity is
   * not finished here.
   */
  private void backToLogin(){
    Intent myIntent = new Intent(SignupActivity.this, LoginActivity.class);
    SignupActivity.this.startActivity(myIntent);
    SignupActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  // shows one of the sign-up dialogs; the given button dismisses it
  private Dialog signupDialog(int layout, int dismissButton){
    final Dialog dialog = new Dialog(this);
    dialog.getWindow().addFlags(LayoutParams.FLAG_BLUR_BEHIND);
    dialog.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
    // A window feature must be requested before setContentView adds the content, so this order is
    // required.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setContentView(layout);
    dialog.setCancelable(true);
    // The id must exist in the given layout; otherwise findViewById returns null and the next call
    // throws.
    Button button = (Button) dialog.findViewById(dismissButton);
    button.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        dialog.dismiss();
      }
    });
    dialog.show();
    // Returned so a caller can wire more buttons of the same layout, as takenEmailDialog does.
    return dialog;
  }

  // the email is taken: offer to log in instead
  private void takenEmailDialog(){
    final Dialog takenEmail = signupDialog(R.layout.dialog_taken_email, R.id.signup_email_taken_ok);
    // This button sits in the same layout beside the OK button that signupDialog already wired.
    Button login = (Button) takenEmail.findViewById(R.id.signup_email_taken_login);
    login.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        takenEmail.dismiss();
        backToLogin();
      }
    });
  }

  /**
   * Required by View.OnClickListener. Every view here has its own anonymous listener, so no click
   * reaches this method.
   */
  public void onClick(View v) {

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is consumed and leads to login, the same as Cancel.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      backToLogin();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private class ValidateSignup extends AsyncTask<String, Void, String> {

    @Override
    protected void onPreExecute() {
      // Replaces the network check's dialog, which the Handler dismissed before calling execute.
      progress = ProgressDialog.show(SignupActivity.this, "creating profile", "please wait", true);
    }

    @Override
    protected String doInBackground(String... strings) {
      // Stays null when the request throws. onPostExecute uses that null to tell a failed request
      // from a refused one.
      String response = null;
      try {
        // The form fields go through Uri.encode, so characters such as & or + stay inside their
        // own parameter.
        response = CustomHttpClient.executeHttpGet("http://api.example/ServiceAPI.asmx/SignupAndroid?email="+ Uri.encode(email.getText().toString())
            +"&password="+ Uri.encode(password.getText().toString()) +"&country="+ Uri.encode(country.getText().toString())
            +"&year="+ Uri.encode(year.getText().toString()) +"&gender="+ Uri.encode(gender.getText().toString()) +"&registrationId="+GCMregId);
      } catch (Exception e) {
        Log.e("signup get error", "signup get error", e);
      }
      return response;
    }

    @Override
    protected void onPostExecute(String response) {
      progress.dismiss();
      // Element 0 is compared with "true" and element 1 is used as the user id, the same as for a
      // login answer.
      String[] signupReturnData = LoginActivity.parseLoginResponse(response);
      // Success is tested first. A null response means the request failed, and any other answer is
      // treated as an email already taken.
      if("true".equals(signupReturnData[0])) {
        // The session is stored before TasksActivity starts, and the same id goes into its userID
        // extra.
        LoginActivity.handleLoginSession(SignupActivity.this, signupReturnData[1]);
        Intent myIntent = new Intent(SignupActivity.this, TasksActivity.class);
        myIntent.putExtra("userID", signupReturnData[1]);
        SignupActivity.this.startActivity(myIntent);
        SignupActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      } else if(response == null) {
        signupDialog(R.layout.dialog_no_network, R.id.no_network_dismiss);
      } else {
        takenEmailDialog();
      }
    }

  }

  // the form's ScrollView takes the touches, so the swipe is read before they are passed on
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // The detector sees each event first. Its result is ignored, so the form still receives every
    // touch.
    myGesture.onTouchEvent(event);
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    try {
      // Example: a drag from x 40 to x 280 at a steady y passes this check, and its 240 px to the
      // right exceed the 50 px minimum below.
      if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
        return false;
      // left to right swipe
      if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
              && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        backToLogin();
      }
    }catch (Exception e) {
    }
    // Always false, so a fling is never reported as consumed.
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
