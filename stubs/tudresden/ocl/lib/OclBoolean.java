/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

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

    public OclBoolean and(OclBoolean other) {
        return undefinedIn(other) != null ? new OclBoolean(0, undefinedIn(other)) : new OclBoolean(isTrue() && other.isTrue());
    }

    public OclBoolean or(OclBoolean other) {
        return undefinedIn(other) != null ? new OclBoolean(0, undefinedIn(other)) : new OclBoolean(isTrue() || other.isTrue());
    }

    public OclBoolean xor(OclBoolean other) {
        return undefinedIn(other) != null ? new OclBoolean(0, undefinedIn(other)) : new OclBoolean(isTrue() != other.isTrue());
    }

    public OclBoolean implies(OclBoolean other) {
        return undefinedIn(other) != null ? new OclBoolean(0, undefinedIn(other)) : new OclBoolean(!isTrue() || other.isTrue());
    }

    public OclBoolean not() {
        return isUndefined() ? this : new OclBoolean(!isTrue());
    }
}
