package util.throwable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import t4.f_2;

public abstract class ThrowableSuppression {

    /**
     * Throwable's suppression methods, looked up reflectively.
     */
    private static final class SuppressedMethods {
        public static final SuppressedMethods INSTANCE = new SuppressedMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            // Looked up once, when this holder class is first used; a name with no match leaves
            // its field null.
            Method[] methods = Throwable.class.getMethods();
            f_2.b(methods);
            Method addSuppressed = null;
            for (Method method : methods) {
                if (f_2.a(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    f_2.d(parameterTypes, "getParameterTypes(...)");
                    if (f_2.a(kotlin.collections.f_2.n(parameterTypes), Throwable.class)) {
                        addSuppressed = method;
                        break;
                    }
                }
            }
            // Stays null when no overload matched; addSuppressed then does nothing.
            addSuppressedMethod = addSuppressed;
            Method getSuppressed = null;
            // Matched by name only, since Throwable.getSuppressed takes no parameters.
            for (Method method : methods) {
                if (f_2.a(method.getName(), "getSuppressed")) {
                    getSuppressed = method;
                    break;
                }
            }
            getSuppressedMethod = getSuppressed;
        }
    }

    public void addSuppressed(Throwable cause, Throwable exception) throws InvocationTargetException, IllegalAccessException {
        f_2.e(cause, "cause");
        f_2.e(exception, "exception");

        // A null method makes this call a no-op rather than an error.
        Method method = SuppressedMethods.INSTANCE.addSuppressedMethod;
        if (method != null) {
            // Reflection failures propagate to the caller, as the throws clause declares.
            method.invoke(cause, exception);
        }
    }
}
