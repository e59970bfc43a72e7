/*
 * Stand-in for the run-time library of Jass, which no registry serves: own code, written
 * from the checks that the JASS assertion-style inserts. See README.md.
 */
package jass.runtime;

/** A violated postcondition. */
public class PostconditionException extends RuntimeException {

    public PostconditionException(String message) {
        super(message);
    }
}
