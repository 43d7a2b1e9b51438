/*
 * Adds one exception as suppressed on another through reflection, so the call works whether or not
 * the runtime's Throwable has addSuppressed. The nested holder looks up addSuppressed(Throwable)
 * and getSuppressed once, in its static initializer, when it is first touched. addSuppressed does
 * nothing when the lookup found no method. Exceptions raised by the reflective invoke reach the
 * caller.
 */
package util.throwable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class ThrowableSuppression {

    /**
     * Throwable's suppression methods, looked up reflectively.
     */
    private static final class SuppressedMethods {
        public static final SuppressedMethods INSTANCE = new SuppressedMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(methods);
            Method addSuppressed = null;
            for (Method method : methods) {
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    // singleOrNull gives null for zero or several parameters, so only the
                    // one-argument Throwable overload matches.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        addSuppressed = method;
                        break;
                    }
                }
            }
            addSuppressedMethod = addSuppressed;
            Method getSuppressed = null;
            // Takes the first method named getSuppressed, without checking its parameters.
            for (Method method : methods) {
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    getSuppressed = method;
                    break;
                }
            }
            getSuppressedMethod = getSuppressed;
        }
    }

    public void addSuppressed(Throwable cause, Throwable exception) throws InvocationTargetException, IllegalAccessException {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");

        // Reading through INSTANCE triggers the holder's one-time lookup.
        Method method = SuppressedMethods.INSTANCE.addSuppressedMethod;
        // Null when Throwable has no addSuppressed, as on runtimes before Java 7 or Android API
        // 19; the call is then skipped.
        if (method != null) {
            method.invoke(cause, exception);
        }
    }
}
