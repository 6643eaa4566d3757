/* Stand-in for AndroidX Fragment's animation effect, under its short name (not served here). */
package androidx.fragment.app;

import java.util.HashSet;
import java.util.Set;

public class e_2 {

    /** The effect's animation info. */
    public final Info c;

    public e_2(Operation operation) {
        c = new Info(operation);
        operation.effects.add(this);
    }

    public static class Info {

        /** The operation that the effect belongs to. */
        public final Operation a;

        Info(Operation a) {
            this.a = a;
        }
    }

    /** A fragment operation: complete once all its effects are done. */
    public static class Operation {

        private final Set<e_2> effects = new HashSet<>();

        /** Counts effect as done. */
        public void c(e_2 effect) {
            effects.remove(effect);
        }

        public boolean isComplete() {
            return effects.isEmpty();
        }
    }
}
