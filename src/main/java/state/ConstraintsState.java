/*
 * A result with two forms. ConstraintsMet is one shared instance, compared by identity.
 * ConstraintsNotMet carries an int reason and compares by that value. The base constructor is
 * private, and its public marker overload is the path the nested subclasses use.
 */
package state;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ConstraintsState {
    private ConstraintsState() {
    }
    public ConstraintsState(DefaultConstructorMarker marker) {
        this();
    }
    public static final class ConstraintsMet extends ConstraintsState {
        public static final ConstraintsMet INSTANCE = new ConstraintsMet();
        private ConstraintsMet() {
            super((DefaultConstructorMarker)null);
        }
    }
    public static final class ConstraintsNotMet extends ConstraintsState {
        private final int reason;
        public ConstraintsNotMet(int reason) {
            super((DefaultConstructorMarker)null);
            this.reason = reason;
        }

        public final int getReason() {
            return this.reason;
        }

        /**
         * equals and hashCode both depend only on reason, so two instances with reason 3 are
         * equal, hash alike, and both print as "ConstraintsNotMet(reason=3)".
         */
        public boolean equals( Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof ConstraintsState.ConstraintsNotMet)) {
                return false;
            } else {
                ConstraintsState.ConstraintsNotMet otherState = (ConstraintsState.ConstraintsNotMet)other;
                return this.reason == otherState.reason;
            }
        }

        public int hashCode() {
            return Integer.hashCode(this.reason);
        }

        public String toString() {
            return "ConstraintsNotMet(reason=" + this.reason + ')';
        }
    }
}
