/*
 * Stand-in for the OCL compiler of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the code generator. See README.md.
 */
package tudresden.ocl.check.types;

/** The model the constraints are checked against. */
public interface ModelFacade {

    /**
     * @param javaType
     *            - name of the Java type that holds the feature
     * @param feature
     *            - name of the field or method
     * @param parameterCount
     *            - number of the method's parameters, -1 for a field
     * @return the Java type of the field or of the method's result, null if
     *         there is no such feature
     */
    String getFeatureType(String javaType, String feature, int parameterCount);
}
