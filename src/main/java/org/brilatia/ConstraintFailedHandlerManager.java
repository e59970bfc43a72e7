package org.brilatia;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Called by code instrumented in the HANDLER assertion-style when a constraint
 * is violated; hands the failure to the registered
 * {@link ConstraintFailedHandler}s, or prints it on System.err when none is
 * registered.
 */
public final class ConstraintFailedHandlerManager {

    /**
     * Copy-on-write lets handlers be added or removed while a failure is dispatched; each loop
     * iterates a snapshot.
     */
    private static final List<ConstraintFailedHandler> handlers = new CopyOnWriteArrayList<ConstraintFailedHandler>();

    private ConstraintFailedHandlerManager() {
    }

    public static void addHandler(ConstraintFailedHandler handler) {
        handlers.add(handler);
    }

    public static void removeHandler(ConstraintFailedHandler handler) {
        handlers.remove(handler);
    }

    /**
     * @see ConstraintFailedHandler#handleConstraintFailed(String, String,
     *      String, Object...)
     */
    public static void handleConstraintFailed(String ocl, String typeName,
            String methodName, Object... arguments) {
        // The System.err report replaces dispatch only when no handler is registered; deepToString
        // prints nested arrays by content.
        if (handlers.isEmpty()) {
            System.err.println("OCL-Assertion violated: " + ocl + " in "
                    + typeName + "." + methodName + " with arguments "
                    + Arrays.deepToString(arguments));
        }
        for (ConstraintFailedHandler handler : handlers) {
            handler.handleConstraintFailed(ocl, typeName, methodName, arguments);
        }
    }
}
