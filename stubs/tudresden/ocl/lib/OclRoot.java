/*
 * Stand-in for the run-time library of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the generated checks. See README.md.
 */
package tudresden.ocl.lib;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An OCL value: a Java value, or undefined. Every operation on an undefined
 * value gives an undefined value; only {@link OclBoolean#isTrue()} throws.
 */
public abstract class OclRoot {

    /** the Java value, null when undefined */
    final Object value;

    /** why the value is undefined, null when it is defined */
    final String undefinedReason;

    OclRoot(Object value) {
        this.value = value;
        this.undefinedReason = null;
    }

    OclRoot(int dummy, String reason) {
        this.value = null;
        this.undefinedReason = reason == null ? "undefined" : reason;
    }

    boolean isUndefined() {
        return undefinedReason != null;
    }

    /** @return the reason of this or the other value being undefined, or null */
    String undefinedIn(OclRoot other) {
        return isUndefined() ? undefinedReason : other.undefinedReason;
    }

    /**
     * @return the value of the Java field of that name, also private and
     *         inherited ones
     */
    public OclRoot getFeature(String name) {
        if (isUndefined()) {
            return new OclAnyImpl(0, undefinedReason);
        }
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name) && field.trySetAccessible()) {
                    try {
                        return Ocl.getFor(field.get(value));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no attribute '" + name + "' in " + value.getClass().getName());
    }

    /**
     * @return the result of the Java method of that name called with the given
     *         arguments (OCL or Java values, null for none)
     */
    public OclRoot getFeature(String name, Object[] arguments) {
        if (isUndefined()) {
            return new OclAnyImpl(0, undefinedReason);
        }
        Object[] args = arguments == null ? new Object[0] : arguments;
        for (Class<?> type : typesOf(value.getClass())) {
            for (Method method : type.getDeclaredMethods()) {
                Object[] javaArgs = method.getName().equals(name)
                        && method.getParameterCount() == args.length
                        ? toJava(args, method.getParameterTypes()) : null;
                if (javaArgs != null && method.trySetAccessible()) {
                    try {
                        return Ocl.getFor(method.invoke(value, javaArgs));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        }
        throw new IllegalArgumentException("no operation '" + name + "' with " + args.length
                + " arguments in " + value.getClass().getName());
    }

    /** @return the class, its superclasses and all their interfaces, most specific first */
    private static Set<Class<?>> typesOf(Class<?> type) {
        Set<Class<?>> types = new LinkedHashSet<Class<?>>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            types.add(c);
        }
        List<Class<?>> todo = new ArrayList<Class<?>>(types);
        for (int i = 0; i < todo.size(); i++) {
            for (Class<?> i2 : todo.get(i).getInterfaces()) {
                if (types.add(i2)) {
                    todo.add(i2);
                }
            }
        }
        return types;
    }

    /** @return the arguments as Java values of the parameter types, or null if they don't fit */
    private static Object[] toJava(Object[] args, Class<?>[] types) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i] instanceof OclRoot ? ((OclRoot) args[i]).value : args[i];
            Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
            result[i] = arg instanceof Number ? toNumber((Number) arg, type)
                    : arg instanceof String && type == Character.class && ((String) arg).length() == 1
                    ? (Object) ((String) arg).charAt(0) : arg;
            if (result[i] == null ? types[i].isPrimitive() : !type.isInstance(result[i])) {
                return null;
            }
        }
        return result;
    }

    private static Object toNumber(Number number, Class<?> type) {
        if (type == Integer.class) {
            return number.intValue();
        } else if (type == Long.class) {
            return number.longValue();
        } else if (type == Short.class) {
            return number.shortValue();
        } else if (type == Byte.class) {
            return number.byteValue();
        } else if (type == Double.class) {
            return number.doubleValue();
        } else if (type == Float.class) {
            return number.floatValue();
        }
        return number;
    }

    /** @return whether both values are equal; numbers compare by value */
    public OclBoolean isEqualTo(Object other) {
        OclRoot o = Ocl.getFor(other);
        String undefined = undefinedIn(o);
        if (undefined != null) {
            return new OclBoolean(0, undefined);
        }
        if (value instanceof Number && o.value instanceof Number) {
            return new OclBoolean(((Number) value).doubleValue() == ((Number) o.value).doubleValue());
        }
        return new OclBoolean(value.equals(o.value));
    }

    public OclBoolean isNotEqualTo(Object other) {
        return isEqualTo(other).not();
    }

    @Override
    public String toString() {
        return isUndefined() ? "undefined (" + undefinedReason + ")" : String.valueOf(value);
    }
}
