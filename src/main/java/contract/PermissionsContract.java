package contract;

import H3.g_2;
import H3.k_2;

import K3.d_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import v3.l_2;
import v3.p_2;

import w3.F_2;
import w3.h_2;
import w3.n_2;

public final class PermissionsContract extends ActivityResultContract {
    /**
     * Shared instance that builds the permission request intent.
     */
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
        k_2.e(context, "context");
        k_2.e(input, "input");
        return factory.buildIntent(input);
    }

    /**
     * Answers without launching only when every requested permission is already granted; one
     * missing permission returns null, so the request goes through the intent.
     */
    public ContractResult checkPermissions(Context context, String input[]) {
        k_2.e(context, "context");
        k_2.e(input, "input");
        // An empty request needs no prompt, so it is answered at once instead of returning null.
        if (input.length == 0) {
            return new ContractResult(F_2.g());
        }
        boolean hasPermission;
        Object check;
        Object resultPair;
        int destination;

        for (int index = 0, length = input.length; index < length; index++) {
            check = input[index];

            int status = ContextCompat.checkSelfPermission(context, ((String) check));
            hasPermission = (status == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                return null;
            }
        }
        // every permission is already granted: map each one to true
        destination = input.length;
        // LinkedHashMap keeps the entries in the same order as the input array.
        Map destinationMap = new LinkedHashMap((d_2.a(F_2.d(destination), 16)));
        for (int index = 0, length = input.length; index < length; index++) {
            Object item = input[index];
            resultPair = (p_2.a(item, Boolean.TRUE));

            destinationMap.put( ((l_2) resultPair).c(),  ((l_2) resultPair).d() );
        }
        return new ContractResult(((Map) destinationMap));
    }
    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // A non-OK result code, a missing intent and missing extras all give the same fallback
        // result rather than an error.
        if (resultCode != Activity.RESULT_OK) {
            return F_2.g();
        }
        if (intent == null) {
            return F_2.g();
        }
        // This extra key is the same string buildIntent writes, so the two must stay in step.
        String permissions[] = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int grantResults[] = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return F_2.g();
        }
        Object destinationList;
        Object destination;
        Object grantResult;
        // Grant results are converted in order, so each flag sits at the same index as its
        // permission.
        destination = new ArrayList(grantResults.length);
        for (int index = 0, length = grantResults.length; index < length; index++) {
            grantResult = grantResults[index];
            int grantResultInt = ((int) grantResult);
            boolean isGranted = (grantResultInt == PackageManager.PERMISSION_GRANTED);

            ((Collection)destination).add(isGranted);

        }
        destinationList = (n_2.E((Iterable) h_2.l(permissions), ((Collection)destination)));
        return F_2.l(((Iterable)destinationList));
    }
    public static final class PermissionIntents {
        private PermissionIntents() {
        }
        ;

        public final Intent buildIntent(String input[]) {
            k_2.e(input, "input");
            // The action and extra key are fixed strings; parseResult reads the permissions back
            // under this same key.
            Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            k_2.d(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return intent;
        }

        public PermissionIntents(g_2 marker) {
            this();
        }

    }
}
