package org.brilatia.ocl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.function.Executable;

/** Instruments sources, compiles and runs them. */
final class TestSupport {

    /**
     * Static helpers only.
     */
    private TestSupport() {
    }

    /** @return the source after parseSource */
    static String instrument(OCLCodeGenerator generator, String source) throws Exception {
        // parseSource edits the document in place.
        Document document = new Document(source);
        generator.parseSource(document);
        return document.get();
    }

    /** @return the hex hash that names the helper of the constraint */
    static String hash(String ocl) {
        // Hex of String.hashCode; for example "a" hashes to 97, which is "61". A negative hash
        // gives 8 digits.
        return Integer.toHexString(ocl.hashCode());
    }

    /** asserts that the text holds each part, ignoring white space (the formatter wraps lines) */
    static void assertContains(String text, String... parts) {
        for (String part : parts) {
            // White space is removed from both the text and the part, so line wrapping and
            // indentation never matter.
            assertTrue(text.replaceAll("\\s+", "").contains(part.replaceAll("\\s+", "")), part + " in\n" + text);
        }
    }

    static int count(String text, String part) {
        // Split with limit -1 keeps trailing empty strings, so a part at the very end counts too.
        // For example, "xax" split on "x" gives 3 pieces, that is 2 hits.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** @return the lines, trimmed and sorted, to compare sources inserted in any order */
    static String sortedLines(String source) {
        return Arrays.toString(Arrays.stream(source.split("\n")).map(String::trim).sorted().toArray());
    }

    /**
     * Compiles the source against the test class path and loads its public
     * class with assertions enabled.
     */
    static Class<?> compile(String source) throws Exception {
        // The source must declare a public class, with an optional package before it; the package
        // qualifies the class name.
        Matcher name = Pattern.compile("(?:package (\\S+);[\\s\\S]*?)?public class (\\w+)").matcher(source);
        name.find();
        String className = (name.group(1) == null ? "" : name.group(1) + ".") + name.group(2);
        Path dir = Files.createTempDirectory("instrumented");
        // The file is named after the public class, as javac requires.
        Path file = Files.writeString(dir.resolve(name.group(2) + ".java"), source);
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // The class path of the test run resolves the annotation and the runtime libraries of the
        // generated code.
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, errors, "-cp",
                System.getProperty("java.class.path"), "-d", dir.toString(), file.toString());
        assertEquals(0, result, errors + source);
        // The test's loader is the parent, so static state such as the registered handlers is
        // shared with the loaded class.
        URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() },
                TestSupport.class.getClassLoader());
        // This must be set before loading; it only affects classes loaded afterwards.
        loader.setDefaultAssertionStatus(true);
        return loader.loadClass(className);
    }

    /** @return the result of the public method of that name, throwing what it throws */
    static Object call(Object target, String method, Object... args) throws Throwable {
        // A Class target selects static methods.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method candidate : type.getMethods()) {
            // The first public method with that name and parameter count wins; arguments are
            // unboxed by invoke.
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                try {
                    return candidate.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // The cause is rethrown so tests see the AssertionError itself.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** @return what the code printed on System.err */
    static String stderrOf(Executable code) throws Throwable {
        PrintStream original = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush, and System.err is restored in finally even if the code throws.
        System.setErr(new PrintStream(printed, true));
        try {
            code.execute();
        } finally {
            System.setErr(original);
        }
        return printed.toString();
    }
}
