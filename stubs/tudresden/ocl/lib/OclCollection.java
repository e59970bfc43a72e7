/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

import java.util.Collection;

public class OclCollection extends OclRoot {

    OclCollection(Collection<?> value) {
        super(value);
    }

    /** an undefined value */
    public OclCollection(int dummy, String reason) {
        super(dummy, reason);
    }

    public OclInteger size() {
        return isUndefined() ? new OclInteger(0, undefinedReason) : new OclInteger(((Collection<?>) value).size());
    }

    /** @return the size for the attribute "size", else the Java field */
    @Override
    public OclRoot getFeature(String name) {
        return name.equals("size") ? size() : super.getFeature(name);
    }

    public OclBoolean includes(Object element) {
        OclRoot wanted = Ocl.getFor(element);
        String undefined = undefinedIn(wanted);
        if (undefined != null) {
            return new OclBoolean(0, undefined);
        }
        for (Object candidate : (Collection<?>) value) {
            OclBoolean equal = Ocl.getFor(candidate).isEqualTo(wanted);
            if (!equal.isUndefined() && equal.isTrue()) {
                return new OclBoolean(true);
            }
        }
        return new OclBoolean(false);
    }

    public OclBoolean excludes(Object element) {
        return includes(element).not();
    }

    public OclBoolean isEmpty() {
        return size().isEqualTo(new OclInteger(0));
    }

    public OclBoolean notEmpty() {
        return isEmpty().not();
    }
}
