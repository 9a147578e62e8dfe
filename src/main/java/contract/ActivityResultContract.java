/*
 * Base for contracts that turn an input into a launch Intent and turn a result code and Intent
 * back into an output. getSynchronousResult checks that the context is non-null and returns null
 * unless a subclass overrides it.
 */
package contract;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

abstract public class ActivityResultContract {
    public abstract Intent createIntent(Context context, Object input);
    public abstract Object parseResult(int resultCode, Intent intent);
    public ContractResult getSynchronousResult(Context context, Object input) {
       Intrinsics.checkNotNullParameter(context, "context");
       return null;
    }
    public static final class ContractResult {
        private final Object value; 
        public ContractResult(Object value) {
            super();
            this.value = value;
        }
        public final Object getValue() {
            return value;
        }
    }
}
