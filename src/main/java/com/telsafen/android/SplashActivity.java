package com.telsafen.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Entry screen. It picks a background for the screen size and checks that the network answers. It
 * then sends the user to the tutorial, login or tasks screen depending on the local database.
 */
public class SplashActivity extends Activity {

	//declare relative layout screen
	private RelativeLayout splash;
	private ProgressDialog progress;
	
	//screen density
	private int density;
	
	private Dialog noNetwork;
	
	//screen height in pixels
	private int height;
	
	//declare client originating method call
	private String sourceFlag = null;
	
	//user information
	private String userID = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		//get screen metrics
	    DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		height = metrics.heightPixels;
		// Turns the scale factor into dots per inch, e.g. 1.5 becomes 240, so the checks below
		// compare against 160, 240 and 320.
		density = Math.round(metrics.density * 160);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		//initialize background after setting content view
		splash = (RelativeLayout)findViewById(R.id.splash_screen);
		
		// Backgrounds are chosen by dpi band first, then by pixel height.
		if(density < 160) 
		{
			if(height < 400) 
			{
				splash.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_screen_320));
			}
			else if(height < 432) 
			{
				splash.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_screen));
			}
			else if(height >= 432) 
			{
				splash.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_screen_432));
			}
		}
		else if (density < 240)
		{
			splash.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_screen));
		}
		else if (density < 320)
		{
			if(height < 854)
			{
				splash.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_screen));
			}
			else if(height >= 854) 
			{
				splash.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_screen_854));
			}
		}
		else if (density >= 320) 
		{
			splash.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_screen));
		}

		//set originating method
		sourceFlag = "onCreate";
		
		//open progress dialog while checking the network
		progress = ProgressDialog.show(SplashActivity.this, "checking internet connection", "please wait", true);
		
		//handler to catch the result of the network check
		Handler h = new Handler()
		{
			
			@Override
			public void handleMessage(Message msg)
			{
				//if we didn't get a good response
				if (msg.what != 1)
				{
					//dismiss the progress dialog
					progress.dismiss();
					noNetworkDialog();
				}
				else
				{
					//network is available, register with GCM
					GCMregister();
					
					//dismiss dialog
					progress.dismiss();
					
					//handle loading sequence
					handleAppStartup();
				}
			}
		};
		
		
		// The first launch allows up to 18 seconds. The handler was created on the main thread, so
		// its messages run there and may touch the dialogs.
		isNetworkAvailable(h, 18000);
	}
	

	@Override
	protected void onResume() {
	
		// sourceFlag is still "onCreate" on the first resume after creation, so the check started
		// there is not repeated. Only a resume after onPause runs a new one.
		super.onResume();
		
		//if this is not the first time creating this activity
		if (!sourceFlag.equals("onCreate"))
		{
			//if resuming from a pause
			if(sourceFlag.equals("onPause"))
			{
				//open the progress dialog to handle startup
				progress = ProgressDialog.show(SplashActivity.this, "checking internet connection", "please wait", true);
				
				
				//handler to catch the result of the network check
				Handler h = new Handler()
				{
					
					@Override
					public void handleMessage(Message msg)
					{
						//if we didn't get a good response
						if (msg.what != 1)
						{
							//dismiss the progress dialog
							progress.dismiss();
							noNetworkDialog();
						}
						else
						{
							//network is available, register with GCM
							GCMregister();
							
							//dismiss dialog
							progress.dismiss();
							
							//handle loading sequence
							handleAppStartup();
						}
					}
				};
				
				
				// A resume allows 5 seconds, less than the first launch.
				isNetworkAvailable(h, 5000);
			}	
		}
		
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		// Marks the pause so the next onResume repeats the network check.
		sourceFlag = "onPause";
	}

	/**
	 * GCM registration
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private void GCMregister() 
	{
		//check device for compatibility
		GCMRegistrar.checkDevice(this);
		
		//check manifest to verify app implements key features
		GCMRegistrar.checkManifest(this);
		
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means no registration is stored for this device yet, so one is requested.
		if (regId.equals(""))
		{
			GCMRegistrar.register(this, SENDER_ID);
		}
		else
		{
			Log.i("already registered", regId);
		}
	}

	/**
	 * isNetworkAvailable
	 */
	private void isNetworkAvailable(final Handler handler, final int timeOut) 
	{
		
		// The outer thread polls a flag set by the inner thread doing the request. A request that
		// hangs still ends in a message once timeOut milliseconds pass.
		Thread reachabilityThread = new Thread()
		{
			private volatile boolean responded = false;

			@Override
			//start second thread to test for network
			public void run()
			
				{
					//probe for available networks
					Thread reachabilityListener = new Thread() {
						
						@Override
						public void run()
						{
							//reachability test HttpGet object
							HttpGet requestForTest = new HttpGet("http://m.google.com");
							
							try 
							{
								//get the HTTP client
								HttpClient client = new DefaultHttpClient();
								
								client.execute(requestForTest);
								// Any completed response counts as reachable, whatever its status.
								// Only an exception or no reply in time leaves this false.
								responded = true;
							}
							catch(Exception e)
							{
								//catch - not needed
							}
						}
					};
					
					//start probing
					reachabilityListener.start();
					
					try
					{
						int waited = 0;
						// Polls every 100 ms, so a timeOut of 5000 gives up after 50 polls.
						while (!responded && (waited < timeOut))
						{
							sleep(100);
							if (!responded)
							{
								waited += 100;
							}
						}
					}
					catch(InterruptedException e)
					{
						//catch - not needed
					}
					finally
					{
						// Runs even if the sleep is interrupted, so the handler always gets
						// exactly one message: 1 for reachable, 0 otherwise.
						if(!responded)
						{
							//load not available message
							handler.sendEmptyMessage(0);
						}
						else
						{
							//continue app startup
							handler.sendEmptyMessage(1);
						}
					}
				}
		};
		
		//start checking for network availability
		reachabilityThread.start();
	
	}
	
	

	/**
	 * launch No Network Available Dialog
	 */
	private void noNetworkDialog() 
	{
		//no network dialog
		noNetwork = new Dialog(this);
		noNetwork.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		noNetwork.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Must come before setContentView, or the window feature request fails.
		noNetwork.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noNetwork.setContentView(R.layout.dialog_no_network);
		noNetwork.setCancelable(true);
		
		Button button = (Button)noNetwork.findViewById(R.id.no_network_dismiss);
		// Dismissing sends the task to the background rather than finishing it. Coming back passes
		// through onPause and onResume, which runs a new network check.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				//dismiss the dialog
				noNetwork.dismiss();
				
				//move the app to the background
				moveTaskToBack(true);
			}
		});
		//show no network dialog
		noNetwork.show();
	}

	/**
	 * DatabaseExists
	 */
	private boolean databaseExists() 
	{
		//see if the file exists
		File dbFile = getDatabasePath("Telsafen2");
		// This is the file opened as "Telsafen2" below. Its presence marks a returning user, and
		// startTutorial creates it.
		return dbFile.exists();
	}

	
	/**
	 * LoginSession
	 */
	private String handleLoginSession() 
	{
		// Stays null when no row has LoggedIn equal to "1" or the query fails. Null sends the user
		// to the login screen.
		String userLoggedIn = null;
		
		SQLiteDatabase telsafenDB = null;
		Cursor c = null;
		
		try
		{
			telsafenDB = this.openOrCreateDatabase("Telsafen2", MODE_PRIVATE, null);
			
			//execute query for user credentials
			c = telsafenDB.rawQuery("SELECT UserId, LoggedIn FROM Users", null);
			int UserIdColumn = c.getColumnIndex("UserId");
			int LoggedInColumn = c.getColumnIndex("LoggedIn");
			if (c.moveToFirst()) 
			{
				do
				{
					// If several rows are marked logged in, the last one read wins.
					if (c.getString(LoggedInColumn).equals("1"))
					{
						userLoggedIn = c.getString(UserIdColumn);
					}
				} while (c.moveToNext());
			}
			
		}
		catch(Exception e)
		{
			// Errors are only logged. Any id found before the failure is still returned.
			Log.e("can't select userID", "can't select userID", e);
		}
		finally
		{
			if (telsafenDB != null)
			{
				telsafenDB.close();
				if (c != null)
				{
					c.close();
				}
			}
			
		}
		
		return userLoggedIn;
	}

	/**
	 * handle loading sequence
	 */
	private void handleAppStartup() 
	{
		//check for internal database
		Boolean dbExists = databaseExists();
		
		// A missing database file means a first run and leads to the tutorial. Otherwise a stored
		// logged-in user decides between login and tasks.
		if(dbExists == true)
		{
			//check database for logged in user
			userID = handleLoginSession();
			if (userID == null)
			{
				//user not logged in, load login screen
				//load login activity
				Handler loadLogin = new Handler();
				
				// The one second delay keeps the splash visible before the next screen opens.
				loadLogin.postDelayed(new Runnable()
				{
					public void run() 
					{
						Intent myIntent = new Intent(SplashActivity.this, LoginActivity.class);
						SplashActivity.this.startActivity(myIntent);
						SplashActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}, 1000);
			}
			else if(userID != null)
			{
				//user already logged in
				//load tasks activity
				Handler loadTasks = new Handler();
				
				loadTasks.postDelayed(new Runnable()
				{
					public void run() 
					{
						Intent myIntent = new Intent(SplashActivity.this, TasksActivity.class);
						myIntent.putExtra("userID", userID);
						SplashActivity.this.startActivity(myIntent);
						SplashActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}, 1000);
			}
		}
		else if (dbExists == false)
		{
			//new user, start tutorial
			Handler loadTutorial = new Handler();
			
			loadTutorial.postDelayed(new Runnable()
			{
				public void run() 
				{
					startTutorial();
				}
			}, 1000);
		}
	}

	/**
	 * start tutorial for new user
	 */
	private void startTutorial() 
	{
		SQLiteDatabase telsafenDB = null;
		try
		{
			// Opening the database creates its file, so later launches see databaseExists() true
			// and skip the tutorial.
			telsafenDB = SplashActivity.this.openOrCreateDatabase("Telsafen2", MODE_PRIVATE, null);
			
			//create the table on the local device
			telsafenDB.execSQL("CREATE TABLE IF NOT EXISTS Users"
					+ " (UserId INT(10) PRIMARY KEY, LoggedIn INT(1) DEFAULT 0);");
		}
		catch(Exception e)
		{
			// If creating the table fails, the tutorial still starts.
			Log.e("failed to create table", "failed to create table", e);
		}
		finally
		{
			//close the database if it's open
			if (telsafenDB != null)
			{
				telsafenDB.close();
			}
		}
		
		//load first tutorial slide
		Intent myIntent = new Intent(SplashActivity.this, TutorialActivity_Slide1.class);
		SplashActivity.this.startActivity(myIntent);
		SplashActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}


	/**
	 * Lets GCMRegistrar release what it set up for this context before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		//GCM shutdown
		GCMRegistrar.onDestroy(this);
		
		super.onDestroy();
		
	}
	
}
