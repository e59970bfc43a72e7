/*
 * Stand-in for the OCL compiler of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the code generator. See README.md.
 */
package tudresden.ocl.check;

/** An unknown name or feature, or a type mismatch, in an OCL constraint. */
public class OclTypeException extends RuntimeException {

    public OclTypeException(String message) {
        super(message);
    }
}
