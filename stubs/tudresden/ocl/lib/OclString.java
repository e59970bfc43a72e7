/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

public class OclString extends OclRoot {

    public OclString(String value) {
        super(value);
    }

    /** an undefined value */
    public OclString(int dummy, String reason) {
        super(dummy, reason);
    }

    public OclInteger size() {
        return isUndefined() ? new OclInteger(0, undefinedReason) : new OclInteger(((String) value).length());
    }

    public OclString concat(OclString other) {
        String undefined = undefinedIn(other);
        return undefined != null ? new OclString(0, undefined) : new OclString((String) value + other.value);
    }
}
