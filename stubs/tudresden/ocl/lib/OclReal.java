/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

import java.util.function.DoubleBinaryOperator;

public class OclReal extends OclRoot {

    public OclReal(double value) {
        super(value);
    }

    OclReal(Number value) {
        super(value);
    }

    /** an undefined value */
    public OclReal(int dummy, String reason) {
        super(dummy, reason);
    }

    double doubleValue() {
        return ((Number) value).doubleValue();
    }

    private OclReal compute(OclReal other, DoubleBinaryOperator operator) {
        String undefined = undefinedIn(other);
        return undefined != null ? new OclReal(0, undefined)
                : new OclReal(operator.applyAsDouble(doubleValue(), other.doubleValue()));
    }

    private OclBoolean compare(OclReal other, int expectedSign) {
        String undefined = undefinedIn(other);
        return undefined != null ? new OclBoolean(0, undefined)
                : new OclBoolean(Integer.signum(Double.compare(doubleValue(), other.doubleValue())) == expectedSign);
    }

    public OclReal add(OclReal other) {
        return compute(other, (a, b) -> a + b);
    }

    public OclReal subtract(OclReal other) {
        return compute(other, (a, b) -> a - b);
    }

    public OclReal multiply(OclReal other) {
        return compute(other, (a, b) -> a * b);
    }

    public OclReal divide(OclReal other) {
        return compute(other, (a, b) -> a / b);
    }

    public OclReal negative() {
        return isUndefined() ? this : new OclReal(-doubleValue());
    }

    public OclBoolean isLessThan(OclReal other) {
        return compare(other, -1);
    }

    public OclBoolean isGreaterThan(OclReal other) {
        return compare(other, 1);
    }

    public OclBoolean isLessEqual(OclReal other) {
        return compare(other, 1).not();
    }

    public OclBoolean isGreaterEqual(OclReal other) {
        return compare(other, -1).not();
    }
}
