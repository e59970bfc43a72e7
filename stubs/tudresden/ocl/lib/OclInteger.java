/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

import java.util.function.LongBinaryOperator;

public class OclInteger extends OclReal {

    public OclInteger(long value) {
        super(Long.valueOf(value));
    }

    /** an undefined value */
    public OclInteger(int dummy, String reason) {
        super(dummy, reason);
    }

    private OclInteger compute(OclInteger other, LongBinaryOperator operator) {
        String undefined = undefinedIn(other);
        return undefined != null ? new OclInteger(0, undefined)
                : new OclInteger(operator.applyAsLong(((Number) value).longValue(), ((Number) other.value).longValue()));
    }

    public OclInteger add(OclInteger other) {
        return compute(other, (a, b) -> a + b);
    }

    public OclInteger subtract(OclInteger other) {
        return compute(other, (a, b) -> a - b);
    }

    public OclInteger multiply(OclInteger other) {
        return compute(other, (a, b) -> a * b);
    }

    @Override
    public OclInteger negative() {
        return isUndefined() ? this : new OclInteger(-((Number) value).longValue());
    }
}
