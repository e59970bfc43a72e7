/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

import java.util.List;

public class OclSequence extends OclCollection {

    OclSequence(List<?> value) {
        super(value);
    }

    /** an undefined value */
    public OclSequence(int dummy, String reason) {
        super(dummy, reason);
    }
}
