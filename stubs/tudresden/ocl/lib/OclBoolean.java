/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

import java.util.function.BinaryOperator;

public class OclBoolean extends OclRoot {

    public OclBoolean(boolean value) {
        super(value);
    }

    /** an undefined value */
    public OclBoolean(int dummy, String reason) {
        super(dummy, reason);
    }

    /**
     * @throws IllegalStateException
     *             if the value is undefined
     */
    public boolean isTrue() {
        if (isUndefined()) {
            throw new IllegalStateException("undefined boolean value: " + undefinedReason);
        }
        return (Boolean) value;
    }

    private OclBoolean compute(OclBoolean other, BinaryOperator<Boolean> operator) {
        String undefined = undefinedIn(other);
        return undefined != null ? new OclBoolean(0, undefined) : new OclBoolean(operator.apply(isTrue(), other.isTrue()));
    }

    public OclBoolean and(OclBoolean other) {
        return compute(other, (a, b) -> a && b);
    }

    public OclBoolean or(OclBoolean other) {
        return compute(other, (a, b) -> a || b);
    }

    public OclBoolean xor(OclBoolean other) {
        return compute(other, (a, b) -> a ^ b);
    }

    public OclBoolean implies(OclBoolean other) {
        return compute(other, (a, b) -> !a || b);
    }

    public OclBoolean not() {
        return isUndefined() ? this : new OclBoolean(!isTrue());
    }
}
