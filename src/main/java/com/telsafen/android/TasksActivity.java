/*
 * Shows a signed-in user's assignments in seven categories, with an overall credit total and a
 * credit sum per category, and lets the user attach a gallery or camera picture to a task before
 * moving on to the upload screen. On creation, and again on each return after a pause, a
 * background thread probes the network within a timeout and reports back through a Handler. When
 * the probe succeeds, an AsyncTask fetches the credit and assignment XML from a web service and
 * parses it with SAX handlers. Each task is then checked against a local SQLite Tasks table that
 * stores end dates and a done status. The sourceFlag field picks the path: a first load fills a
 * row for every task except stored ones whose end date has passed, while a reload fills rows only
 * for tasks not stored before; the last task tapped is kept in fields for onActivityResult to pass
 * on.
 */
package com.telsafen.android;

import CyraDor.CreditsItemXmlHandler;
import CyraDor.TaskItem;
import CyraDor.TaskItemXmlHandler;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import libraries.CustomHttpClient;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Holds the screen's shared state: the progress dialog used by both the network check and the
 * loader, the user id from the launching intent, the density bucket that every layout branch
 * reads, and the sourceFlag that tells the loader whether this is a first load or a reload after a
 * pause.
 */
@SuppressWarnings("unused")
public class TasksActivity extends Activity {
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the results apart by them,
	 * so they must differ.
	 */
	private static final int SELECT_PICTURE = 10;
	private static final int CAPTURE_PICTURE = 25;
	private ProgressDialog progress;
	private Button logout;
	/**
	 * Set by the loader's background step from the credits XML and shown on the main thread in
	 * onPostExecute; it stays null when the fetch or the parse fails.
	 */
	private String totalUserCredits = null;
	private String userID = null;
	/**
	 * Three parallel arrays filled in the constructor: index i holds the credit value view, the
	 * header and the table of one category, in the order food, fashion, interior, electronics,
	 * household, care, other. setImpactFont and hideContent depend on this alignment, so a new
	 * category must go at the same index in all three.
	 */
	private Integer[] credit_values;
	private Integer[] task_headers;
	private Integer[] task_tables;
	private TextView userTotalCredits;
	/**
	 * Height in pixels and density in dpi (scale factor times 160), both read in onCreate; density
	 * selects one of four buckets (below 160, below 240, below 320, 320 and up) for backgrounds,
	 * paddings and margins.
	 */
	private int height;
	private int density;
	/**
	 * Set to "onCreate" before the first load and to "onPause" whenever the activity pauses;
	 * onResume reloads only when it reads "onPause", and the loader uses it to choose its parser
	 * and its display rule.
	 */
	private String sourceFlag = null;

	//passed on to the upload screen together with the picked image path
	private String taskID = null;
	private String shortContent = null;
	private String longContent = null;
	private String imagePath = null;
	
	private TextView test;
	/**
	 * Kept in a field so the dialog's own button listener can dismiss it.
	 */
	private Dialog noNetwork;

	public TasksActivity() {
		this.credit_values = new Integer[] { R.id.food_value,
				R.id.fashion_value, R.id.interior_value,
				R.id.electronics_value, R.id.household_value,
				R.id.care_value, R.id.other_value };
		this.task_headers = new Integer[] { R.id.tasks_header_food,
				R.id.tasks_header_fashion, R.id.tasks_header_interior,
				R.id.tasks_header_electronics, R.id.tasks_header_household,
				R.id.tasks_header_care, R.id.tasks_header_other };
		this.task_tables = new Integer[] { R.id.tasks_table_food,
				R.id.tasks_table_fashion, R.id.tasks_table_interior,
				R.id.tasks_table_electronics, R.id.tasks_table_household,
				R.id.tasks_table_care, R.id.tasks_table_other };
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tasks);
		
		this.test = (TextView) findViewById(R.id.tasks_test);
		this.test.setText("");
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.height = metrics.heightPixels;
		// Converts the scale factor to dpi: 1.5 × 160 = 240 falls in the below-320 bucket, and
		// 0.75 gives 120, the lowest bucket.
		this.density = Math.round(metrics.density * 160);
		RelativeLayout tasksLayout = (RelativeLayout) findViewById(R.id.layout_tasks);

