/*
 * Stand-in for the run-time library of Jass, which no registry serves: own code, written
 * from the checks that the JASS assertion-style inserts. See README.md.
 */
package jass.runtime;

/** A violated precondition. */
public class PreconditionException extends RuntimeException {

    public PreconditionException(String message) {
        super(message);
    }
}
