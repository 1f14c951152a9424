/*
 * Runs the sign-in screen. A tap on login first checks connectivity on a background thread; if a
 * reply came, it reads the GCM registration id and checks the typed email and password locally.
 * Valid input starts the ValidateLogin AsyncTask, which sends them to the login service and parses
 * the XML reply with parseLoginResponse. On success it saves or clears remembered credentials,
 * marks the user logged in in a local SQLite table and opens TasksActivity. Failures show one of
 * three dialogs, and a right-to-left fling or the create button opens SignupActivity.
 */
package com.telsafen.android;

import CyraDor.ResponseItemXmlHandler;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import libraries.CustomHttpClient;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LoginActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

  /**
   * Shared by the connectivity check and the authenticating step; each assigns a new dialog here,
   * and later code dismisses whichever is current.
   */
  private ProgressDialog progress;
  private Boolean saveLogin;
  private SharedPreferences loginPreferences;
  /**
   * Kept for onPostExecute, which writes or clears the remembered email, password and saveLogin
   * flag after a successful login.
   */
  private SharedPreferences.Editor loginPrefsEditor;
  private EditText email, password;
  private TextView forgotPassword,test;
  private CheckBox rememberMe;
  private Button login, createProfile;
  private GestureDetector myGesture;
  private static final int SWIPE_MIN_DISTANCE = 50;
  private static final int SWIPE_MAX_OFF_PATH = 250;
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;
  private Dialog noNetwork;
  private Dialog emptyLogin;
  private Dialog invalidLogin;
  private int height;
  private int density;
  /**
   * Filled by setGCMRegId after a successful connectivity check and appended to the login request;
   * null until then.
   */
  private String GCMregId=null;
  static final Pattern EMAIL_ADDRESS_PATTERN=Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    
    test = (TextView) findViewById(R.id.login_test);
    test.setText("");
    

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    height = metrics.heightPixels;
    
    // Converts the density factor to dots per inch: 1.5 gives 240, the hdpi branch, where a screen
    // 854 or more pixels tall gets background_854; every other case gets background.
    density = Math.round(metrics.density*160);
    RelativeLayout loginLayout = (RelativeLayout) findViewById(R.id.layout_login);
    // ldpi
    if(density < 160){
      loginLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
    // mdpi
    }else if(density < 240){
      loginLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
    // hdpi
    }else if(density < 320){
      if(height < 854){
        loginLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
      }else if(height >= 854){
        loginLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_854) );
      }
    // xhdpi
    }else if(density >= 320){
      loginLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background) );
    }
    
    email = (EditText) findViewById(R.id.login_email_input);
    password = (EditText) findViewById(R.id.login_password_input);
    forgotPassword = (TextView) findViewById(R.id.login_forgot);
    rememberMe=(CheckBox)findViewById(R.id.login_checkbox);
    loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
    loginPrefsEditor = loginPreferences.edit();
    saveLogin = loginPreferences.getBoolean("saveLogin", false);
    if(saveLogin){
      email.setText(loginPreferences.getString("email", ""));
      password.setText(loginPreferences.getString("password", ""));
      rememberMe.setChecked(true);
    }
    login = (Button) findViewById(R.id.login_submit);
    login.setOnClickListener( new View.OnClickListener(){
      public void onClick(View v) {
        progress = ProgressDialog.show(LoginActivity.this, "checking internet connection", "please wait", true);
        // Created on the UI thread, so handleMessage runs there and may show or dismiss dialogs.
        Handler h = new Handler(){
          @Override
          public void handleMessage(Message msg) {
              // Message 1 means the test request got a reply in time; anything else is treated as
              // no network.
              if(msg.what != 1) {
                progress.dismiss();
                noNetworkDialog();
              }else{
                setGCMRegId();
                progress.dismiss();
                goToTasks();
              }

          }
      };
      isNetworkAvailable(h, 18000);
      }
      
    });
    createProfile = (Button) findViewById(R.id.login_create);
    createProfile.setOnClickListener( new View.OnClickListener(){
      public void onClick(View v) {
        Intent myIntent = new Intent(LoginActivity.this, SignupActivity.class);
        LoginActivity.this.startActivity(myIntent);
        LoginActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      }
      
    });
    
    myGesture = new GestureDetector(this);
    forgotPassword.setMovementMethod(LinkMovementMethod.getInstance()); 
    
  }
  
  
  
  /**
   * Reports connectivity to handler without blocking the caller. An outer thread starts a second
   * thread that makes one HTTP GET, then polls the shared responded flag until it is set or
   * timeOut milliseconds pass. It sends message 1 for a reply or 0 for none; 18000 allows up to
   * 180 polls of 100 ms.
   */
  static void isNetworkAvailable(final Handler handler, final int timeOut) {
      new Thread() {
          private volatile boolean responded = false;
          @Override
          public void run() {
              // ping
              new Thread() {
                  @Override
                  public void run() {
                      HttpGet requestForTest = new HttpGet("http://m.google.com");

                      try {
                          // Any completed response counts as a reply, whatever its status; an
                          // exception leaves responded false.
                          new DefaultHttpClient().execute(requestForTest); // can last...
                          responded = true;
                      }
                      catch (Exception e) {
                      }
                  }
              }.start();

              try {
                  int waited = 0;
                  // waited grows only while no reply has come, so the loop exits on the first poll
                  // after one.
                  while(!responded && (waited < timeOut)) {
                      sleep(100);
                      if(!responded ) {
                          waited += 100;
                      }
                  }
              }
              catch(InterruptedException e) {} // do nothing
              finally {
                  // Runs even after an interrupt, so the handler always gets exactly one message.
                  if (!responded) { handler.sendEmptyMessage(0);}
                  else { handler.sendEmptyMessage(1); }
              }
          }
      }.start();
  }
  
  private void setGCMRegId(){
    GCMregId = GCMRegistrar.getRegistrationId(this);
    Log.i("GCM reg id", GCMregId);
  }
  
  /**
   * Opens or creates the app's database, makes sure the Users table exists and leaves the given
   * user's row with LoggedIn 1. Errors are logged, not thrown, and the database is closed whenever
   * it was opened.
   */
  static void handleLoginSession(Context context, String userID){
    // Create database if it doesn't exist
    SQLiteDatabase telsafenDB = null;
    try{
      telsafenDB = context.openOrCreateDatabase("Telsafen2", MODE_PRIVATE, null);
      telsafenDB.execSQL("CREATE TABLE IF NOT EXISTS Users (UserId INT(10) PRIMARY KEY, LoggedIn INT(1) DEFAULT 0, TasksCount INT(3) DEFAULT 0);");
      // INSERT OR IGNORE adds a new user already logged in and skips an existing UserId; the
      // UPDATE then sets an existing row from 0 to 1, so the row ends logged in either way.
      telsafenDB.execSQL("INSERT OR IGNORE INTO Users (UserId, LoggedIn) VALUES (?, 1);", new Object[]{userID});
      telsafenDB.execSQL("UPDATE OR IGNORE Users SET LoggedIn=1 WHERE UserId=? AND LoggedIn=0", new Object[]{userID});
    }catch(Exception e){
      Log.e("failed to log user in", "failed to log user in", e);
    }finally{
      if(telsafenDB != null)
        telsafenDB.close();
    }
  }
  
 // this will pop up a dialog if the device is not connected to the internet
  private void noNetworkDialog(){
    // Blur replaces the usual dim behind the dialog; the dismiss button, a touch outside or Back
    // closes it. The two dialogs below are built the same way, each with its own layout.
    noNetwork = new Dialog(this);
    noNetwork.getWindow().addFlags(LayoutParams.FLAG_BLUR_BEHIND);
    noNetwork.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
    noNetwork.requestWindowFeature(Window.FEATURE_NO_TITLE);
    noNetwork.setCanceledOnTouchOutside(true);
    noNetwork.setContentView(R.layout.dialog_no_network);
    noNetwork.setCancelable(true);
    Button button = (Button) noNetwork.findViewById(R.id.no_network_dismiss);
    button.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        noNetwork.dismiss();
      }
    });
    noNetwork.show();
  }
  
  //this is a dialog that will pop up if the email or password field is left empty
  private void emptyLoginDialog(){
    emptyLogin = new Dialog(this);
    emptyLogin.getWindow().addFlags(LayoutParams.FLAG_BLUR_BEHIND);
    emptyLogin.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
    emptyLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
    emptyLogin.setCanceledOnTouchOutside(true);
    emptyLogin.setContentView(R.layout.dialog_empty_login);
    emptyLogin.setCancelable(true);
    Button button = (Button) emptyLogin.findViewById(R.id.empty_login_dismiss);
    button.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        emptyLogin.dismiss();
      }
    });
    emptyLogin.show();
  }
  
  //this method will pop up a dialog if the email and password combination is not a valid one
  private void invalidLoginDialog(){
    invalidLogin = new Dialog(this);
    invalidLogin.getWindow().addFlags(LayoutParams.FLAG_BLUR_BEHIND);
    invalidLogin.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
    invalidLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
    invalidLogin.setCanceledOnTouchOutside(true);
    invalidLogin.setContentView(R.layout.dialog_invalid_login);
    invalidLogin.setCancelable(true);
    Button button = (Button) invalidLogin.findViewById(R.id.invalid_login_dismiss);
    button.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        invalidLogin.dismiss();
      }
    });
    invalidLogin.show();
  }
  
  public void validateLogin(){
    // A new task on each call, since an AsyncTask instance can run only once.
    ValidateLogin task = new ValidateLogin();
    task.execute();
  }
  
  /**
   * Runs the XML through ResponseItemXmlHandler with namespace awareness on, which fills localName
   * with the bare tag names the handler compares.
   */
  static String[] parseLoginResponse(String xmlContent) {
    String[] parsedLoginData = new String[3];

    try{
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader();
      ResponseItemXmlHandler loginXMLHandler = new ResponseItemXmlHandler();
      xr.setContentHandler(loginXMLHandler);
      InputSource inStream = new InputSource();
      inStream.setCharacterStream(new StringReader(xmlContent));
      xr.parse(inStream);
      // On success this becomes the handler's two-slot array. If parsing fails, including when
      // xmlContent is null, the three nulls stay, so callers can read slots 0 and 1 either way.
      parsedLoginData = loginXMLHandler.getLoginList();
    }catch(Exception e){
      Log.e("failed to parse", "failed to parse", e);
    }

    return parsedLoginData;
  }
  
  private void goToTasks(){
    String emailContent=email.getText().toString();
    String passwordContent=password.getText().toString();
    Boolean validEmail=EMAIL_ADDRESS_PATTERN.matcher(emailContent).matches();
    Integer passwordLength=passwordContent.length();
    if(validEmail&&passwordLength>5){
      validateLogin();
    }else if(emailContent.matches("")||passwordContent.matches("")){
      this.emptyLoginDialog();
    }else if(!validEmail||passwordLength<6){  
      this.invalidLoginDialog();
    }
  }

  public void onClick(View v) {
    
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
     // Back moves the whole task to the background instead of finishing, so the login screen is
     // not closed.
     if (keyCode == KeyEvent.KEYCODE_BACK) {
         moveTaskToBack(true);
         return true;
     }  
 
     return super.onKeyDown(keyCode, event);
 }

  /**
   * Runs the login request off the UI thread: onPreExecute shows the authenticating dialog,
   * doInBackground returns the raw reply or null on any error, and onPostExecute acts on it on the
   * UI thread.
   */
  private class ValidateLogin extends AsyncTask<String, Void, String> {

    @Override
    protected void onPreExecute() {
      progress = ProgressDialog.show(LoginActivity.this, "authenticating", "please wait", true);
      progress.getWindow().clearFlags(LayoutParams.FLAG_BLUR_BEHIND);
      progress.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected String doInBackground(String... strings) {
      String emailContent = email.getText().toString();
      String passwordContent = password.getText().toString();
      String response = null;
      try {
        // Email and password are URL-encoded; the registration id is appended as is.
        response = CustomHttpClient.executeHttpGet("http://api.example/ServiceAPI.asmx/LoginAndroid?email="+ Uri.encode(emailContent) +"&password="+ Uri.encode(passwordContent) +"&registrationId="+GCMregId);
      } catch (Exception e) {
        Log.e("login get error", "login get error", e);
      }
      return response;
    }

    @Override
    protected void onPostExecute(String response) {
      // A null response parses to all nulls, so it fails the first test and reaches the no-network
      // branch.
      String[] loginReturnData = parseLoginResponse(response);
      if("true".equals(loginReturnData[0])) {
        InputMethodManager imm_login = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
        imm_login.hideSoftInputFromWindow(email.getWindowToken(), 0);
        
        // Checked stores the credentials for the next start; unchecked clears every saved value,
        // saveLogin included.
        if(rememberMe.isChecked()){
          loginPrefsEditor.putBoolean("saveLogin", true);
          loginPrefsEditor.putString("email", email.getText().toString());
          loginPrefsEditor.putString("password", password.getText().toString());
          loginPrefsEditor.commit();
        }else{
          loginPrefsEditor.clear();
          loginPrefsEditor.commit();
        }
        
        // Records the session locally before opening the task list with the user id as the userID
        // extra.
        handleLoginSession(LoginActivity.this, loginReturnData[1]);
        Intent myIntent = new Intent(LoginActivity.this, TasksActivity.class);
        myIntent.putExtra("userID", loginReturnData[1]);
        LoginActivity.this.startActivity(myIntent);
        LoginActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      } else if(response == null) {
        progress.dismiss();
        noNetworkDialog();
      } else if(!"true".equals(loginReturnData[0])) {
        progress.dismiss();
        invalidLoginDialog();
      }
      // The success path reaches only this dismiss.
      progress.dismiss();
      
    }

  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return myGesture.onTouchEvent(event);
  }

  @Override  
  public boolean onDown(MotionEvent e) {
  
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
  float velocityY) {
  try {
      // A fling that drifts over 250 px vertically is ignored.
      if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
          return false;
      // right to left swipe
      if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE 
              && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          Log.i("right to left", "right to left");
          Intent myIntent = new Intent(LoginActivity.this, SignupActivity.class);
          LoginActivity.this.startActivity(myIntent);
          LoginActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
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

  @Override
  protected void onDestroy() {
    // Lets the GCM library release what it holds for this context.
    GCMRegistrar.onDestroy(this);
    super.onDestroy();
  }

}
