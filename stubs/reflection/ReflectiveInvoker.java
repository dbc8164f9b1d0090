package reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the AdMarvel SDK's reflection helper (an outside ad service that is not rebuilt):
 * calls a method, even a non-public one.
 */
public final class ReflectiveInvoker {

    private ReflectiveInvoker() {
    }

    public static Object invoke(Method method, Object target, Object[] args) throws IllegalAccessException, InvocationTargetException {
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
