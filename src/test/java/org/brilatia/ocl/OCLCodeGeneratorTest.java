/*
 * Runs OCLCodeGenerator over small Java sources held in strings, then checks the instrumented
 * text. Most tests also compile and run the result with assertions enabled, to see each constraint
 * pass and fail. Every test gets a fresh generator rooted at a JUnit temporary directory, which
 * also acts as the source directory for feature lookup. TestSupport does the document round trip,
 * the whitespace-insensitive matching, the helper-name hashing and the reflective compile and
 * call. The proxy method builds just enough of an Eclipse Java project for the project-based
 * constructor to run without a workspace.
 */
package org.brilatia.ocl;

import static org.brilatia.ocl.TestSupport.assertContains;
import static org.brilatia.ocl.TestSupport.call;
import static org.brilatia.ocl.TestSupport.compile;
import static org.brilatia.ocl.TestSupport.count;
import static org.brilatia.ocl.TestSupport.hash;
import static org.brilatia.ocl.TestSupport.instrument;
import static org.brilatia.ocl.TestSupport.stderrOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.brilatia.ConstraintFailedHandler;
import org.brilatia.ConstraintFailedHandlerManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class OCLCodeGeneratorTest {

    private static final String IMPORT = "import org.brilatia.Constraint;\n";

    /** a class found only as source under the source dirs */
    private static final String OWNER = "public class Owner {\n    private String name;\n"
            + "    public String getName() {\n        return name;\n    }\n}\n";

    /** navigates into Owner, its superclass and StringBuilder, found on the class path */
    private static final String PET = IMPORT + "public class Pet {\n"
            + "    public void adopt(@Constraint(\"pre: owner.getName() <> owner.toString()\") Owner owner,\n"
            + "            @Constraint(\"pre: tags.length() > 1\") StringBuilder tags) {\n    }\n}\n";

    /**
     * A new directory for each test; the generator takes it as its source directory, so a file
     * written here, such as Owner.java, is visible when features are looked up.
     */
    @TempDir
    File dir;

    OCLCodeGenerator generator;

    @BeforeEach
    void createGenerator() {
        // A new generator for each test keeps a setting such as setAssertionStyle from carrying
        // over into another test.
        generator = new OCLCodeGenerator(dir);
    }

    @Test
    void preconditionsOfParametersMethodsAndConstructors() throws Throwable {
        // The same text annotates the two-argument constructor and the parameter of add, so both
        // helpers share one hash and differ only in the suffix: _for_method_Pre against
        // _for_method_add.
        String ocl = "pre: amount > 0";
        String out = instrument(generator, IMPORT + "public class Pre {\n"
                + "    int total;\n"
                + "    public Pre(int amount) {\n        total = amount;\n    }\n"
                + "    @Constraint(\"" + ocl + "\")\n"
                + "    public Pre(int amount, int factor) {\n        this(amount * factor);\n    }\n"
                + "    public void add(@Constraint(\"" + ocl + "\") int amount) {\n        total += amount;\n    }\n"
                + "}\n");
        String message = " : \"OCL-Assertion violated: " + ocl + "\";";
        // The constructor check must come after this(...), because Java requires an explicit
        // constructor call as the first statement; it still receives both constructor arguments.
        assertContains(out, "int amount) { assert assertPreCondition_" + hash(ocl) + "_for_method_add(amount)" + message,
                "this(amount * factor); assert assertPreCondition_" + hash(ocl) + "_for_method_Pre(amount, factor)");
        Class<?> pre = compile(out);
        // (2, 3) passes, since amount = 2 > 0; the generated this(6) then reaches the one-argument
        // constructor, which carries no constraint.
        Object valid = pre.getConstructor(int.class, int.class).newInstance(2, 3);
        call(valid, "add", 1);
        // add(0) fails because 0 > 0 is false, and the assertion message is the fixed prefix
        // followed by the constraint text.
        AssertionError failed = assertThrows(AssertionError.class, () -> call(valid, "add", 0));
        assertEquals("OCL-Assertion violated: " + ocl, failed.getMessage());
        // newInstance is called directly rather than through call, so the AssertionError from -2 >
        // 0 arrives wrapped in an InvocationTargetException.
        InvocationTargetException constructed = assertThrows(InvocationTargetException.class,
                () -> pre.getConstructor(int.class, int.class).newInstance(-2, 3));
        assertTrue(constructed.getCause() instanceof AssertionError);
        // a second parse of the same constraint adds no second helper
        assertEquals(1, count(instrument(generator, out), "boolean assertPreCondition_" + hash(ocl) + "_for_method_add("));
    }

    @Test
    void postconditionsOfVoidMethodsBeforeOwnReturnsOrAsLastStatement() throws Throwable {
        String ocl = "post: count > 0";
        String source = IMPORT + "public class Post {\n"
                + "    int count;\n"
                + "    @Constraint(\"" + ocl + "\")\n"
                + "    public void early(boolean b) {\n"
                + "        Runnable r = () -> {\n            return;\n        };\n"
                + "        if (r == null) return;\n"
                + "        switch (count) {\n        case -1:\n            return;\n        }\n"
                + "        if (b) {\n            count++;\n            return;\n        }\n"
                + "        count = 1;\n        return;\n    }\n"
                + "    @Constraint(\"" + ocl + "\")\n"
                + "    public void last() {\n"
                + "        Runnable r = new Runnable() {\n            public void run() {\n                return;\n"
                + "            }\n        };\n"
                + "        count++;\n    }\n"
                + "    @Constraint(\"" + ocl + "\")\n"
                + "    public void thrower(int x) {\n"
                + "        if (x < 0) {\n            throw new IllegalArgumentException();\n        }\n"
                + "        count = x;\n    }\n"
                + "}\n";
        // One-element array, because the lambda passed to stderrOf cannot assign a local variable.
        String[] out = new String[1];
        // Captures System.err, because thrower is reported there instead of being instrumented.
        String err = stderrOf(() -> out[0] = instrument(generator, source));
        String check = "assert assertPostCondition_" + hash(ocl) + "_for_method_";
        // The braceless if (r == null) return; gets a block, so the check and the return stay
        // under the condition. Each of the four returns in early gets a check, and last, which has
        // no return, gets its check appended after count++.
        assertContains(out[0], "if (r == null) { " + check + "early(b)", "case -1: " + check + "early(b)",
                "count++; " + check + "early(b)", "count = 1; " + check + "early(b)",
                "count++; " + check + "last()");
        // none in the lambda, the anonymous class or the method that throws
        assertEquals(5, count(out[0], "assert assertPostCondition_"), out[0]);
        assertContains(err, Messages.getString("AbstractOCLCodeGenerator.Problem-NotInsertingCheckAsLastStatement",
                "thrower", "Post"));
        // Compiling shows that the inserted statements remain valid Java, for example directly
        // after a case label.
        compile(out[0]);
    }

    @Test
    void postconditionsOfValueMethodsWrapEachReturnedValue() throws Throwable {
        String ocl = "post: result = x * 2";
        String out = instrument(generator, IMPORT + "public class Twice {\n"
                + "    @Constraint(\"" + ocl + "\")\n"
                + "    public int twice(int x) {\n"
                + "        if (x == 3) {\n            return 7;\n        }\n"
                + "        return x * 2;\n    }\n"
                + "}\n");
        // Each return expression becomes the final argument of a helper that also receives the
        // parameters and hands the value back, so every returned value is checked.
        String helper = "return assertPostCondition_" + hash(ocl) + "_for_return_values_of_method_twice(x, ";
        assertContains(out, helper + "7);", helper + "x * 2);");
        Object twice = compile(out).getConstructor().newInstance();
        // twice(2) returns 4 = 2 * 2; twice(3) returns 7, which differs from 6, so the
        // postcondition fails.
        assertEquals(4, call(twice, "twice", 2));
        assertThrows(AssertionError.class, () -> call(twice, "twice", 3));
    }

    @Test
    void postconditionsWithPreValues() throws Throwable {
        String ocl = "post: count = count@pre + n";
        String out = instrument(generator, IMPORT + "public class Counter {\n"
                + "    int count;\n"
                + "    @Constraint(\"" + ocl + "\")\n"
                + "    public void add(int n) {\n        count += n == 5 ? 1 : n;\n    }\n"
                + "    java.util.List<String> names = new java.util.ArrayList<String>();\n"
                + "    @Constraint(\"post: names->size() = names@pre->size() + 1\")\n"
                + "    public void name(String n) {\n        names.add(n);\n        if (n.isEmpty()) {\n"
                + "            names.add(n);\n        }\n    }\n"
                + "}\n");
        // On entry a PRE map is created and filled by a preparation helper, hashed from
        // "(preparation for)" plus the constraint, with the count@pre value. The post helper then
        // reads that value back from PRE by the same node name.
        assertContains(out, "add(int n) { java.util.Map<String, tudresden.ocl.lib.OclRoot> PRE = "
                + "new java.util.HashMap<String, tudresden.ocl.lib.OclRoot>();"
                + " assert assertPreCondition_" + hash("(preparation for)" + ocl) + "_for_method_add(n, PRE)",
                "PRE.put(\"tudOclNode2\", tudOclNode2);",
                "tudresden.ocl.lib.OclInteger tudOclNode2 = (tudresden.ocl.lib.OclInteger) PRE.get(\"tudOclNode2\");",
                "assert assertPostCondition_" + hash(ocl) + "_for_method_add(n, PRE)");
        Object counter = compile(out).getConstructor().newInstance();
        // add(2) moves count from 0 to 2 = 0 + 2 and passes. name("a") grows the list from 0 to 1
        // and passes. name("") adds twice, so 3 differs from 1 + 1 and fails. add(5) adds only 1,
        // so count goes from 2 to 3 instead of 2 + 5 = 7.
        call(counter, "add", 2);
        call(counter, "name", "a");
        assertThrows(AssertionError.class, () -> call(counter, "name", ""));
        AssertionError failed = assertThrows(AssertionError.class, () -> call(counter, "add", 5));
        assertEquals("OCL-Assertion violated: " + ocl, failed.getMessage());
    }

    @Test
    void invariantsOnEntryAndExitOfNonStaticMethods() throws Throwable {
        // The invariant is declared on the class itself, so it applies to the class's methods
        // rather than to a single method.
        String out = instrument(generator, IMPORT + "@Constraint(\"inv: balance >= 0\")\n"
                + "public class Inv {\n"
                + "    int balance;\n"
                + "    public void set(int b) {\n        balance = b;\n    }\n"
                + "    public static int zero() {\n        return 0;\n    }\n"
                + "}\n");
        // The static method keeps its body unchanged: invariants are only checked around
        // non-static methods.
        assertContains(out, "public static int zero() { return 0; }");
        Object inv = compile(out).getConstructor().newInstance();
        // set(1) passes. set(-1) leaves balance at -1 and fails on exit.
        call(inv, "set", 1);
        assertThrows(AssertionError.class, () -> call(inv, "set", -1));
        // balance is still -1 from the failed call, so set(1) now fails on entry, before the
        // assignment that would repair it.
        AssertionError onEntry = assertThrows(AssertionError.class, () -> call(inv, "set", 1));
        assertEquals("OCL-Assertion violated: inv: balance >= 0", onEntry.getMessage());
    }

    /**
     * Runs once for each ASSERTIONSTYLE constant.
     */
    @ParameterizedTest
    @EnumSource(ASSERTIONSTYLE.class)
    void assertionStyles(ASSERTIONSTYLE style) throws Throwable {
        // The generator's style applies to constraints that name none; own() names systemerr
        // itself, which is checked at the end for every style.
        generator.setAssertionStyle(style);
        String out = instrument(generator, IMPORT + "public class Styled {\n"
                + "    int v;\n"
                + "    public void set(@Constraint(\"pre: a > 0\") int a) {\n        v = a;\n    }\n"
                + "    @Constraint(\"post: result > 0\")\n"
                + "    public static int one(int a) {\n        return a;\n    }\n"
                + "    @Constraint(value = \"pre: a < 9\", assertionStyle = \"systemerr\")\n"
                + "    public void own(int a) {\n    }\n"
                + "}\n");
        String pre = "\"OCL-Assertion violated: pre: a > 0\");";
        String post = "\"OCL-Assertion violated: post: result > 0\");";
        String logger = "org.apache.commons.logging.LogFactory.getLog(java.lang.invoke.MethodHandles.lookup().lookupClass()).";
        // Strips COMMONGLOG, lowercases the rest and turns err into error; for example,
        // COMMONGLOGERR would become error. The result is used only by the default branch.
        String level = style.name().replace("COMMONGLOG", "").toLowerCase().replace("err", "error");
        switch (style) {
        // An assert statement has no parentheses, so the closing parenthesis is removed from the
        // expected text, leaving ": \"...\";".
        case JAVA -> assertContains(out, ": " + pre.replace(")", ""), ": " + post.replace(")", ""));
        case EXCEPTION -> assertContains(out, "throw new IllegalArgumentException(" + pre,
                "throw new IllegalStateException(" + post);
        case SYSTEMERR -> assertContains(out, "System.err.println(" + pre, "System.err.println(" + post);
        // The handler call passes the constraint text, the class name, the method name and the
        // arguments; for the postcondition, returnValue follows the arguments.
        case HANDLER -> assertContains(out,
                "org.brilatia.ConstraintFailedHandlerManager.handleConstraintFailed(\"pre: a > 0\", \"Styled\", \"set\", a);",
                "handleConstraintFailed(\"post: result > 0\", \"Styled\", \"one\", a, returnValue);");
        case JASS -> assertContains(out, "throw new jass.runtime.PreconditionException(" + pre,
                "throw new jass.runtime.PostconditionException(" + post);
        default -> assertContains(out, logger + level + "(" + pre, logger + level + "(" + post);
        }
        assertContains(out, "System.err.println(\"OCL-Assertion violated: pre: a < 9\");");
        Class<?> styled = compile(out);
        // Only the JASS output is run here; the other styles are checked on the text alone.
        if (style == ASSERTIONSTYLE.JASS) {
            Object valid = styled.getConstructor().newInstance();
            call(valid, "set", 1);
            // one is static, so call receives the Class object and invokes the method with no
            // instance.
            assertEquals(1, call(styled, "one", 1));
            Throwable failed = assertThrows(jass.runtime.PreconditionException.class, () -> call(valid, "set", 0));
            assertEquals("OCL-Assertion violated: pre: a > 0", failed.getMessage());
            assertThrows(jass.runtime.PostconditionException.class, () -> call(styled, "one", 0));
        }
        assertThrows(IllegalArgumentException.class, () -> generator.setAssertionStyle(null));
    }

    @Test
    void handlerStyleReachesTheRegisteredHandlersElseSystemErr() throws Throwable {
        generator.setAssertionStyle(ASSERTIONSTYLE.HANDLER);
        // The package declaration makes the type name reported to the handler the qualified name
        // shop.Item.
        Object item = compile(instrument(generator, "package shop;\n" + IMPORT + "public class Item {\n"
                + "    @Constraint(\"post: result > 0\")\n"
                + "    public int price(int p) {\n        return p;\n    }\n"
                + "}\n")).getConstructor().newInstance();
        List<Object> failures = new ArrayList<Object>();
        // Records each failure as a list of the four handler arguments, so the calls can be
        // compared at the end.
        ConstraintFailedHandler handler = (ocl, type, method, args) -> failures
                .add(Arrays.asList(ocl, type, method, Arrays.asList(args)));
        ConstraintFailedHandlerManager.addHandler(handler);
        try {
            // price(2) passes and records nothing. price(-1) fails, but the handler style does not
            // throw, so the method still returns -1.
            assertEquals(2, call(item, "price", 2));
            assertEquals(-1, call(item, "price", -1));
        } finally {
            // Removed in finally because the manager's handler list is static and would otherwise
            // reach later tests.
            ConstraintFailedHandlerManager.removeHandler(handler);
        }
        // The argument list is (-1, -1): the parameter p, then the returned value.
        assertEquals(List.of(List.of("post: result > 0", "shop.Item", "price", List.of(-1, -1))), failures);
        // With no handler registered, the same failure is printed to System.err instead.
        assertContains(stderrOf(() -> call(item, "price", -2)), "post: result > 0");
    }

    @Test
    void insertDefinitionAddsFieldsAndLocalVariables() {
        // Parses a tiny class with JDT so that insertDefinition can be tested on AST nodes,
        // without a document.
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setSource("class A { void m() { m(); } }".toCharArray());
        TypeDeclaration type = (TypeDeclaration) ((CompilationUnit) parser.createAST(null)).types().get(0);
        // One declaration naming two variables becomes two separate field declarations.
        OCLCodeGenerator.insertDefinition(type, "int i, j;".toCharArray());
        assertEquals(2, type.getFields().length);
        MethodDeclaration method = type.getMethods()[0];
        // Position 0 puts the declarations at the start of the body, ahead of m(); the statements
        // that were added are returned.
        Collection<VariableDeclarationStatement> variables = OCLCodeGenerator.insertDefinition(method,
                "int a = 1; int b = a;".toCharArray(), 0);
        assertEquals(2, variables.size());
        // in source order, so b's initializer follows a
        assertEquals(new ArrayList<Object>(variables), method.getBody().statements().subList(0, 2));
        // Empty text is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> OCLCodeGenerator.insertDefinition(method, "".toCharArray(), 0));
    }

    @Test
    void faultyConstraintsAreReportedAndSkipped() throws Throwable {
        String[] out = new String[1];
        String err = stderrOf(() -> out[0] = instrument(generator, IMPORT + "public class Faulty {\n"
                + "    @Constraint({ \"pre: a >\", \"pre: nosuch > 0\", \"pre: a > 0\" })\n"
                + "    public void m(int a) {\n    }\n"
                + "}\n"));
        assertContains(err, "'pre: a >' of method m (line 3): name expected", "'pre: nosuch > 0' of method m (line 3)",
                "unknown feature 'nosuch'");
        // The third, valid constraint of the same annotation is still instrumented, and it is the
        // only one.
        assertContains(out[0], "_for_method_m(a) : \"OCL-Assertion violated: pre: a > 0\";");
        assertEquals(1, count(out[0], "assert assertPreCondition_"));
    }

    @Test
    void annotationValuesSplitIntoConstraintsAtEachKeywordLine() throws Throwable {
        // The values are concatenations; a new constraint starts at each line beginning with a
        // keyword. So "pre: a>0\n" + "pre: a<9" yields two constraints, and the first keeps its
        // newline in its hash. The context line stays with the pre that follows it.
        String out = instrument(generator, IMPORT + "import org.eclipse.jdt.core.dom.Type;\n"
                + "public class Split {\n"
                + "    @Constraint(value = {\"context OCLCodeGenerator::copyType(t:Type)\\n\" +\n"
                + "            \"pre: t.toString().size>0\\n\" })\n"
                + "    static Type copyType(Type t) {\n        return t;\n    }\n"
                + "    @Constraint({ \"pre: a>0\\n\" + \"pre: a<9\", \"post: a<>5\" })\n"
                + "    void m(int a) {\n    }\n"
                + "}\n");
        // AbstractOCLCodeGenerator's own helper of this constraint carries the same hash
        assertContains(out, "assert assertPreCondition_60cd7dfe_for_method_copyType(t)",
                "assert assertPreCondition_" + hash("pre: a>0\n") + "_for_method_m(a)",
                "assert assertPreCondition_" + hash("pre: a<9") + "_for_method_m(a)",
                "assert assertPostCondition_" + hash("post: a<>5") + "_for_method_m(a)");
    }

    @Test
    void featuresAreLookedUpInSourceDirsAndOnTheClassPath() throws Throwable {
        // Owner exists only as source in dir, and StringBuilder comes from the class path. The
        // expected conversions to OclString and OclInteger show that the return types of getName
        // and length were both resolved.
        Files.writeString(dir.toPath().resolve("Owner.java"), OWNER);
        assertContains(instrument(generator, PET),
                "tudresden.ocl.lib.Ocl.toOclString(tudOclOpPar0.getFeature(\"getName\", null));",
                "tudresden.ocl.lib.Ocl.toOclInteger(tudOclOpPar1.getFeature(\"length\", null));");
    }

    @Test
    void projectConstructorTakesTheSourceFoldersAsSourceDirs() throws Throwable {
        Files.writeString(dir.toPath().resolve("Owner.java"), OWNER);
        // The project's roots are a binary root and a source root whose resource lies at dir; only
        // the source root should contribute a source directory.
        IResource folder = proxy(IResource.class, "getLocation", Path.fromOSString(dir.getPath()));
        IPackageFragmentRoot source = proxy(IPackageFragmentRoot.class, "getKind", IPackageFragmentRoot.K_SOURCE,
                "getResource", folder);
        IPackageFragmentRoot binary = proxy(IPackageFragmentRoot.class, "getKind", IPackageFragmentRoot.K_BINARY);
        // Beyond the roots, the proxies answer the few other calls with an empty options map, the
        // Java project element type and a UTF-8 charset.
        IJavaProject project = proxy(IJavaProject.class, "getPackageFragmentRoots",
                new IPackageFragmentRoot[] { binary, source }, "getOptions", new HashMap<String, String>(),
                "getElementType", IJavaElement.JAVA_PROJECT, "getProject",
                proxy(IProject.class, "getDefaultCharset", "UTF-8"));
        // Resolving getName succeeds only if dir was taken from the source root.
        assertContains(instrument(new OCLCodeGenerator(project), PET), "getFeature(\"getName\", null)");
    }

    /**
     * @return a stand-in of the Eclipse interface, answering the named methods,
     *         and those of its own type with itself
     */
    private static <T> T proxy(Class<T> type, Object... answers) {
        // The handler treats answers as name and value pairs. It returns the value after a
        // matching method name; otherwise it returns the proxy itself when the method returns the
        // interface type, and null in every other case.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            int index = Arrays.asList(answers).indexOf(method.getName());
            return index >= 0 ? answers[index + 1] : method.getReturnType() == type ? p : null;
        }));
    }
}
