/*
 * Robolectric tests of TasksActivity for user 7. Setup posts one photo to the upload endpoint,
 * creates the Users table with user 7 logged in, builds the activity with a userID extra and waits
 * for the food table to fill. The tests read the credit total, the rows of each category table and
 * the category totals. Others change the Tasks table to test reloads and expired tasks, stop the
 * service mid-load, toggle a header, feed camera and gallery results back, or log out. The nested
 * provider answers image Uri queries with one file path, so a picked image can be resolved to a
 * file.
 */
package com.telsafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import libraries.CustomHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

  /** Stands in for Android's media provider: every image Uri is the file the test made. */
  public static class MediaProvider extends ContentProvider {
    /**
     * Static so that the provider instance Robolectric creates reads what the test set; it must be
     * set before a result is delivered.
     */
    static String path;

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // One DATA column with one row, whatever the Uri, projection or selection.
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
      cursor.addRow(new Object[] {path});
      return cursor;
    }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Rule
  public final ServiceRule web = new ServiceRule();

  private ActivityController<TasksActivity> controller;
  private TasksActivity tasks;

  @Before
  public void openTasksOfAUserWithAnAcceptedPhoto() throws Exception {
    // Posted before the activity is built, so the service already holds this upload for assignment
    // 3 when the tasks load.
    ArrayList<NameValuePair> photo = new ArrayList<NameValuePair>();
    photo.add(new BasicNameValuePair("assignmentid", "3"));
    photo.add(new BasicNameValuePair("userid", "7"));
    photo.add(new BasicNameValuePair("photoname", "shelf"));
    photo.add(new BasicNameValuePair("tags", "cereal"));
    photo.add(new BasicNameValuePair("brands", "Oaty"));
    photo.add(new BasicNameValuePair("imagedata", "/9j/4AAQSkZJRgABAQ=="));
    CustomHttpClient.executeHttpPost("http://services.photo-service.example/ServiceAPI.asmx/UploadPhotoWithBrands", photo);

    SQLiteDatabase db = database();
    db.execSQL("CREATE TABLE Users (UserId INT(10) PRIMARY KEY, LoggedIn INT(1) DEFAULT 0)");
    db.execSQL("INSERT INTO Users (UserId, LoggedIn) VALUES (?, ?)", new Object[] {7, 1});
    db.close();
    controller = Robolectric.buildActivity(TasksActivity.class, new Intent().putExtra("userID", "7")).setup();
    tasks = controller.get();
    // Rows appear only after the load finishes, so the tests wait for the first food row.
    Wait.until(() -> rows(R.id.tasks_table_food) > 0);
  }

  private String text(int id) {
    return ((TextView) tasks.findViewById(id)).getText().toString();
  }

  private int rows(int table) {
    return ((ViewGroup) tasks.findViewById(table)).getChildCount();
  }

  private static SQLiteDatabase database() {
    return RuntimeEnvironment.getApplication().openOrCreateDatabase("Telsafen2", 0, null);
  }

  /**
   * In each row, child 3 holds the title, child 2 the days left, child 4 the credits, and child 0
   * opens the task's photo dialog.
   */
  private ViewGroup row(int table, String title) {
    ViewGroup rows = (ViewGroup) tasks.findViewById(table);
    for (int i = 0; i < rows.getChildCount(); i++) {
      ViewGroup row = (ViewGroup) rows.getChildAt(i);
      // Throws an AssertionError rather than returning null when no row has that title.
      if (((TextView) row.getChildAt(3)).getText().toString().equals(title)) {
        return row;
      }
    }
    throw new AssertionError("no task " + title);
  }

  @Test
  public void showsTheCreditsAndTheTasksByCategory() {
    assertEquals("25", text(R.id.tasks_credits_value));
    ViewGroup shelf = row(R.id.tasks_table_food, "Breakfast shelf");
    assertEquals("12 Days Left", ((TextView) shelf.getChildAt(2)).getText().toString());
    assertEquals("25", ((TextView) shelf.getChildAt(4)).getText().toString());
    assertEquals("5 Days Left", ((TextView) row(R.id.tasks_table_food, "Coffee corner").getChildAt(2)).getText().toString());
    assertEquals("40", ((TextView) row(R.id.tasks_table_fashion, "Sneaker wall").getChildAt(4)).getText().toString());
    // Category totals: food shows 40 with two rows, and it drops to 25 when the second row is
    // hidden, as the expired-task test shows.
    assertEquals("40", text(R.id.food_value));
    assertEquals("40", text(R.id.fashion_value));
    assertEquals("30", text(R.id.electronics_value));
    assertEquals("10", text(R.id.care_value));
    assertEquals("0", text(R.id.interior_value));
  }

  @Test
  public void resumeAddsOnlyTheTasksNewSinceTheLastLoadAndKeepsTheTotals() {
    // the device forgets the last task listed, so the next load takes it as new
    database().execSQL("DELETE FROM Tasks WHERE TaskId=?", new Object[] {8});
    // Pause then resume reloads. Task 8 comes back as new, so the care table grows from one row to
    // two and its total from 10 to 20, while food keeps 2 rows and 40.
    controller.pause().resume();
    Wait.until(() -> rows(R.id.tasks_table_care) == 2);
    assertEquals(2, rows(R.id.tasks_table_food));
    assertEquals("40", text(R.id.food_value));
    assertEquals("40", text(R.id.fashion_value));
    assertEquals("20", text(R.id.care_value));
  }

  @Test
  public void aTaskWhoseStoredEndDateHasPassedIsNotShown() {
    // A stored end date long past hides task 4 in a freshly built activity, leaving one food row
    // worth 25.
    database().execSQL("UPDATE Tasks SET EndDate=? WHERE TaskId=?", new Object[] {"2000-01-01T00:00:00", 4});
    tasks = Robolectric.buildActivity(TasksActivity.class, new Intent().putExtra("userID", "7")).setup().get();
    Wait.until(() -> rows(R.id.tasks_table_food) > 0);
    assertEquals(1, rows(R.id.tasks_table_food));
    assertEquals("25", text(R.id.food_value));
  }

  @Test
  public void aFailedTaskRequestLeavesTheListEmpty() throws Exception {
    // Cleared so the loop below sees only this activity's requests.
    web.service.requests.clear();
    tasks = Robolectric.buildActivity(TasksActivity.class, new Intent().putExtra("userID", "7")).setup().get();
    // the service goes away once the network check has answered, before the tasks are asked for
    while (!web.service.requests.contains("/") || shadowOf(Looper.getMainLooper()).isIdle()) {
      Thread.sleep(10);
    }
    web.stop();
    // The credit text ends up empty and no food rows are added.
    Wait.until(() -> text(R.id.tasks_credits_value).isEmpty());
    assertEquals(0, rows(R.id.tasks_table_food));
  }

  @Test
  public void headerTapTogglesItsTable() {
    View table = tasks.findViewById(R.id.tasks_table_fashion);
    tasks.findViewById(R.id.tasks_header_fashion).performClick();
    // The first tap on a header hides its table and the second shows it again.
    assertEquals(View.GONE, table.getVisibility());
    tasks.findViewById(R.id.tasks_header_fashion).performClick();
    assertEquals(View.VISIBLE, table.getVisibility());
  }

  @Test
  public void pickedPhotoOfATaskOpensTheUpload() throws Exception {
    // Child 0 of the row opens the dialog that holds the task's short and long text.
    row(R.id.tasks_table_electronics, "Phone display").getChildAt(0).performClick();
    Dialog dialog = Wait.dialogWith(R.id.tasks_gallery);
    assertEquals("Phone display", ((TextView) dialog.findViewById(R.id.tasks_dialog_short)).getText().toString());
    assertEquals("Take a photo of the phone display in an electronics store.",
        ((TextView) dialog.findViewById(R.id.tasks_dialog_long)).getText().toString());
    dialog.findViewById(R.id.tasks_camera).performClick();
    ShadowActivity.IntentForResult camera = shadowOf(tasks).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // a camera that hands back no content Uri: the camera stays the last screen started
    shadowOf(tasks).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(tasks).getNextStartedActivity().getAction());

    row(R.id.tasks_table_electronics, "Phone display").getChildAt(0).performClick();
    Wait.dialogWith(R.id.tasks_gallery).findViewById(R.id.tasks_gallery).performClick();
    ShadowActivity.IntentForResult picker = shadowOf(tasks).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    assertEquals("image/*", picker.intent.getType());

    File image = File.createTempFile("picked", ".jpg");
    MediaProvider.path = image.getPath();
    // Registered under the authority "media", so the content Uri below resolves through
    // MediaProvider to the temporary file.
    Robolectric.setupContentProvider(MediaProvider.class, "media");
    shadowOf(tasks).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    // The upload gets task id 6, user 7, both task texts and the file path the provider returned.
    Intent upload = shadowOf(tasks).getNextStartedActivity();
    assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
    assertEquals("6", upload.getStringExtra("taskID"));
    assertEquals("7", upload.getStringExtra("userID"));
    assertEquals("Phone display", upload.getStringExtra("shortContent"));
    assertEquals("Take a photo of the phone display in an electronics store.", upload.getStringExtra("longContent"));
    assertEquals(image.getPath(), upload.getStringExtra("imagePath"));
  }

  @Test
  public void logoutMarksTheUserLoggedOutAndOpensLogin() {
    tasks.findViewById(R.id.tasks_logout).performClick();
    assertEquals(LoginActivity.class.getName(), shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());
    Cursor user = database().rawQuery("SELECT LoggedIn FROM Users WHERE UserId=?", new String[] {"7"});
    assertTrue(user.moveToFirst());
    // Logout sets user 7's LoggedIn flag back to 0.
    assertEquals(0, user.getInt(0));
  }
}
