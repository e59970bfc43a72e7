/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

import java.util.Set;

public class OclSet extends OclCollection {

    OclSet(Set<?> value) {
        super(value);
    }

    /** an undefined value */
    public OclSet(int dummy, String reason) {
        super(dummy, reason);
    }
}
