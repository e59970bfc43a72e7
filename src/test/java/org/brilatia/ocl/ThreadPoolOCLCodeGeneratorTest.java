/*
 * Checks that ThreadPoolOCLCodeGenerator instruments a source with an invariant and a parameter
 * precondition exactly as OCLCodeGenerator does. Lines are trimmed and sorted before comparison,
 * so the order of insertion does not matter. It also covers a shut-down executor, deferred
 * insertion, and running example/Instrument.java on example/Account.java. The executor is static
 * shared state, so tests that swap it restore the previous one in finally.
 */
package org.brilatia.ocl;

import static org.brilatia.ocl.TestSupport.call;
import static org.brilatia.ocl.TestSupport.compile;
import static org.brilatia.ocl.TestSupport.instrument;
import static org.brilatia.ocl.TestSupport.sortedLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadPoolOCLCodeGeneratorTest {

    private static final String SOURCE = "import org.brilatia.Constraint;\n"
            + "@Constraint(\"inv: n >= 0\")\n"
            + "public class Pool {\n"
            + "    int n;\n"
            + "    public void set(@Constraint(\"pre: v > 0\") int v) {\n        n = v;\n    }\n"
            + "    public int get() {\n        return n;\n    }\n"
            + "}\n";

    @TempDir
    File dir;

    @Test
    void sameSourceAsOCLCodeGeneratorAlsoWithAShutDownExecutor() throws Throwable {
        // The plain generator's output, in sorted lines, is the reference for every comparison in
        // this test.
        String expected = sortedLines(instrument(new OCLCodeGenerator(dir), SOURCE));
        assertEquals(expected, sortedLines(instrument(new ThreadPoolOCLCodeGenerator(dir), SOURCE)));
        ExecutorService pool = ThreadPoolOCLCodeGenerator.getExecutorService();
        // The executor is shut down before use, yet the generator must still produce the full
        // instrumentation.
        ExecutorService shutDown = Executors.newSingleThreadExecutor();
        shutDown.shutdown();
        ThreadPoolOCLCodeGenerator.setExecutorService(shutDown);
        try {
            assertEquals(expected, sortedLines(instrument(new ThreadPoolOCLCodeGenerator(dir), SOURCE)));
        } finally {
            ThreadPoolOCLCodeGenerator.setExecutorService(pool);
        }
    }

    @Test
    void deferredInsertionWaitsForInsertDeferedCode() throws Throwable {
        ThreadPoolOCLCodeGenerator generator = new ThreadPoolOCLCodeGenerator(dir);
        // With deferral on, parseSource must leave the document unchanged until insertDeferedCode
        // is called.
        generator.setDeferedCodeInsertion(true);
        Document document = new Document(SOURCE);
        generator.parseSource(document);
        assertEquals(SOURCE, document.get());
        generator.insertDeferedCode();
        // After insertDeferedCode the document matches the plain generator's output line for line.
        assertEquals(sortedLines(instrument(new OCLCodeGenerator(dir), SOURCE)), sortedLines(document.get()));
    }

    @Test
    void readmeExampleInstrumentsAccount() throws Throwable {
        ExecutorService pool = ThreadPoolOCLCodeGenerator.getExecutorService();
        // the example shuts the shared pool down at its end
        ThreadPoolOCLCodeGenerator.setExecutorService(Executors.newFixedThreadPool(2));
        // The example prints the instrumented source to System.out, which is captured so that it
        // can be compiled.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Casting the array to Object makes it the single argument of main instead of being
            // spread as varargs.
            call(compile(Files.readString(Path.of("example/Instrument.java"))), "main",
                    (Object) new String[] { "example/Account.java" });
        } finally {
            System.setOut(out);
            ThreadPoolOCLCodeGenerator.setExecutorService(pool);
        }
        // The printed source compiles to a class whose constraints fail with AssertionError for
        // deposit(0) and withdraw(9).
        Object account = compile(printed.toString()).getConstructor().newInstance();
        call(account, "deposit", 5);
        assertEquals(5, call(account, "getBalance"));
        assertThrows(AssertionError.class, () -> call(account, "deposit", 0));
        assertThrows(AssertionError.class, () -> call(account, "withdraw", 9));
    }
}
