/*
 * Launches a caller-supplied Intent unchanged and wraps the result code and returned Intent in an
 * ActivityResult. buildIntent only checks that both arguments are non-null. Because
 * getSynchronousResult is not overridden, the base version returns null and the launch always
 * happens.
 */
package contract;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class StartActivityContract extends ActivityResultContract{
    public static final StartActivityCompanion factory = new StartActivityCompanion(null);

    @Override 
    public Intent createIntent(Context context, Object input) {
        return buildIntent(context, (Intent) input);
    }

    public Intent buildIntent(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return input;
    }

    /**
     * Every result code, including cancellation, is passed through without filtering.
     */
    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public static final class StartActivityCompanion {
        private StartActivityCompanion() {
        }
        ;

        public StartActivityCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
