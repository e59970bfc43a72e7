package org.brilatia.ocl;

/**
 * The kinds of inserted checks. An annotation names one in lower case, e.g.
 * <code>assertionStyle = "java"</code>.
 */
public enum ASSERTIONSTYLE {
    /** assert-statement */
    JAVA,
    /** IllegalArgumentException for pre-, IllegalStateException for postconditions */
    EXCEPTION,
    /** message on System.err */
    SYSTEMERR,
    /** call to {@link org.brilatia.ConstraintFailedHandlerManager} */
    HANDLER,
    /** commons-logging at level error */
    COMMONGLOGERR,
    /** commons-logging at level warn */
    COMMONGLOGWARN,
    /** commons-logging at level debug */
    COMMONGLOGDEBUG,
    /** jass.runtime.PreconditionException and PostconditionException */
    JASS
}
