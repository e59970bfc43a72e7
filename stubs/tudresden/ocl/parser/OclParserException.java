/*
 * Stand-in for the OCL compiler of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the code generator. See README.md.
 */
package tudresden.ocl.parser;

/** A syntax error in an OCL constraint. */
public class OclParserException extends RuntimeException {

    public OclParserException(String message) {
        super(message);
    }
}
