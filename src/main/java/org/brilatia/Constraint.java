package org.brilatia;

/**
 * OCL constraints of a type, a method or a parameter, e.g.
 * <code>@Constraint("pre: amount > 0")</code>. The OCL code generator
 * inserts checks of these constraints into the source.
 */
public @interface Constraint {

    /**
     * @return the OCL constraints; each line starting with pre, post, inv or
     *         context begins a new constraint
     */
    String[] value();

    /**
     * @return the assertion-style of the checks in lower case (e.g. "java"),
     *         empty for the style configured in the generator
     */
    String assertionStyle() default "";
}
