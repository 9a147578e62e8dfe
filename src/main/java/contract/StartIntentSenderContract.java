/*
 * Launches an IntentSenderRequest by wrapping it in an Intent that carries the androidx
 * intent-sender-request action, and returns the raw result code and data as an ActivityResult. The
 * factory companion holds no state and exists only as a shared instance.
 */
package contract;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

public final class StartIntentSenderContract extends ActivityResultContract {
    public static final StartIntentSenderCompanion factory = new StartIntentSenderCompanion(null);

    @Override
    public Intent createIntent(Context context,  Object input) {
        return buildIntent(context, (IntentSenderRequest) input);
    }

    /**
     * The request travels as a Parcelable extra, so the handling side has to read it under the
     * same extra key. Both arguments must be non-null.
     */
    public Intent buildIntent(Context context, IntentSenderRequest input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        Intent intent = new Intent(
                "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_INTENT_SEN\u2026NT_SENDER_REQUEST, input)");
        return intent;
    }

    /**
     * The result code and data Intent are passed on unchanged, even when the result is a
     * cancellation or the data is null.
     */
    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public static final class StartIntentSenderCompanion {
        private StartIntentSenderCompanion() {
        }
        ;

        public StartIntentSenderCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
