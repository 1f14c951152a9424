/*
 * Lets a user attach tags and brands to a chosen photo for a task, uploads it to a web service,
 * and then marks the task done in a local database. onCreate stores the task ID, user ID, two task
 * texts and an image file path from the intent extras in fields that the upload code reads later.
 * Pressing upload checks for a network and for non-empty inputs, then runs postAssignmentAsync. In
 * the background it scales the image to fit 720 by 960, JPEG-compresses and Base64-encodes it, and
 * posts it with the other fields. On the UI thread the XML reply is parsed: only a parsed value of
 * "true" updates the Tasks table and shows the thank-you dialog, and every other outcome shows the
 * error dialog. Cancel, a rightward fling and leaving the thank-you dialog each open TasksActivity
 * with the user ID.
 */
package com.telsafen.android;

import CyraDor.UploadItemXmlHandler;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import libraries.CustomHttpClient;

import net.iharder.Base64;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Implements OnGestureListener so the GestureDetector built in onCreate can deliver flings to
 * onFling; the OnClickListener onClick is empty because each button gets its own anonymous
 * listener.
 */
public class UploadActivity extends Activity implements OnClickListener, OnGestureListener{

	private Button upload, cancel;
	private TextView uploadShort, uploadLong;
	private EditText tagsInput, brandsInput;
	private Boolean networkExists = null;
	/**
	 * Filled from intent extras in onCreate and left null when there are none; encodedImage is
	 * assigned on the background thread by doInBackground.
	 */
	private String passedTaskID = null, passedUserID = null, passedShort = null, passedLong = null, selectedImage = null, encodedImage = null;
	private Dialog noNetwork;
	private Dialog thankYou;
	private Dialog missingTags;
	private Dialog uploadError;
	/**
	 * height is in pixels and density is in dots per inch, both read once in onCreate to pick a
	 * background image.
	 */
	private int height, density;
	private GestureDetector myGesture;
	/**
	 * Fling limits in pixels (distance, vertical drift) and pixels per second (velocity), checked
	 * in onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Created in onPreExecute and dismissed on both branches of onPostExecute.
	 */
	private ProgressDialog progress;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);

		//gesture detection
		myGesture =  new GestureDetector(this);
	
		//determine screen height and density
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		height = metrics.heightPixels;
		// metrics.density is a scale factor relative to 160 dpi, so multiplying by 160 gives dpi;
		// for example, a factor of 1.5 gives 240.
		density = Math.round(metrics.density * 160);
		
		//layout
		RelativeLayout uploadLayout = (RelativeLayout) findViewById(R.id.layout_upload);

		// Picks a background by density bucket and then pixel height; for example, at 240 dpi with
		// a height of 854 the 320-branch chooses background_854, while a height of 800 gets the
		// default background.
		if(density < 160){
			if(height < 400){
				uploadLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.background_320));
			}else if((height < 432)){
				uploadLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.background));	

			}else if(height >= 432){
				uploadLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.background_432));
			}
		}else if(density < 240){
			uploadLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.background));	
		}else if(density < 320){
			if(height < 854){
				uploadLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.background));
			}else if(height >= 854){
				uploadLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.background_854));
				
			}
		}else if(density >= 320){
			uploadLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.background));			
		}

		//get variables passed from task activity 
		Bundle extras = getIntent().getExtras();
		// Without extras every passed field stays null, so the labels get null text and the task
		// ID, user ID and image path sent later are null.
		if (extras != null) {

			passedTaskID = extras.getString("taskID");
			passedUserID = extras.getString("userID");
			passedShort = extras.getString("shortContent");
			passedLong = extras.getString("longContent");
			selectedImage = extras.getString("imagePath");
		}
		
		//populate selected task info
		uploadShort = (TextView) findViewById(R.id.upload_short);
		uploadShort.setText(passedShort);
		uploadLong = (TextView) findViewById(R.id.upload_long);
		uploadLong.setText(passedLong);
		tagsInput = (EditText) findViewById(R.id.upload_tags_input);
		brandsInput = (EditText) findViewById(R.id.upload_brands_input);

		//upload button
		upload = (Button) findViewById(R.id.upload_submit);
		upload.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The network check runs on each press rather than once in onCreate, so it
				// reflects connectivity at the moment of the tap.
				networkExists = isNetworkAvailable();
				if(networkExists){
				//check to make sure user has input all fields
					String tags = tagsInput.getText().toString();
					String brands = brandsInput.getText().toString();
					// Both fields must have at least one character; whitespace counts as input.
					// The else-if is the exact complement, so one of the two dialogs or the upload
					// always follows.
					if((tags.length() > 0) && (brands.length() >0)){
						postAssignment();
					}else if((tags.length() == 0) || (brands.length() == 0)){
						missingTagsDialog();
					}
				} else if(!networkExists){
					noNetworkDialog();
				}		
			}
		});
		//cancel button
		cancel = (Button) findViewById(R.id.upload_cancel);
		// Returns to TasksActivity and carries only the user ID forward.
		cancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent myIntent = new Intent(UploadActivity.this, TasksActivity.class);
				myIntent.putExtra("userID", passedUserID);
				startActivity(myIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	}

	

	/**
	 * True whenever any active network exists; it does not test whether the server can be reached.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
	/**
	 * Each call builds a fresh Dialog and overwrites the field, so the dismiss listener always
	 * refers to the newest instance.
	 */
	private void noNetworkDialog(){
		noNetwork= new Dialog(UploadActivity.this);
		noNetwork.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		noNetwork.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		noNetwork.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noNetwork.setCanceledOnTouchOutside(true);
		noNetwork.setContentView(R.layout.dialog_no_network);
		noNetwork.setCancelable(true);
		//set up button
	    Button button = (Button) noNetwork.findViewById(R.id.no_network_dismiss);
	    button.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            noNetwork.dismiss();
	        }
	    });
		noNetwork.show();
	}
	
	/**
	 * Cancelling (back key or a touch outside) and tapping the content layout do the same thing:
	 * open TasksActivity with the user ID and then dismiss.
	 */
	private void thankYouDialog(){
		thankYou = new Dialog(UploadActivity.this);
		thankYou.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		thankYou.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		thankYou.requestWindowFeature(Window.FEATURE_NO_TITLE);
		thankYou.setCanceledOnTouchOutside(true);
		//stop watching touches outside the dialog
		thankYou.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		thankYou.setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				Intent myIntent = new Intent(UploadActivity.this, TasksActivity.class);
				myIntent.putExtra("userID", passedUserID);
				startActivity(myIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				thankYou.dismiss();
				
			}
		});
		thankYou.setContentView(R.layout.dialog_thank_you);
		thankYou.setCancelable(true);
		//set up button
		RelativeLayout ty = (RelativeLayout) thankYou.findViewById(R.id.upload_thank_you);
		ty.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(UploadActivity.this, TasksActivity.class);
				myIntent.putExtra("userID", passedUserID);
				startActivity(myIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				thankYou.dismiss();
				}
		});
		thankYou.show();
	}
	
	private void missingTagsDialog(){
		missingTags = new Dialog(UploadActivity.this);
		missingTags.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		missingTags.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		missingTags.requestWindowFeature(Window.FEATURE_NO_TITLE);
		missingTags.setCanceledOnTouchOutside(true);
		missingTags.setContentView(R.layout.dialog_missing_tags);
		missingTags.setCancelable(true);
		//set up button
	    Button button = (Button) missingTags.findViewById(R.id.missing_tags_dismiss);
	    button.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            missingTags.dismiss();
	        }
	    });
		missingTags.show();
	}
	
	private void uploadErrorDialog(){
		uploadError = new Dialog(UploadActivity.this);
		uploadError.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		uploadError.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		uploadError.requestWindowFeature(Window.FEATURE_NO_TITLE);
		uploadError.setCanceledOnTouchOutside(true);
		uploadError.setContentView(R.layout.dialog_upload_error);
		uploadError.setCancelable(true);
		//set up button
	    Button button = (Button) uploadError.findViewById(R.id.upload_error_dismiss);
	    button.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            uploadError.dismiss();
	        }
	    });
	    uploadError.show();
	}
	
	
	/**
	 * Forwards every touch to the GestureDetector so that onFling can recognise swipes on this
	 * screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(event.getAction()== MotionEvent.ACTION_OUTSIDE){
			thankYou.dismiss();
		}
	     return myGesture.onTouchEvent(event);
	}

	
	/**
	 * JPEG at quality 100 keeps the most detail the format allows; the resulting bytes are
	 * returned as a Base64 string for the form post.
	 */
	public String base64encode(Bitmap resizedBitmap){
		//compress resized bitmap into byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    resizedBitmap.compress(CompressFormat.JPEG, 100, baos);
	    byte[] imageBytes = baos.toByteArray();
	    //base/64 encoding
	    String encodedImage = Base64.encodeBytes(imageBytes);
	    
	    return encodedImage;
	    
	}
	
	/**
	 * Returns null if the file cannot be read or decoded, and then nothing is sent.
	 */
	private String processImage(){
		String encodedImage = null;
		try{
			
			// Zero until one of the branches below sets them; they must be non-zero by the
			// inSampleSize step, which divides by them.
			int newWidth=0, newHeight=0;
			/* There isn't enough memory to open up more than a few camera photos,
		       so pre-scale the target bitmap into which the file is decoded. */

			String path = selectedImage;
			//find bitmap dimensions
			InputStream in = new FileInputStream(path);
	
			// Decode image size 
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the width and height, so no pixel memory is allocated
			// before the target size is known.
			options.inJustDecodeBounds = true; //only dimensions
	
			BitmapFactory.decodeStream(in, null, options);	
			in.close();
	 
			//find out if bitmap is larger than allowed bounds
			double width = options.outWidth;
			double height = options.outHeight;
			
			int oldWidth = options.outWidth;
			int oldHeight = options.outHeight;
		
			// Portrait case, limited to 960 high and 720 wide. For 3000x4000 the ratio is 4000/960
			// ≈ 4.17 and the scaled width is 720 (not above 720), giving 720x960. For 1000x1100
			// the scaled width would be about 873, so the width is pinned at 720 and the height
			// becomes round(1100*720/1000) = 792.
			if((height>width)){
				if(height>960){
					double widthRatio = (height/960);
					if((width/widthRatio) > 720){
						newHeight = (int)Math.round(height*720/width);
						newWidth = 720;
					}else{
						newHeight = 960;
						newWidth = (int)Math.round(width/widthRatio);
					}
					
				}else{
					newHeight = oldHeight;
					newWidth = oldWidth;
				}
			}else if(width>height){
				// Landscape case: for 4000x3000 the ratio is 4000/720 ≈ 5.56, so the height
				// becomes round(3000/5.56) = 540 and the result is 720x540.
				if(width>720){
					double heightRatio = (width/720);
					if((height/heightRatio)>960){
						newHeight = 960;
						newWidth = (int)Math.round(width/heightRatio);
					}else{
						newHeight = (int)Math.round(height/heightRatio);
						newWidth = 720;
					}
					
				}else{
					newHeight = oldHeight;
					newWidth = oldWidth;
				}
			}else if(width==height){
				// Square images keep their size up to 720 on each side.
				newHeight = (int)Math.min(height, 720);
				newWidth = (int)Math.min(width, 720);
			}
			
			//the first stream is already closed, so open the file again
			InputStream sampleIn = new FileInputStream(path);
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			// Uses the larger whole-number shrink factor, so the rough decode is never smaller
			// than needed; for 3000x4000 to 720x960 the factor is max(4, 4) = 4, and for 4000x3000
			// to 720x540 it is max(5, 5) = 5.
			sampleOptions.inSampleSize = Math.max((oldWidth/newWidth), (oldHeight/newHeight));
			
			Bitmap roughBitmap = BitmapFactory.decodeStream(sampleIn, null, sampleOptions);
			sampleIn.close();
			// Scales from the roughly sampled bitmap to the exact computed size, with filtering
			// on.
			Bitmap resizedBitmap =  Bitmap.createScaledBitmap(roughBitmap, newWidth, newHeight, true);
		
			encodedImage = base64encode(resizedBitmap);

	
		}catch(Exception e){
			// Any failure, such as a missing file or a failed decode, is logged and leaves the
			// result null, which doInBackground treats as an upload error.
			Log.e("Image", e.getMessage(), e);
		}
		return encodedImage;
	}
	
	private void updateTaskStatus(){
		SQLiteDatabase telsafenDB = null;
		try{
			telsafenDB = this.openOrCreateDatabase("Telsafen2", MODE_PRIVATE, null);
		
			
			// Status 1 is set only on the row that matches both the task and user IDs; the values
			// are passed as bound arguments, not joined into the SQL text.
			telsafenDB.execSQL("UPDATE Tasks SET Status = 1 WHERE TaskId=? AND UserId=?", new Object[]{passedTaskID, passedUserID});
		}catch (Exception e) {
			Log.e("failed to update status", e.getMessage(), e);
		} finally {
			// The close sits in finally so the database is released whether the update succeeds or
			// throws.
			if (telsafenDB != null)
				telsafenDB.close();
		}
		
	}
	
	/**
	 * Runs with no arguments; the background step returns the raw server reply, or null when
	 * encoding or posting fails.
	 */
	private class postAssignmentAsync extends AsyncTask<String, Void, String>{ 
		
		@Override
		protected void onPreExecute() {
			
			//show progress dialog while querying server
		    progress = ProgressDialog.show(UploadActivity.this, "uploading photo", 
		            "please wait", true);
		    // Removes both blur and dim so the progress box appears over an undimmed screen.
		    progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		    progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		
		
		@Override
		protected String doInBackground(String... strings) {
			 String response = null;
       
			 // The inputs are read again here, at run time, rather than passed in from the click
			 // handler's checked copies.
			 String tags = tagsInput.getText().toString();
			 String brands = brandsInput.getText().toString();
			 
			 encodedImage = processImage();
			 // with no image the response stays null, and onPostExecute shows the error dialog
			 if(encodedImage == null){
				 return response;
			 }

			 // Form fields for the upload post; the photo name is built from the task ID, for
			 // example task 12 gives "android_task_12".
			 ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			 postParameters.add(new BasicNameValuePair("assignmentid", passedTaskID));
			 postParameters.add(new BasicNameValuePair("userid", passedUserID));
			 postParameters.add(new BasicNameValuePair("photoname", "android_task_"+passedTaskID));
			 postParameters.add(new BasicNameValuePair("tags", tags));
			 postParameters.add(new BasicNameValuePair("brands", brands));
			 postParameters.add(new BasicNameValuePair("imagedata", encodedImage));
       
			 try{
				 
				 // A failed post is logged and leaves the response null.
				 response = CustomHttpClient.executeHttpPost("http://services.photo-service.example/ServiceAPI.asmx/UploadPhotoWithBrands", postParameters);
			
			 } catch (Exception e) {
				Log.e("post task", e.getMessage(), e);
            }
            return response;
		}
           
		@Override
		protected void onPostExecute(String response){

			// A null response makes the parse throw inside its try, so the parsed value is null
			// and the error branch runs.
			String uploadReturnData = parseUploadResponse(response);
			// Only the exact string "true" counts as success; null, a parse failure or any other
			// value goes to the error dialog.
			if("true".equals(uploadReturnData)){
				//stop prog dialog
				progress.dismiss();
				// The local task status is updated only after the server reports success, and
				// before the thank-you dialog appears.
				updateTaskStatus();
				thankYouDialog();
			}else if(!"true".equals(uploadReturnData)){
				progress.dismiss();
				uploadErrorDialog();
				
			}
		}
	}
	
	/**
	 * Each call starts a new task instance, since an AsyncTask can be executed only once.
	 */
	private void postAssignment(){
		new postAssignmentAsync().execute();
	}   
		
	
	/**
	 * Parses the reply with a namespace-aware SAX reader and returns whatever the handler
	 * collected; any parse exception is logged and null is returned.
	 */
	private String parseUploadResponse(String xmlContent){
		String parsedUploadData = null;
		
		try {
			//create SAX parser
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true);
		    SAXParser sp = spf.newSAXParser();
		    //get the XMLReader of the SAXParser in order to set the ContentHandler
		    XMLReader xr = sp.getXMLReader();

		    //create the UploadItemXmlHandler and call setContentHandler on the XMLReader
		    UploadItemXmlHandler uploadXMLHandler = new UploadItemXmlHandler();
		    xr.setContentHandler(uploadXMLHandler);

		    //call parse on the XMLReader
		    InputSource inStream = new InputSource();
		    inStream.setCharacterStream(new StringReader(xmlContent));
		    xr.parse(inStream);
		    
		    parsedUploadData = uploadXMLHandler.getUploadList();
		    
		}catch (Exception e) {
			Log.e("failed to parse", "failed to parse", e);
			
		}		
		return parsedUploadData;	
	}



	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}



	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try{
	        // A gesture that drifts more than 250 px vertically is not treated as a horizontal
	        // swipe.
	        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) 
	            return false;
	        // left to right swipe 
	        if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	// Fires for a rightward move of more than 50 px at more than 200 px/s, for example
	        	// from x = 100 to x = 200 at 400 px/s.
	        	Log.i("left_to right", "left_to right");
	        	Intent myIntent = new Intent(UploadActivity.this, TasksActivity.class);
	        	myIntent.putExtra("userID", passedUserID);
		        startActivity(myIntent);
		        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	       
	            }  
	    }catch(Exception e) {
	        // nothing
		}
		
		// Always returns false, including after it navigates.
		return false;
	}



	@Override
	public void onLongPress(MotionEvent e) {
		
	}



	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}



	@Override
	public void onShowPress(MotionEvent e) {
		
	}



	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}



	/**
	 * Empty because each button has its own anonymous listener; the interface is implemented but
	 * not used for clicks.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
	

}
