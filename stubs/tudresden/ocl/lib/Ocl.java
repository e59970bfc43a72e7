/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Wraps Java values as OCL values and converts OCL values between their kinds.
 */
public final class Ocl {

    private Ocl() {
    }

    /** @return the OCL value of the given Java value; null gives an undefined value */
    public static OclRoot getFor(Object o) {
        if (o == null) {
            return new OclAnyImpl(0, "null");
        } else if (o instanceof OclRoot) {
            return (OclRoot) o;
        } else if (o instanceof Boolean) {
            return new OclBoolean((Boolean) o);
        } else if (o instanceof Byte || o instanceof Short || o instanceof Integer
                || o instanceof Long || o instanceof BigInteger) {
            return new OclInteger(((Number) o).longValue());
        } else if (o instanceof Number) {
            return new OclReal(((Number) o).doubleValue());
        } else if (o instanceof String || o instanceof Character) {
            return new OclString(o.toString());
        } else if (o instanceof Set) {
            return new OclSet(new LinkedHashSet<Object>((Set<?>) o));
        } else if (o instanceof List) {
            return new OclSequence(new ArrayList<Object>((List<?>) o));
        } else if (o.getClass().isArray()) {
            List<Object> elements = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(o); i++) {
                elements.add(Array.get(o, i));
            }
            return new OclSequence(elements);
        } else if (o instanceof Collection) {
            return new OclCollection(new ArrayList<Object>((Collection<?>) o));
        }
        return new OclAnyImpl(o);
    }

    public static OclAnyImpl toOclAnyImpl(OclRoot r) {
        if (r instanceof OclAnyImpl) {
            return (OclAnyImpl) r;
        }
        return r.isUndefined() ? new OclAnyImpl(0, r.undefinedReason) : new OclAnyImpl(r.value);
    }

    public static OclBoolean toOclBoolean(OclRoot r) {
        return convert(r, OclBoolean.class, reason -> new OclBoolean(0, reason));
    }

    public static OclInteger toOclInteger(OclRoot r) {
        return convert(r, OclInteger.class, reason -> new OclInteger(0, reason));
    }

    public static OclReal toOclReal(OclRoot r) {
        return convert(r, OclReal.class, reason -> new OclReal(0, reason));
    }

    public static OclString toOclString(OclRoot r) {
        return convert(r, OclString.class, reason -> new OclString(0, reason));
    }

    public static OclCollection toOclCollection(OclRoot r) {
        return convert(r, OclCollection.class, reason -> new OclCollection(0, reason));
    }

    public static OclSequence toOclSequence(OclRoot r) {
        return convert(r, OclSequence.class, reason -> new OclSequence(0, reason));
    }

    public static OclSet toOclSet(OclRoot r) {
        return convert(r, OclSet.class, reason -> new OclSet(0, reason));
    }

    /**
     * @return the value as the given kind: undefined values of any kind become
     *         undefined values of it, others are wrapped anew by their Java value
     */
    private static <T extends OclRoot> T convert(OclRoot r, Class<T> kind, Function<String, T> undefined) {
        if (kind.isInstance(r)) {
            return kind.cast(r);
        }
        return r.isUndefined() ? undefined.apply(r.undefinedReason) : kind.cast(getFor(r.value));
    }
}
