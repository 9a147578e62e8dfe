package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import gmin.app.lib.modcsappcommon.ActViewTxtFileCL;
import gmin.app.lib.modcsappcommon.ColorPickersViewCL;
import gmin.app.lib.modcsappcommon.FileManagerActivityCL;
import gmin.app.lib.modcsappcommon.PhotoView2ActCL;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs: the small screens (info, file manager, text and photo viewers) and the colour picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonScreensJobTest {
  /**
   * Robolectric's application context. Every file these tests write lives under its files folder.
   */
  final Context c = RuntimeEnvironment.getApplication();

  /**
   * Throws ClassCastException if the id is not a TextView, and NullPointerException if the id is
   * not on screen.
   */
  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** The file manager's row for the given file (rows carry their path as content description). */
  static View row(Activity a, File f) {
    ViewGroup list = a.findViewById(R.id.listContainer);
    for (int i = 0; i < list.getChildCount(); i++)
      if (f.getPath().equals(String.valueOf(list.getChildAt(i).getContentDescription()))) return list.getChildAt(i);
    return null;
  }

  @Test
  public void infoScreenShowsTheAuthorAndCloses() {
    // setup() runs create, start and resume, so the views exist before they are read.
    Activity a = Robolectric.buildActivity(InfoDialogAct.class, new Intent(c, InfoDialogAct.class)).setup().get();
    assertEquals(c.getString(R.string.application_author), text(a, R.id.tvInfo));
    a.findViewById(R.id.ibClose).performClick();
    assertTrue(a.isFinishing());
    // Closing sets no result, so the code stays RESULT_CANCELED.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
  }

  @Test
  public void fileManagerPicksAFolderAFilteredFileAndDeletes() throws Exception {
    File dir = new File(c.getFilesDir(), "pick");
    File sub = new File(dir, "sub");
    sub.mkdirs();
    File bak = new File(dir, "a.bak");
    File txt = new File(dir, "b.txt");
    bak.createNewFile();
    txt.createNewFile();

    // Folder mode: the start folder comes under the result key; open "sub", OK returns it.
    Intent i = new Intent(c, FileManagerActivityCL.class).putExtra("addpn", "path").putExtra("adfdn", "Backups")
        .putExtra("path", dir.getPath());
    Activity a = Robolectric.buildActivity(FileManagerActivityCL.class, i).setup().get();
    assertNotNull(row(a, bak));
    row(a, sub).performClick();
    // The shown folder is read from the content description, not the visible text, so it compares
    // equal to File.getPath().
    assertEquals(sub.getPath(), a.findViewById(R.id.pathText).getContentDescription().toString());
    a.findViewById(R.id.okButton).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals(sub.getPath(), shadowOf(a).getResultIntent().getStringExtra("path"));

    // File mode ("md" 2 with suffix "sf"): only matching files are listed; a tap returns the file.
    a = Robolectric.buildActivity(FileManagerActivityCL.class, new Intent(i).putExtra("md", 2).putExtra("sf", ".bak"))
        .setup().get();
    assertEquals(null, row(a, txt));
    row(a, bak).performClick();
    assertEquals(bak.getPath(), shadowOf(a).getResultIntent().getStringExtra("path"));

    // Long press: FileActionMenu asks, deletes the file and the list is shown again without it.
    a = Robolectric.buildActivity(FileManagerActivityCL.class, i).setup().get();
    row(a, txt).performLongClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The list is rebuilt in a posted task, so the main looper must run it before the rows are
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(txt.exists());
    assertEquals(null, row(a, txt));
    assertNotNull(row(a, bak));

    // New folder: type "receipts", OK; the folder is made and listed.
    a.findViewById(R.id.addButton).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    ((EditText) d.findViewById(R.id.app_etxt)).setText("receipts");
    d.findViewById(R.id.app_btngo).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(row(a, new File(dir, "receipts")));

    // Without the result key the screen shows nothing.
    a = Robolectric.buildActivity(FileManagerActivityCL.class, new Intent(c, FileManagerActivityCL.class)).setup().get();
    // findViewById gives null, not an empty container, so the list layout was never shown.
    assertEquals(null, a.findViewById(R.id.listContainer));
  }

  @Test
  public void textViewerShowsTheFile() throws Exception {
    File f = new File(c.getFilesDir(), "notes.txt");
    Files.write(f.toPath(), "first line\nsecond line".getBytes("UTF-8"));
    Activity a = Robolectric.buildActivity(ActViewTxtFileCL.class,
        new Intent(c, ActViewTxtFileCL.class).putExtra("fp", f.getPath())).setup().get();
    assertEquals("notes.txt", text(a, R.id.fileNameText));
    // The file has no final newline, but the expected text ends in one: each line read is shown
    // followed by "\n".
    assertEquals("first line\nsecond line\n", text(a, R.id.fileContentText));
    a.findViewById(R.id.closeButton).performClick();
    // Unlike the info screen, closing here reports RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
  }

  @Test
  public void photoViewerShowsTheImage() throws Exception {
    File f = new File(c.getFilesDir(), "photo.png");
    Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    b.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(f)) {
      // PNG is lossless and ignores the quality argument; the 40×30 red image decodes back
      // unchanged.
      b.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Activity a = Robolectric.buildActivity(PhotoView2ActCL.class,
        new Intent(c, PhotoView2ActCL.class).putExtra("ifp", f.getPath())).setup().get();
    assertEquals("photo.png", text(a, R.id.titleText));
    ImageView image = a.findViewById(R.id.imageView);
    // Picasso decodes on its own thread and hands the bitmap to the main thread.
    for (int n = 0; n < 300 && image.getDrawable() == null; n++) {
      // At most 300 rounds, each advancing the looper 100 ms and sleeping 20 ms of real time, so
      // the wait is about 6 s before the assertion fails.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    assertNotNull(image.getDrawable());
    // The loading indicator must be hidden once the image has arrived.
    assertEquals(View.GONE, a.findViewById(R.id.loadingIndicator).getVisibility());
  }

  @Test
  public void colourPickerPreviewsTheShadeDraggedTo() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    ColorPickersViewCL p = new ColorPickersViewCL(a, null);
    Bitmap bmp = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
    // The first draw on a 600×300 bitmap lays the picker out. The touch coordinates below are only
    // meaningful after this.
    p.draw(new Canvas(bmp));
    assertTrue(p.getInitLayoutStatus());
    int before = p.getCurrentSelection().getAsInteger("b");
    // Pixel (30, 30) shows the preview, which must match the selection's "b" value.
    assertEquals(before, bmp.getPixel(30, 30));
    // Drag along the brightness bar (the top bar on the right of a wide view) to its light end.
    p.onTouch(p, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 590, 60, 0));
    ContentValues sel = p.getCurrentSelection();
    int after = sel.getAsInteger("b");
    // "Lighter" is measured as a larger sum of the red, green and blue channels.
    assertTrue(Color.red(after) + Color.green(after) + Color.blue(after) > Color.red(before) + Color.green(before) + Color.blue(before));
    p.draw(new Canvas(bmp));
    // Redrawing must repaint the preview with the new colour.
    assertEquals(after, bmp.getPixel(30, 30));
    // A picker given a stored selection shows that colour (a hue from the middle of the hue bar, the bottom one).
    p.onTouch(p, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 480, 270, 0));
    sel = p.getCurrentSelection();
    // After the move to (480, 270), "h" must no longer be pure red.
    assertFalse(sel.getAsInteger("h") == Color.RED);
    ColorPickersViewCL q = new ColorPickersViewCL(a, null);
    // q is drawn before setSelection so it is laid out when the selection arrives.
    q.draw(new Canvas(bmp));
    q.setSelection(sel);
    // ContentValues equality compares every key and value, so the whole selection must survive the
    // copy.
    assertEquals(sel, q.getCurrentSelection());
  }
}
