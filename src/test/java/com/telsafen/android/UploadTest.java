/*
 * Tests the photo upload screen against the local service replacement held by the rule. Each test
 * seeds the app's SQLite database with one not-done task for user 7, writes a blank JPEG of a
 * chosen size, and opens UploadActivity with the extras. It fills the tags and brands and clicks a
 * button. It then waits for the matching dialog and checks what the service recorded (request
 * paths, the stored photo, credits), the task's stored status, and the next activity started.
 */
package com.telsafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import libraries.CustomHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

  /**
   * The checks read web.service's request paths and photo folder.
   */
  @Rule
  public final ServiceRule web = new ServiceRule();

  /** UploadActivity as TasksActivity opens it, for a task stored as not done and a photo on disk. */
  private static UploadActivity upload(String taskId, String tags, String brands) throws Exception {
    // A 1000 by 800 photo, which the first test expects to be scaled to 720 by 576.
    return upload(taskId, tags, brands, 1000, 800);
  }

  private static UploadActivity upload(String taskId, String tags, String brands, int width, int height) throws Exception {
    SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Telsafen2", 0, null);
    // CREATE TABLE has no IF NOT EXISTS and throws if the table is already there, so upload is
    // called once per test.
    db.execSQL("CREATE TABLE Tasks (Id INTEGER PRIMARY KEY AUTOINCREMENT, TaskId INT(7), UserId INT(10), EndDate VARCHAR, Status INT(1) DEFAULT 0)");
    // Status is left to its default 0, so the task starts as not done.
    db.execSQL("INSERT INTO Tasks (TaskId, UserId, EndDate) VALUES (?, ?, ?)", new Object[] {taskId, 7, "2099-01-01T23:59:59"});
    db.close();
    // A new BufferedImage is all black, so only its size matters to the checks.
    File photo = File.createTempFile("photo", ".jpg");
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", photo);
    Intent intent = new Intent().putExtra("taskID", taskId).putExtra("userID", "7").putExtra("shortContent", "Breakfast shelf")
        .putExtra("longContent", "Take a photo.").putExtra("imagePath", photo.getPath());
    // The fields are filled after setup, so the activity is already resumed when the text is set.
    UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
    ((EditText) upload.findViewById(R.id.upload_tags_input)).setText(tags);
    ((EditText) upload.findViewById(R.id.upload_brands_input)).setText(brands);
    return upload;
  }

  private static int status(String taskId) {
    Cursor task = RuntimeEnvironment.getApplication().openOrCreateDatabase("Telsafen2", 0, null)
        .rawQuery("SELECT Status FROM Tasks WHERE TaskId=? AND UserId=?", new String[] {taskId, "7"});
    // With no matching row, moveToFirst is false and getInt throws, so status fails loudly for a
    // task that was never stored.
    task.moveToFirst();
    return task.getInt(0);
  }

  private void assertNotPosted() {
    // Checks the joined list of paths, so any upload request at all fails it.
    assertFalse(web.service.requests.toString().contains("UploadPhotoWithBrands"));
  }

  private BufferedImage kept(String taskId) throws Exception {
    // Expects the app to send the photo name android_task_<id> with JPEG bytes, which the service
    // saves with a .jpg extension.
    byte[] kept = Files.readAllBytes(new File(web.service.photoFolder, "android_task_" + taskId + ".jpg").toPath());
    return ImageIO.read(new ByteArrayInputStream(kept));
  }

  @Test
  public void photoIsSentCreditedAndTheTaskDone() throws Exception {
    UploadActivity upload = upload("3", "cereal, shelf", "Oaty");
    upload.findViewById(R.id.upload_submit).performClick();

    Wait.dialogWith(R.id.upload_thank_you).findViewById(R.id.upload_thank_you).performClick();
    // 1000 by 800 is scaled by 0.72 on both sides: 720 by 576, keeping the 5:4 shape.
    BufferedImage resized = kept("3");
    assertEquals(720, resized.getWidth());
    assertEquals(576, resized.getHeight());
    // GetUserInfo sums the credits of the assignments accepted for user 7. In this test that is
    // only assignment 3, so 25 must be its credits in the service data.
    assertTrue(CustomHttpClient.executeHttpGet("http://services.crowdtasks.example/TaskAPI.asmx/GetUserInfo?userid=7")
        .contains("<Credits>25</Credits>"));
    // Status 1 marks the task as done after the service accepts the photo.
    assertEquals(1, status("3"));
    Intent next = shadowOf(upload).getNextStartedActivity();
    assertEquals(TasksActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("7", next.getStringExtra("userID"));
  }

  @Test
  public void tallPhotoIsFittedTo960HighKeepingItsProportions() throws Exception {
    // A 1080 by 1920 photo is scaled by 0.5 so its height becomes 960, giving 540 by 960.
    upload("4", "coffee", "Brewco", 1080, 1920).findViewById(R.id.upload_submit).performClick();
    Wait.dialogWith(R.id.upload_thank_you);
    BufferedImage resized = kept("4");
    assertEquals(540, resized.getWidth());
    assertEquals(960, resized.getHeight());
  }

  @Test
  public void missingBrandsShowTheMissingTagsDialogWithoutAPost() throws Exception {
    // Empty brands must be caught before any request, which assertNotPosted checks.
    upload("3", "cereal", "").findViewById(R.id.upload_submit).performClick();
    Wait.dialogWith(R.id.missing_tags_dismiss);
    assertNotPosted();
  }

  @Test
  public void noActiveNetworkShowsTheNoNetworkDialog() throws Exception {
    UploadActivity upload = upload("3", "cereal", "Oaty");
    // With no active network info, the app sees no connection when submit is clicked.
    shadowOf((ConnectivityManager) upload.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    upload.findViewById(R.id.upload_submit).performClick();
    Wait.dialogWith(R.id.no_network_dismiss);
    assertNotPosted();
  }

  @Test
  public void assignmentUnknownToTheServiceShowsTheUploadErrorAndLeavesTheTaskOpen() throws Exception {
    // Assignment 99 exists only in the local table. The service rejects an unknown assignment id,
    // so the request is sent but answered false.
    upload("99", "cereal", "Oaty").findViewById(R.id.upload_submit).performClick();
    Wait.dialogWith(R.id.upload_error_dismiss);
    assertTrue(web.service.requests.toString().contains("UploadPhotoWithBrands"));
    // A rejected upload must leave the task at status 0.
    assertEquals(0, status("99"));
  }

  @Test
  public void cancelReturnsToTheTasks() throws Exception {
    // Empty fields do not stop cancel, which goes straight back to the task list with the user id.
    UploadActivity upload = upload("3", "", "");
    upload.findViewById(R.id.upload_cancel).performClick();
    Intent next = shadowOf(upload).getNextStartedActivity();
    assertEquals(TasksActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("7", next.getStringExtra("userID"));
  }
}
