/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

/**
 * An OCL value of a Java type that has no OCL kind of its own; its features are
 * the Java fields and methods.
 */
public class OclAnyImpl extends OclRoot {

    OclAnyImpl(Object value) {
        super(value);
    }

    /** an undefined value */
    public OclAnyImpl(int dummy, String reason) {
        super(dummy, reason);
    }
}