		// Picks a background by density bucket, and by height in two buckets: at 120 dpi a height
		// under 400 gives background_320, 400 to 431 gives the plain one, and 432 or more gives
		// background_432; at 240 dpi a height of 854 or more gives background_854. Every other
		// case uses the plain background.
		if (this.density < 160) {
			if (this.height < 400) {
				tasksLayout.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.background_320));
			} else if (this.height < 432) {
				tasksLayout.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.background));
			} else if (this.height >= 432) {
				tasksLayout.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.background_432));
			}
		} else if (this.density < 240) {
			tasksLayout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.background));
		} else if (this.density < 320) {
			if (this.height < 854) {
				tasksLayout.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.background));
			} else if (this.height >= 854) {
				tasksLayout.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.background_854));
			}
		} else if (this.density >= 320) {
			tasksLayout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.background));
		}

		Bundle extras;
		// The user id comes only from the launching intent; without extras userID stays null.
		extras = getIntent().getExtras();
		if (extras != null) {
			this.userID = extras.getString("userID");
		}

		// Both steps need the views from setContentView and the id arrays from the constructor, so
		// they must run after the layout is set.
		setImpactFont();
		hideContent();
		
		// The flag is set before the check starts because the loader reads it later from its own
		// thread.
		this.sourceFlag = "onCreate";
		this.progress = ProgressDialog.show(TasksActivity.this,
				"checking internet connection", "please wait", true);
		// The Handler is created on the main thread, so handleMessage also runs there and can
		// dismiss dialogs and start the AsyncTask. Message 1 means the probe got an answer within
		// the timeout; any other value brings up the no-network dialog.
		Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 1) {//code if not connected
					progress.dismiss();
					noNetworkDialog();
				} else { //code if connected
					progress.dismiss();
					tasksXML();
				}
			}
		};
		// 18000 ms allows up to 180 polls of 100 ms each before the check gives up.
		isNetworkAvailable(h, 18000); //check for network connection

		this.logout = (Button) findViewById(R.id.tasks_logout);
		// Clears the stored logged-in flag first and then opens the login screen with a slide
		// animation.
		this.logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logOut();

				Intent myIntent = new Intent(TasksActivity.this,
						LoginActivity.class);
				startActivity(myIntent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});
	}
	@Override
	  protected void onResume() {
	    super.onResume();
	    // The first onResume after onCreate sees "onCreate" and does nothing, because onCreate has
	    // already started the check. Only a return after onPause repeats the check and, when
	    // online, reloads in the new-tasks-only mode.
	    if(sourceFlag.equals("onPause"))
	    {
	    	progress = ProgressDialog.show(TasksActivity.this,
					"checking internet connection", "please wait", true);
			Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what != 1) {//code if not connected
						progress.dismiss();
						noNetworkDialog();
					} else { //code if connected
						progress.dismiss();
						tasksXML();
					}
				}
			};
			isNetworkAvailable(h, 18000); //check for network connection
	    }
	}
	@Override
	  protected void onPause() {
	    super.onPause();
	    // Recorded so that the next onResume and the loader both know the screen is returning
	    // rather than starting.
	    this.sourceFlag = "onPause";
	  }
	
	//on logout click update LoggedIn in Users table as ended connection is completed
	private void logOut() {
		SQLiteDatabase telsafenDB = null;
		try {
			telsafenDB = openOrCreateDatabase("Telsafen2",
					Context.MODE_PRIVATE, null);

			// Only this user's rows still marked as logged in are changed, so a second logout
			// updates nothing; failures are only logged, and the database is closed in finally
			// either way.
			telsafenDB.execSQL("UPDATE Users SET LoggedIn=0 WHERE UserId=? AND LoggedIn=1",
					new Object[] { userID }); // get userID of connected
													// user
		} catch (Exception e) {
			Log.e("failed to logout", "failed to logout", e);
		} finally {
			if (telsafenDB != null) {
				telsafenDB.close();
			}
		}
	}
	//dual threaded for network checking and timeout period
	private void isNetworkAvailable(final Handler handler, final int timeOut) {		
	    // An outer thread watches a separate request thread. The request can block for a long
	    // time, so the outer thread polls the shared flag every 100 ms and reports whichever comes
	    // first, an answer or the timeout.
	    Thread thread = new Thread() {
	        // Declared volatile so the request thread's write is seen by the polling loop without
	        // locking.
	        private volatile boolean responded = false;
	        
	        @Override
	        public void run() {
	          
	        	Thread thread1 = new Thread() {
	                @Override
	                public void run() {
	                  HttpGet requestForTest = new HttpGet("http://m.google.com");
	                  try {
	                    // Any completed response, whatever its status code, sets the flag. An
	                    // exception leaves it false, so the outer loop then waits out the whole
	                    // timeout.
	                    new DefaultHttpClient().execute(requestForTest); // can last...
	                    responded = true;
	                  }
	                  catch (Exception e) {
	                  }
	                }
	              };
	              
	              thread1.start();
	            
	            int waited = 0;
	            try {
					// waited grows only while no answer has arrived. For example, an answer after
					// 2.35 s ends the loop at the poll at 2.4 s, while with no answer the loop
					// ends once waited reaches 18000.
					while(!responded && (waited < timeOut)) {
						sleep(100);
						if(!responded ) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// Running this in finally means one message is sent even if the sleep is
					// interrupted. The flag is read again here, so an answer that arrives just
					// after the last poll still counts as connected.
					if (!responded) { 
			              handler.sendEmptyMessage(0);
			            } else {
			              handler.sendEmptyMessage(1);
			            }
				}
	        }
	      };
	      thread.start();
}
	//dialog that inform user if there is no internet connection
	private void noNetworkDialog()
	{
		// A new dialog is built on every call; closing it with its button also sends the whole
		// task to the background instead of finishing the activity.
		this.noNetwork = new Dialog(this);
		this.noNetwork.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		this.noNetwork.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.noNetwork.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.noNetwork.setCanceledOnTouchOutside(true);
		this.noNetwork.setContentView(R.layout.dialog_no_network);
		this.noNetwork.setCancelable(true);
		
		Button button = (Button) this.noNetwork.findViewById(R.id.no_network_dismiss);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				noNetwork.dismiss();
				moveTaskToBack(true);
				
			}
		});
		
		this.noNetwork.show();
	}
	
	private void setImpactFont() {
		// The font asset is loaded on each call and applied to the seven category totals and to
		// the overall total.
		Typeface impact = Typeface.createFromAsset(getAssets(),
				"fonts/Impact.ttf");

		// all impact number change need to be here
		for (int i = 0; i < credit_values.length; i++) {
			TextView tv = (TextView) findViewById(credit_values[i]);
			tv.setTypeface(impact);

			// A negative top padding lifts the large digits by an amount that depends on density:
			// -5 px below 160 dpi, -9 below 240, and -10 from 240 up.
			if (this.density < 160) {
				tv.setPadding(0, -5, 0, 0);
			} else if (this.density < 240) {
				tv.setPadding(0, -9, 0, 0);
			} else if (this.density < 320) {
				tv.setPadding(0, -10, 0, 0);
			} else if (this.density >= 320) {
				tv.setPadding(0, -10, 0, 0);
			}
		}

		TextView tc = (TextView) findViewById(R.id.tasks_credits_value);
		tc.setTypeface(impact);

		if (this.density < 160) {
			tc.setPadding(0, -1, 0, 0);
		} else if (this.density < 240) {
			tc.setPadding(0, -2, 0, 0);
		} else if (this.density < 320) {
			tc.setPadding(0, -3, 0, 0);
		} else if (this.density >= 320) {
			tc.setPadding(0, -3, 0, 0);
		}

	}

	// lets the user open and close each category table by tapping its header
	public void hideContent() {
		for (int i = 0; i < this.task_headers.length; i++) {
			// Headers and tables are paired by index from the parallel arrays; the final locals
			// give each listener its own table.
			final RelativeLayout rl = (RelativeLayout) findViewById(this.task_headers[i]);
			final TableLayout tl = (TableLayout) findViewById(this.task_tables[i]);
			rl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A tap shows a hidden table and hides a shown one. A table that is INVISIBLE
					// matches neither branch and stays as it is.
					if (tl.getVisibility() == View.GONE) {
						tl.setVisibility(View.VISIBLE);
					} else if (tl.getVisibility() == View.VISIBLE) {
						tl.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	// XML parser and connection to server
	// userID is used too -> search for correct user through his id
	private void tasksXML() {
		// An AsyncTask runs only once, so each load creates a new one.
		getTasksXML task = new getTasksXML();
		task.execute();
	}

	/**
	 * Loads the credits and tasks off the main thread and then fills the screen; execute is called
	 * with no arguments, so the parameter type is never read.
	 */
	private class getTasksXML extends AsyncTask<String[][], Void, String[][]> {

		@Override
		protected void onPreExecute() {
			// Reuses the progress field; the connectivity dialog was dismissed just before this.
			progress = ProgressDialog.show(TasksActivity.this,
					"loading assignments", "please wait", true);
			progress.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			progress.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		@Override
		protected String[][] doInBackground(String[][]... strings) {
			// Both requests send the same userID. The credits call runs first and its parsed value
			// is kept in a field for onPostExecute; a failed request leaves its response null and
			// is only logged.
			String creditsResponse = null;

			try {
				creditsResponse = CustomHttpClient
						.executeHttpGet("http://services.crowdtasks.example/TaskAPI.asmx/GetUserInfo?userid="
								+ userID);
			} catch (Exception e) {
				Log.e("get credits error", "get credits error", e);
			}

			// Runs even when the request failed; parseTotalCredits then catches the error from
			// reading a null string and returns null.
			totalUserCredits = parseTotalCredits(creditsResponse);

			String response = null;
			try {
				response = CustomHttpClient
						.executeHttpGet("http://services.crowdtasks.example/TaskAPI.asmx/GetAssignmentList?userid="
								+ userID);
			} catch (UnknownHostException e) {

				Log.e("get tasks error.", "get tasks error", e);
			} catch (Exception e) {
				Log.e("get tasks error.", "get tasks error", e);
			}

			// The flag chooses the parser: a first load wants every current task, and a reload
			// after a pause wants only tasks not yet in the Tasks table. With any other flag value
			// the list stays null.
			String[][] tasksList = null;
			if(sourceFlag.equals("onCreate"))
			{
				tasksList = parseTasksXML(response);
			}
			else if(sourceFlag.equals("onPause"))
			{
				tasksList = parseNewTasksXML(response);
			}
			
			return tasksList;
		}

		@Override
		protected void onPostExecute(String[][] tasksList) {

			// Runs on the main thread. The credit total is set every time. Rows are always added
			// on a first load, while on a reload they are added only when the parsed array has at
			// least one row; inflateLayout skips rows that are null.
			userTotalCredits = (TextView) findViewById(R.id.tasks_credits_value);
			userTotalCredits.setText(totalUserCredits);

			if(sourceFlag.equals("onCreate"))
			{
				inflateLayout(tasksList);
			}
			else if(sourceFlag.equals("onPause") && tasksList.length > 0)
			{

					inflateLayout(tasksList);

			}

			// Dismissed last, after every row has been built.
			progress.dismiss();
		}
	}

	/**
	 * Parses the credits XML with a namespace-aware SAX reader; the handler collects the value as
	 * elements arrive, and getCreditsList returns it as a string. Any failure, including a null
	 * input, is logged and gives null.
	 */
	private String parseTotalCredits(String xmlContent) {
		String parsedCreditsData = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			CreditsItemXmlHandler creditsXMLHandler = new CreditsItemXmlHandler();
			xr.setContentHandler(creditsXMLHandler);

			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlContent));

			xr.parse(inStream);

			parsedCreditsData = creditsXMLHandler.getCreditsList();

		} catch (Exception e) {
			Log.e("failed to parse", "failed to parse", e);
		}

		return parsedCreditsData;
	}

	/**
	 * Used on the first load. Parses the assignment list and then brings the Tasks table into
	 * step: a task seen for the first time is inserted with its end date and Status takes its
	 * default of 0, a stored task whose end date has passed is deleted and left out, and every
	 * other task is copied into the result.
	 */
	private String[][] parseTasksXML(String xmlContent) {
		ArrayList<TaskItem> itemsList = new ArrayList<TaskItem>();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			TaskItemXmlHandler taskXMLHandler = new TaskItemXmlHandler();
			xr.setContentHandler(taskXMLHandler);

			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlContent));

			xr.parse(inStream);

			itemsList = taskXMLHandler.getItemsList();

		} catch (Exception e) {
			Log.e("failed to parse tasks", "failed to parse tasks", e);
		}

		// One row per parsed task, with seven columns: id, title, end date, content, credits,
		// category id and category name. Rows for skipped tasks stay all null, and inflateLayout
		// tests column 0 to pass over them; if parsing failed, the list and the array are both
		// empty.
		String[][] tasks = new String[itemsList.size()][7];

		SQLiteDatabase telsafenDB = null;

		try {
			telsafenDB = openOrCreateDatabase("Telsafen2",
					Context.MODE_PRIVATE, null);
			// Creating the table here when it is absent lets the very first run work before any
			// row exists.
			telsafenDB
					.execSQL("CREATE TABLE IF NOT EXISTS Tasks (Id INTEGER PRIMARY KEY AUTOINCREMENT, TaskId INT(7), UserId INT(10), EndDate VARCHAR, Status INT(1) DEFAULT 0);");

			for (int i = 0; i < itemsList.size(); i++) {
				TaskItem item = itemsList.get(i);

				Cursor storedTask = telsafenDB
						.rawQuery(
								"SELECT EndDate FROM Tasks WHERE TaskId=? AND UserId=?",
								new String[] { String.valueOf(item.getTaskId()),
										String.valueOf(userID) });

				int dateColumn = storedTask.getColumnIndex("EndDate");
				
				if (storedTask.moveToFirst()) {
					String taskId = item.getTaskId();
					
					String endDate = storedTask.getString(dateColumn);
					
					// Stored dates use the service's format with a literal T. Formatting and
					// parsing again with a space keeps the same instant to the second in the
					// default time zone, so the milliseconds below are the end time read as local
					// time.
					SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					
					Date dateObj = curFormater.parse(endDate);
					SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					String newDateStr = postFormater.format(dateObj);

					Date newDateObj = postFormater.parse(newDateStr);

					Calendar cal = Calendar.getInstance();
					cal.setTime(newDateObj);
					long milisecondsTaskDate = cal.getTimeInMillis();
					
		
					long milisecondsCurrentDate = System.currentTimeMillis();

					// An end time equal to the current time already counts as passed.
					if (milisecondsCurrentDate >= milisecondsTaskDate) {

						// Deletes by TaskId alone, so matching rows for every user are removed.
						telsafenDB.execSQL("DELETE FROM Tasks WHERE TaskId=?;",
								new Object[] { taskId });
						// its time is up: the row stays empty, so the task is not shown
						storedTask.close();
						continue;
					}
				} else if (! storedTask.moveToFirst()) {
					// No stored row: the task is recorded with the end date exactly as the service
					// sent it, and later loads compare against that stored value.
					telsafenDB.execSQL("INSERT INTO Tasks (TaskId, UserId, EndDate) VALUES (?, ?, ?);",
							new Object[] { item.getTaskId(), userID,
									item.getTaskDate() });
				}

				tasks[i][0] = item.getTaskId();
				tasks[i][1] = item.getTaskTitle();
				tasks[i][2] = item.getTaskDate();
				tasks[i][3] = item.getTaskContent();
				tasks[i][4] = item.getCredits();
				tasks[i][5] = item.getCategoryId();
				tasks[i][6] = item.getCategoryName();

				// Reached when the row was filled; expired tasks close their cursor before
				// continue. A date that fails to parse throws to the outer catch, which ends the
				// loop and leaves all later rows null.
				storedTask.deactivate();
				storedTask.close();
			}

		} catch (Exception e) {
			Log.e("failed to insert", "failed to insert", e);
		} finally {
			if (telsafenDB != null) {
				telsafenDB.close();
			}
		}

		return tasks;
	}
	
	/**
	 * Used on reloads after a pause. It reconciles the table the same way as parseTasksXML, but
	 * copies into the result only tasks inserted during this call. Stored tasks, current or
	 * expired, leave their rows null, so inflateLayout does not add them again to tables that
	 * already show them.
	 */
	private String[][] parseNewTasksXML(String xmlContent) {
		ArrayList<TaskItem> itemsList = new ArrayList<TaskItem>();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			TaskItemXmlHandler taskXMLHandler = new TaskItemXmlHandler();
			xr.setContentHandler(taskXMLHandler);

			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlContent));

			xr.parse(inStream);

			itemsList = taskXMLHandler.getItemsList();

		} catch (Exception e) {
			Log.e("failed to parse tasks", "failed to parse tasks", e);
		}

		String[][] tasks = new String[itemsList.size()][7];

		SQLiteDatabase telsafenDB = null;

		try {
			telsafenDB = openOrCreateDatabase("Telsafen2",
					Context.MODE_PRIVATE, null);
			telsafenDB
					.execSQL("CREATE TABLE IF NOT EXISTS Tasks (Id INTEGER PRIMARY KEY AUTOINCREMENT, TaskId INT(7), UserId INT(10), EndDate VARCHAR, Status INT(1) DEFAULT 0);");

			for (int i = 0; i < itemsList.size(); i++) {
				TaskItem item = itemsList.get(i);

				Cursor storedTask = telsafenDB
						.rawQuery(
								"SELECT EndDate FROM Tasks WHERE TaskId=? AND UserId=?",
								new String[] { String.valueOf(item.getTaskId()),
										String.valueOf(userID) });

				int dateColumn = storedTask.getColumnIndex("EndDate");
				
				if (storedTask.moveToFirst()) {
					String taskId = item.getTaskId();
					
					String endDate = storedTask.getString(dateColumn);
					
					SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					
					Date dateObj = curFormater.parse(endDate);
					SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					String newDateStr = postFormater.format(dateObj);

					Date newDateObj = postFormater.parse(newDateStr);

					Calendar cal = Calendar.getInstance();
					cal.setTime(newDateObj);
					long milisecondsTaskDate = cal.getTimeInMillis();
					
		
					long milisecondsCurrentDate = System.currentTimeMillis();

					// Expired stored tasks are removed from the table; their rows were never
					// filled.
					if (milisecondsCurrentDate >= milisecondsTaskDate) {

						telsafenDB.execSQL("DELETE FROM Tasks WHERE TaskId=?;",
								new Object[] { taskId });
					}
				} else if (! storedTask.moveToFirst()) {
					telsafenDB.execSQL("INSERT INTO Tasks (TaskId, UserId, EndDate) VALUES (?, ?, ?);",
							new Object[] { item.getTaskId(), userID,
									item.getTaskDate() });

					tasks[i][0] = item.getTaskId();
					tasks[i][1] = item.getTaskTitle();
					tasks[i][2] = item.getTaskDate();
					tasks[i][3] = item.getTaskContent();
					tasks[i][4] = item.getCredits();
					tasks[i][5] = item.getCategoryId();
					tasks[i][6] = item.getCategoryName();
				}

				storedTask.deactivate();
				storedTask.close();
			}

		} catch (Exception e) {
			Log.e("failed to insert", "failed to insert", e);
		} finally {
			if (telsafenDB != null) {
				telsafenDB.close();
			}
		}

		return tasks;
	}

	// builds the task rows per category and sets the category credit totals; rows left empty
	// (tasks already shown, or whose time is up) are passed over, and the totals go on from
	// those shown, as a resume adds only the new tasks
	private void inflateLayout(String[][] tasksList) {
		
		String thisTaskId;
		String thisTaskShort;
		String thisDaysLeft;
		String thisTaskContent;
		String thisCredits;
		String taskStatus;
		
		int creditsValue = 0;

		TextView fov = (TextView) findViewById(R.id.food_value);
		TextView fav = (TextView) findViewById(R.id.fashion_value);
		TextView iv = (TextView) findViewById(R.id.interior_value);
		TextView ev = (TextView) findViewById(R.id.electronics_value);
		TextView hv = (TextView) findViewById(R.id.household_value);
		TextView pv = (TextView) findViewById(R.id.care_value);
		TextView ov = (TextView) findViewById(R.id.other_value);

		// Starts from the totals already on screen, so a reload adds the new tasks' credits to
		// them: a shown food total of 12 plus a new 5-credit food task becomes 17. The text must
		// be a plain integer or parseInt throws.
		int foodCount = Integer.parseInt(fov.getText().toString());
		int fashionCount = Integer.parseInt(fav.getText().toString());
		int interiorCount = Integer.parseInt(iv.getText().toString());
		int electronicsCount = Integer.parseInt(ev.getText().toString());
		int householdCount = Integer.parseInt(hv.getText().toString());
		int careCount = Integer.parseInt(pv.getText().toString());
		int otherCount = Integer.parseInt(ov.getText().toString());
		
		SQLiteDatabase telsafenDB = null;
		Cursor status = null;

		for (int i = 0; i < tasksList.length; i++) {
			if (tasksList[i][0] == null) {
				continue;
			}
			
			taskStatus = null;
			telsafenDB = null;
			status = null;

			thisTaskId = tasksList[i][0];
			thisTaskShort = tasksList[i][1];
			thisDaysLeft = tasksList[i][2];
			thisTaskContent = tasksList[i][3];
			thisCredits = tasksList[i][4];
			
			// Credits must be an integer string; for example, "5" adds 5 to its category's total
			// below.
			creditsValue = Integer.parseInt(thisCredits);
			
			try {
				// The database is opened and closed once per task to read its Status; taskStatus
				// stays null when no row matches.
				telsafenDB = openOrCreateDatabase("Telsafen2",
						Context.MODE_PRIVATE, null);
				
				status = telsafenDB.rawQuery("SELECT Status FROM Tasks WHERE TaskId=? AND UserId=?",
						new String[] { String.valueOf(thisTaskId),
								String.valueOf(userID) });
				
				int statusColumn = status.getColumnIndex("Status");
				
				if (status.moveToFirst()) {
					taskStatus = status.getString(statusColumn);
				}
			} catch (Exception e) {
				Log.e("failed to get status", "failed to get status", e);
			} finally {
				if (telsafenDB != null) {
					telsafenDB.close();
					status.deactivate();
					status.close();
				}
			}

			// Category names must match exactly, and "Personal Care" goes to the care table. A
			// task whose name matches none of the seven is neither shown nor counted.
			if (tasksList[i][6].equals("Food")) {
				generateTaskLayout(R.id.tasks_table_food, taskStatus, thisTaskId,
						thisTaskShort, thisTaskContent, thisDaysLeft,
						thisCredits);

				foodCount += creditsValue;
			} else if (tasksList[i][6].equals("Fashion")) {
				generateTaskLayout(R.id.tasks_table_fashion, taskStatus,
						thisTaskId, thisTaskShort, thisTaskContent, thisDaysLeft,
						thisCredits);

				fashionCount += creditsValue;
			} else if (tasksList[i][6].equals("Interior")) {
				generateTaskLayout(R.id.tasks_table_interior, taskStatus,
						thisTaskId, thisTaskShort, thisTaskContent, thisDaysLeft,
						thisCredits);

				interiorCount += creditsValue;
			} else if (tasksList[i][6].equals("Electronics")) {
				generateTaskLayout(R.id.tasks_table_electronics, taskStatus,
						thisTaskId, thisTaskShort, thisTaskContent, thisDaysLeft,
						thisCredits);

				electronicsCount += creditsValue;
			} else if (tasksList[i][6].equals("Household")) {
				generateTaskLayout(R.id.tasks_table_household, taskStatus,
						thisTaskId, thisTaskShort, thisTaskContent, thisDaysLeft,
						thisCredits);

				householdCount += creditsValue;
			} else if (tasksList[i][6].equals("Personal Care")) {
				generateTaskLayout(R.id.tasks_table_care, taskStatus, thisTaskId,
						thisTaskShort, thisTaskContent, thisDaysLeft,
						thisCredits);

				careCount += creditsValue;
			} else if (tasksList[i][6].equals("Other")) {
				generateTaskLayout(R.id.tasks_table_other, taskStatus, thisTaskId,
						thisTaskShort, thisTaskContent, thisDaysLeft,
						thisCredits);

				otherCount += creditsValue;
			}

		}

		// All seven totals are written back, whether or not they changed.
		fov.setText(String.valueOf(foodCount));
		fav.setText(String.valueOf(fashionCount));
		iv.setText(String.valueOf(interiorCount));
		ev.setText(String.valueOf(electronicsCount));
		hv.setText(String.valueOf(householdCount));
		pv.setText(String.valueOf(careCount));
		ov.setText(String.valueOf(otherCount));
	}

	/**
	 * Builds one task row as a RelativeLayout holding a background button, an icon, the days-left
	 * text, the short text, the credit number and its label, and appends it to the given category
	 * table. Status "0" (open) and "1" (done) choose the button drawable, the icon and black or
	 * white text; any other value matches neither branch and leaves the defaults.
	 */
	@SuppressWarnings("deprecation")
	private void generateTaskLayout(int categoryTableId, String taskStatus, final String thisTaskId,
			final String thisTaskShort, final String thisTaskContent,
			String thisDaysLeft, String thisCredits) {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Density is read again here so the bucket matches the current display.
		this.density = Math.round(metrics.density * 160);

		TableLayout categoryTable = (TableLayout) findViewById(categoryTableId);

		// layout- task row
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams rl_p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.setLayoutParams(rl_p);

		// layout- row background button
		Button bg = new Button(this);
		RelativeLayout.LayoutParams bg_p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if(taskStatus.equals("0"))
		{
			bg.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_task));
		}
		else if(taskStatus.equals("1"))
		{
			bg.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_task_done));
		}
		
		bg.setLayoutParams(bg_p);

		// The listener captures the task's id and texts. A tap opens a dialog with gallery and
		// camera choices and, before showing it, copies the id and texts into the activity fields
		// that passDataToUpload sends on later. Because those fields are shared, the task tapped
		// last is the one that gets uploaded.
		bg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Dialog taskDialog = new Dialog(TasksActivity.this);
				taskDialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				taskDialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				taskDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				taskDialog.setCanceledOnTouchOutside(true);
				taskDialog.setContentView(R.layout.dialog_task);

				TextView shortText = (TextView) taskDialog
						.findViewById(R.id.tasks_dialog_short);
				TextView longText = (TextView) taskDialog
						.findViewById(R.id.tasks_dialog_long);

				shortText.setText(thisTaskShort);
				longText.setText(thisTaskContent);

				taskDialog.setCancelable(true);

				Button galleryButton = (Button) taskDialog
						.findViewById(R.id.tasks_gallery);
				galleryButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent photoPickerIntent = new Intent(
								Intent.ACTION_GET_CONTENT);

						photoPickerIntent.setType("image/*");
						// The picked image comes back to onActivityResult under SELECT_PICTURE;
						// the dialog is closed right away because the result arrives later.
						startActivityForResult(photoPickerIntent,
								SELECT_PICTURE);

						taskDialog.dismiss();
					}
				});

				Button cameraButton = (Button) taskDialog
						.findViewById(R.id.tasks_camera);
				cameraButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The capture intent is sent with no output location, so a content Uri is
						// expected in the result; onActivityResult returns early when none comes
						// back.
						Intent photoPickerIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(photoPickerIntent,
								CAPTURE_PICTURE);

						taskDialog.dismiss();
					}
				});

				//used to pass information for further upload
				taskID = thisTaskId;
				shortContent = thisTaskShort;
				longContent = thisTaskContent;

				taskDialog.show();
			}
		});

		ImageView im = new ImageView(this);
		RelativeLayout.LayoutParams im_p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// The icon and its offset depend on status and density bucket; for example, an open task
		// at 240 dpi gets the camera icon with margins 10, 8.
		if(taskStatus.equals("0"))
		{
			im.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.camera_icon));

			if (this.density < 160) {
				im_p.setMargins(6, 4, 0, 0);
			} else if (this.density < 240) {
				im_p.setMargins(6, 4, 0, 0);
			} else if (this.density < 320) {
				im_p.setMargins(10, 8, 0, 0);
			} else if (this.density >= 320) {
				im_p.setMargins(10, 14, 0, 0);
			}
		}
		else if(taskStatus.equals("1"))
		{
			im.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.addextra_icon));
			
			if (this.density < 160) {
				im_p.setMargins(6, 6, 0, 0);
			} else if (this.density < 240) {
				im_p.setMargins(8, 6, 0, 0);
			} else if (this.density < 320) {
				im_p.setMargins(12, 10, 0, 0);
			} else if (this.density >= 320) {
				im_p.setMargins(14, 16, 0, 0);
			}
		}
		
		im.setContentDescription(getResources().getString(
				R.string.icon_description));
		im.setLayoutParams(im_p);

		// layout- days_left
		TextView days_left = new TextView(this);
		RelativeLayout.LayoutParams days_left_p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		days_left.setTypeface(null, Typeface.BOLD);

		if (this.density < 160) {
			days_left.setTextSize(10f);
		} else {
			days_left.setTextSize(8f);
		}
		
		if(taskStatus.equals("0"))
		{
			days_left.setTextColor(Color.parseColor("#000000"));
		}
		else if(taskStatus.equals("1"))
		{
			days_left.setTextColor(Color.parseColor("#FFFFFF"));
		}

		// A date that fails to parse leaves 0, so the row reads "0 Days Left".
		int daysLeft = 0;

		try {
			daysLeft = getDaysLeft(thisDaysLeft);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		days_left.setText(String.valueOf(daysLeft) + " Days Left");

		// The top padding pushes the days-left text down below the icon in each bucket.
		if (this.density < 160) {
			days_left.setPadding(4, 28, 0, 0);
		} else if (this.density < 240) {
			days_left.setPadding(5, 34, 0, 0);
		} else if (this.density < 320) {
			days_left.setPadding(7, 56, 0, 0);
		} else if (this.density >= 320) {
			days_left.setPadding(7, 77, 0, 0);
		}

		days_left_p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		days_left.setLayoutParams(days_left_p);

		// layout- content
		TextView content = new TextView(this);
		RelativeLayout.LayoutParams content_p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		content.setTypeface(null, Typeface.BOLD);
		content.setTextSize(12f);
		
		if(taskStatus.equals("0"))
		{
			content.setTextColor(Color.parseColor("#000000"));
		}
		else if(taskStatus.equals("1"))
		{
			content.setTextColor(Color.parseColor("#FFFFFF"));
		}
		
		content.setText(thisTaskShort);

		// The side margins keep the short text clear of the icon on the left and of the credit
		// column on the right, and they grow with density.
		if (this.density < 160) {
			content_p.setMargins(55, 4, 50, 0);
		} else if (this.density < 240) {
			content_p.setMargins(70, 5, 60, 0);
		} else if (this.density < 320) {
			content_p.setMargins(110, 5, 80, 0);
		} else if (this.density >= 320) {
			content_p.setMargins(130, 5, 110, 0);
		}

		content.setLayoutParams(content_p);

		// layout- credits
		TextView credits = new TextView(this);
		// The credit number and its label share one fixed column width per bucket (45, 60, 90 or
		// 120 px) and both align right, so they sit centred one above the other.
		RelativeLayout.LayoutParams credits_p = null;

		if (this.density < 160) {
			credits_p = new RelativeLayout.LayoutParams(45,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else if (this.density < 240) {
			credits_p = new RelativeLayout.LayoutParams(60,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else if (this.density < 320) {
			credits_p = new RelativeLayout.LayoutParams(90,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else if (this.density >= 320) {
			credits_p = new RelativeLayout.LayoutParams(120,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}

		Typeface impact = Typeface.createFromAsset(getAssets(),
				"fonts/Impact.ttf");
		credits.setTypeface(impact);
		credits.setTextSize(33f);
		
		if(taskStatus.equals("0"))
		{
			credits.setTextColor(Color.parseColor("#000000"));
		}
		else if(taskStatus.equals("1"))
		{
			credits.setTextColor(Color.parseColor("#FFFFFF"));
		}
		
		credits.setGravity(Gravity.CENTER_HORIZONTAL);
		credits.setText(thisCredits);

		if (this.density < 160) {
			credits.setPadding(0, -5, 0, 0);
		} else if (this.density < 240) {
			credits.setPadding(0, -8, 0, 0);
		} else if (this.density < 320) {
			credits.setPadding(0, -8, 0, 0);
		} else if (this.density >= 320) {
			credits.setPadding(0, -10, 0, 0);
		}

		credits_p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		credits_p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		credits.setLayoutParams(credits_p);

		// layout- "credits" (label at the right of rl)
		TextView label = new TextView(this);
		RelativeLayout.LayoutParams label_p = null;

		if (this.density < 160) {
			label_p = new RelativeLayout.LayoutParams(45,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else if (this.density < 240) {
			label_p = new RelativeLayout.LayoutParams(60,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else if (this.density < 320) {
			label_p = new RelativeLayout.LayoutParams(90,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else if (this.density >= 320) {
			label_p = new RelativeLayout.LayoutParams(120,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}

		label.setTypeface(null, Typeface.BOLD);
		label.setTextSize(13f);
		
		if(taskStatus.equals("0"))
		{
			label.setTextColor(Color.parseColor("#000000"));
		}
		else if(taskStatus.equals("1"))
		{
			label.setTextColor(Color.parseColor("#FFFFFF"));
		}
		
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setText(this.getResources().getString(R.string.tasks_credits));

		if (this.density < 160) {
			label.setPadding(0, 25, 0, 0);
		} else if (this.density < 240) {
			label.setPadding(0, 31, 0, 0);
		} else if (this.density < 320) {
			label.setPadding(0, 50, 0, 0);
		} else if (this.density >= 320) {
			label.setPadding(0, 72, 0, 0);
		}

		label_p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		label.setLayoutParams(label_p);
		// layout-end

		rl.addView(bg);
		// The background button was added just before these views, so they draw on top of it; it
		// is the only view in the row with a click listener.
		rl.addView(im);
		rl.addView(days_left);
		rl.addView(content);
		rl.addView(credits);
		rl.addView(label);

		// Rows are only ever appended and nothing removes earlier ones, so reloads depend on the
		// new-tasks-only parser to avoid duplicates.
		categoryTable.addView(rl);
	}

	/**
	 * Whole days from now to the end time, truncated toward zero: 36 hours ahead gives 129,600,000
	 * / 86,400,000 = 1, 20 hours ahead gives 0, which is raised to 1, and 30 hours past gives -1.
	 * Throws ParseException when the date is not in the T format.
	 */
	private int getDaysLeft(String taskDate) throws ParseException {
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		Date dateObj = curFormater.parse(taskDate);
		SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String newDateStr = postFormater.format(dateObj);

		Date newDateObj = postFormater.parse(newDateStr);

		Calendar cal = Calendar.getInstance();
		cal.setTime(newDateObj);

		long milisecondsTaskDate = cal.getTimeInMillis();

		long milisecondsCurrentDate = System.currentTimeMillis();

		// 24*60*60*1000 = 86,400,000 fits in an int; the long difference is divided before the
		// cast.
		int daysLeft = (int) ((milisecondsTaskDate - milisecondsCurrentDate) / (24 * 60 * 60 * 1000));
		
		// Any end time less than a day away, whether ahead or just past, shows as 1 rather than 0.
		if(daysLeft == 0)
		{
			daysLeft = 1;
		}
		
		return daysLeft;
	}

	/**
	 * Turns the returned content Uri into a file path and starts the upload screen with that path
	 * and the task fields set by the last row tap. Nothing is started when no path is found.
	 */
	private void passDataToUpload(Intent data)
	{

		Uri chosenImageUri = data.getData();
		imagePath = getRealPathFromURI(chosenImageUri);
		if (imagePath == null) {
			return;
		}

		Intent myIntent = new Intent(TasksActivity.this, UploadActivity.class);
		myIntent.putExtra("taskID", taskID);
		myIntent.putExtra("userID", userID);
		myIntent.putExtra("shortContent", shortContent);
		myIntent.putExtra("longContent", longContent);
		myIntent.putExtra("imagePath", imagePath);

		startActivity(myIntent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returns on cancel or when no Uri came back; only RESULT_OK goes on from here.
		if (resultCode == RESULT_CANCELED || data == null || data.getData() == null) {
			return;
		}
		
		if (resultCode == RESULT_OK) {

			// Gallery and camera results take the same path; other request codes are ignored.
			if (requestCode == SELECT_PICTURE) {
				passDataToUpload(data);
			} 
			else if(requestCode == CAPTURE_PICTURE)
			{
				passDataToUpload(data);
			}
		}
	}

	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
		// getColumnIndexOrThrow throws if the provider lacks the DATA column, and an empty cursor
		// gives null.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		if (!cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(column_index);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean defaultFlag = true;
	    // Back sends the whole task to the background instead of finishing, and the key counts as
	    // handled; every other key goes to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	moveTaskToBack(true);
	    }
	    else
	    {
	    	defaultFlag = super.onKeyDown(keyCode, event);
	    }
		return defaultFlag;
	}
}
