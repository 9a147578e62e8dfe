/*
 * Checks the activity-result contracts against the androidx intent actions and extras: the
 * permission request intent, how grant codes are paired back with their permissions, the early
 * answer when everything is already granted, and the plain wrapping done by the activity and
 * intent-sender contracts. Robolectric supplies the application, and the synchronous check reads
 * its granted permissions.
 */
package contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import java.util.ArrayList;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity-result contracts: the intents they build and how they read results back. */
@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
  /**
   * Extra keys of the request and result intents. The result lists the permissions and their grant
   * codes in matching positions.
   */
  private static final String PERMS = "androidx.activity.result.contract.extra.PERMISSIONS";
  private static final String GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new test object for each test, so each test gets a fresh contract.
   */
  private final PermissionsContract perms = new PermissionsContract();

  @Test
  public void permissionResultsPairEachPermissionWithItsGrantInOrder() {
    String[] asked = {Manifest.permission.CAMERA, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS};
    Intent request = perms.createIntent(app, asked);
    assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
    // The result repeats the asked array and gives the codes granted, denied, granted.
    Intent data = new Intent().putExtra(PERMS, request.getStringArrayExtra(PERMS)).putExtra(GRANTS,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    Map<?, ?> result = perms.parseResult(Activity.RESULT_OK, data);
    // The keys keep the asked order, and the values follow it: CAMERA true, SEND_SMS false,
    // READ_CONTACTS true.
    assertEquals(new ArrayList<>(java.util.Arrays.asList(asked)), new ArrayList<>(result.keySet()));
    assertEquals(java.util.Arrays.asList(true, false, true), new ArrayList<>(result.values()));
    // Fewer grants than permissions: only the pairs that exist.
    assertEquals(1, perms.parseResult(Activity.RESULT_OK, data.putExtra(GRANTS, new int[] {0})).size());
  }

  @Test
  public void cancelledOrIncompletePermissionResultsAreEmpty() {
    Intent data = new Intent().putExtra(PERMS, new String[] {Manifest.permission.CAMERA}).putExtra(GRANTS, new int[] {0});
    // A cancelled result, null data or a missing permission list each give an empty map, not null.
    assertTrue(perms.parseResult(Activity.RESULT_CANCELED, data).isEmpty());
    assertTrue(perms.parseResult(Activity.RESULT_OK, null).isEmpty());
    assertTrue(perms.parseResult(Activity.RESULT_OK, new Intent().putExtra(GRANTS, new int[] {0})).isEmpty());
    // A null array is refused when the request intent is built.
    assertThrows(NullPointerException.class, () -> perms.createIntent(app, null));
  }

  @Test
  public void grantedPermissionsAnswerAtOnceAndMissingOnesGoThroughTheRequest() {
    String[] asked = {Manifest.permission.CAMERA, Manifest.permission.SEND_SMS};
    // null means there is no answer yet, so the caller must launch the request. Granting only
    // SEND_SMS still leaves CAMERA missing.
    assertNull(perms.getSynchronousResult(app, asked));
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
    assertNull("one missing permission still needs the request", perms.getSynchronousResult(app, asked));
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // Once both permissions are granted the answer is ready at once, with each permission mapped
    // to TRUE.
    Map<?, ?> all = (Map<?, ?>) perms.getSynchronousResult(app, asked).getValue();
    assertEquals(Boolean.TRUE, all.get(Manifest.permission.CAMERA));
    assertEquals(Boolean.TRUE, all.get(Manifest.permission.SEND_SMS));
    // A request for no permissions is answered at once with an empty map.
    assertTrue(((Map<?, ?>) perms.getSynchronousResult(app, new String[0]).getValue()).isEmpty());
  }

  @Test
  public void activityAndIntentSenderResultsAreWrappedAsReceived() {
    Intent target = new Intent("x.y.Z");
    StartActivityContract start = new StartActivityContract();
    // The given intent is launched as it is, as the same instance.
    assertSame(target, start.createIntent(app, target));
    ActivityResult r = start.parseResult(Activity.RESULT_CANCELED, null);
    assertEquals(Activity.RESULT_CANCELED, r.getResultCode());
    assertNull(r.getData());

    IntentSenderRequest req = new IntentSenderRequest.Builder(
        PendingIntent.getActivity(app, 0, target, PendingIntent.FLAG_IMMUTABLE)).build();
    StartIntentSenderContract sender = new StartIntentSenderContract();
    Intent i = sender.createIntent(app, req);
    assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", i.getAction());
    // The request travels inside the launch intent under the contract's extra key.
    assertSame(req, i.getParcelableExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"));
    Intent data = new Intent();
    // The result data is handed back as the same object.
    assertSame(data, sender.parseResult(Activity.RESULT_OK, data).getData());
  }
}
