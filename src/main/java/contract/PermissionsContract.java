/*
 * Requests runtime permissions through the androidx request-permissions action. createIntent
 * places the permission names in an Intent built by the shared factory. getSynchronousResult
 * answers without launching anything when every permission is already granted. parseResult turns
 * the returned name and grant arrays into a map from permission name to Boolean. Inputs arrive as
 * Object and are cast to String[], so any other input type throws ClassCastException.
 */
package contract;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class PermissionsContract extends ActivityResultContract {
    public static final PermissionIntents factory = new PermissionIntents(null);

    @Override 
    public Intent createIntent(Context context, Object input) {
        return buildIntent(context, (String[])input);
    }
    @Override
    public ContractResult getSynchronousResult(Context context, Object input) {
        return checkPermissions(context, (String[])input);
    }
    public Intent buildIntent(Context context, String input[]) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return factory.buildIntent(input);
    }

    /**
     * An empty array gives an empty map at once. The first permission not granted makes it return
     * null, so the caller has to launch the request. Otherwise every name maps to TRUE in input
     * order, and duplicate names collapse into one key.
     */
    public ContractResult checkPermissions(Context context, String input[]) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        if (input.length == 0) {
            return new ContractResult(MapsKt.emptyMap());
        }
        boolean hasPermission;
        Pair resultPair;
        int destination;

        for (int index = 0, length = input.length; index < length; index++) {
            String check = input[index];

            int status = ContextCompat.checkSelfPermission(context, check);
            hasPermission = (status == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                return null;
            }
        }
        // every permission is already granted: map each one to true
        destination = input.length;
        // The capacity is mapCapacity(n), raised to at least 16; for 3 names mapCapacity gives 5,
        // so the capacity is 16.
        Map destinationMap = new LinkedHashMap((RangesKt.coerceAtLeast(MapsKt.mapCapacity(destination), 16)));
        for (int index = 0, length = input.length; index < length; index++) {
            Object item = input[index];
            resultPair = TuplesKt.to(item, Boolean.TRUE);

            destinationMap.put(resultPair.getFirst(), resultPair.getSecond());
        }
        return new ContractResult(destinationMap);
    }
    /**
     * A result code other than RESULT_OK, a null intent or a missing array gives an empty map.
     * Each grant code becomes a boolean. Null names are removed, and the names are then paired
     * with the booleans by position; zip stops at the shorter list. For example, names [A, B] with
     * codes [PERMISSION_GRANTED, PERMISSION_DENIED] give {A=true, B=false}. When a name appears
     * twice, toMap keeps the later value.
     */
    @Override
    public Map parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String permissions[] = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int grantResults[] = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return MapsKt.emptyMap();
        }
        List destinationList;
        List destination;
        destination = new ArrayList(grantResults.length);
        for (int index = 0, length = grantResults.length; index < length; index++) {
            boolean isGranted = (grantResults[index] == PackageManager.PERMISSION_GRANTED);

            destination.add(isGranted);

        }
        destinationList = CollectionsKt.zip(ArraysKt.filterNotNull(permissions), destination);
        return MapsKt.toMap(destinationList);
    }
    /**
     * Holds no state. The marker constructor lets the outer class create the single factory
     * instance, since the no-argument constructor is private.
     */
    public static final class PermissionIntents {
        private PermissionIntents() {
        }
        ;

        public final Intent buildIntent(String input[]) {
            Intrinsics.checkNotNullParameter(input, "input");
            Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return intent;
        }

        public PermissionIntents(DefaultConstructorMarker marker) {
            this();
        }

    }
}
