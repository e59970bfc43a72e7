package org.brilatia;

/**
 * Receives the violated constraints of code instrumented in the HANDLER
 * assertion-style.
 * 
 * @see ConstraintFailedHandlerManager#addHandler(ConstraintFailedHandler)
 */
public interface ConstraintFailedHandler {

    /**
     * @param ocl
     *            - the violated OCL constraint
     * @param typeName
     *            - fully qualified name of the type of the asserted method
     * @param methodName
     *            - name of the asserted method
     * @param arguments
     *            - the arguments of the asserted method, for postconditions of
     *            non-void methods followed by the returned value
     */
    void handleConstraintFailed(String ocl, String typeName,
            String methodName, Object... arguments);
}
