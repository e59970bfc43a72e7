package org.brilatia.ocl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.brilatia.jdt.JDTSourceIntrospector;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

import tudresden.ocl.OclTree;
import tudresden.ocl.check.OclTypeException;
import tudresden.ocl.check.types.ModelFacade;
import tudresden.ocl.codegen.CodeFragment;
import tudresden.ocl.codegen.JavaCodeGenerator;
import tudresden.ocl.parser.OclParserException;

/**
 * Finds the OCL constraints of the {@link org.brilatia.Constraint}
 * annotations in Java source, compiles them and inserts their checks. Types
 * that the constraints navigate into are looked up in the parsed source, in
 * the source dirs and on the class path.
 */
public class OCLCodeGenerator extends AbstractOCLCodeGenerator implements ModelFacade {

    /**
     * definition of the map that keeps the values of @pre-expressions from
     * the start of a method to its postcondition check
     */
    private static final String PRE_DEFINITION = "java.util.Map<String, tudresden.ocl.lib.OclRoot> PRE = "
            + "new java.util.HashMap<String, tudresden.ocl.lib.OclRoot>();";

    /** a line that starts a constraint */
    private static final Pattern CONSTRAINT_START = Pattern.compile("\\s*(pre|post|inv|context)\\b");

    /**
     * Matches the first context line with its newline; it is dropped because parseOCL prepends a
     * context built from the method.
     */
    private static final Pattern CONTEXT_LINE = Pattern.compile("(?m)^\\s*context\\b.*\\n?");

    /** a declaration "Type variable;" of the transfer code */
    private static final Pattern DECLARATION = Pattern.compile("(\\S+) (\\w+);");

    private final Collection<File> sourceDirs;

    private final IJavaProject project;

    /** type declarations of the parsed units, for the model look-up */
    private final List<TypeDeclaration> knownTypes = new LinkedList<TypeDeclaration>();

    /** imports of the parsed units, for the model look-up */
    private final List<String> imports = new LinkedList<String>();

    /**
     * @param sourceDirs
     *            - directories searched for the source of types the
     *            constraints navigate into
     * @param project
     *            - set on the parser, or null
     */
    public OCLCodeGenerator(Collection<File> sourceDirs, IJavaProject project) {
        this.sourceDirs = sourceDirs;
        this.project = project;
    }

    public OCLCodeGenerator(Collection<File> sourceDirs) {
        this(sourceDirs, null);
    }

    public OCLCodeGenerator(File sourceDir, IJavaProject project) {
        this(Collections.singletonList(sourceDir), project);
    }

    public OCLCodeGenerator(File sourceDir) {
        this(sourceDir, null);
    }

    /**
     * Takes the source folders of the project as source dirs.
     */
    public OCLCodeGenerator(IJavaProject project) throws JavaModelException {
        this(getSourceDirs(project), project);
    }

    private static Collection<File> getSourceDirs(IJavaProject project) throws JavaModelException {
        Collection<File> sourceDirs = new LinkedList<File>();
        for (IPackageFragmentRoot root : project.getPackageFragmentRoots()) {
            // Only source roots count; library and binary roots add no dirs.
            if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
                sourceDirs.add(root.getResource().getLocation().toFile());
            }
        }
        return sourceDirs;
    }

    /**
     * Inserts the checks of the constraints in the given source.
     */
    public void parseSource(IDocument source) throws BadLocationException {
        parseSource(source, null);
    }

    /**
     * Inserts the checks of the constraints of the given unit into the
     * document of its source.
     */
    public void parseSource(IDocument source, ICompilationUnit cunit) throws BadLocationException {
        CodeGenerationBeautifier.compilationUnitToSource(source, parseSourceToCompilationUnit(source, cunit));
    }

    /**
     * @return the unit parsed from the cunit, if given, else from the source,
     *         with the checks of its constraints inserted as recorded
     *         modifications
     */
    protected CompilationUnit parseSourceToCompilationUnit(IDocument source, ICompilationUnit cunit) {
        // With a cunit the parser reads it, not the document, yet the rewrite is applied to the
        // document, so both must hold the same text.
        CompilationUnit unit = parse(cunit == null ? source.get() : null, cunit);
        // Must come before any change to the unit, or the later rewrite into the document fails.
        unit.recordModifications();
        // Remembered before the constraints run, so they can navigate into types of this same
        // unit.
        remember(unit);
        for (Object type : unit.types()) {
            if (type instanceof TypeDeclaration) {
                parseType((TypeDeclaration) type, null);
            }
        }
        return unit;
    }

    private CompilationUnit parse(String source, ICompilationUnit cunit) {
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        if (cunit != null) {
            parser.setSource(cunit);
        } else {
            parser.setSource(source.toCharArray());
        }
        if (project != null) {
            parser.setProject(project);
        }
        // Options go after source and project, since setting those resets them.
        parser.setCompilerOptions(JDTSourceIntrospector.getCompilerOptions());
        return (CompilationUnit) parser.createAST(null);
    }

    /** keeps the types and imports of the unit for the model look-up */
    private synchronized void remember(CompilationUnit unit) {
        for (ImportDeclaration declaration : (List<ImportDeclaration>) unit.imports()) {
            // Static imports name members, not types, so they are left out; on-demand imports keep
            // ".*" for findClass.
            if (!declaration.isStatic()) {
                imports.add(declaration.getName().getFullyQualifiedName() + (declaration.isOnDemand() ? ".*" : ""));
            }
        }
        unit.accept(new ASTVisitor() {
            // Returning true descends, so member and local types are remembered too.
            public boolean visit(TypeDeclaration type) {
                knownTypes.add(type);
                return true;
            }
        });
    }

    /**
     * Collects all constraints of the type and its member types, then parses
     * each of them.
     */
    public void parseType(TypeDeclaration type, IProgressMonitor mon) {
        // All constraints are collected before any runs, so the walk over the declarations ends
        // before checks are inserted.
        List<Runnable> constraints = new LinkedList<Runnable>();
        collectConstraints(type, constraints);
        for (Runnable constraint : constraints) {
            constraint.run();
        }
    }

    private void collectConstraints(TypeDeclaration type, List<Runnable> constraints) {
        for (MethodDeclaration method : type.getMethods()) {
            // Abstract and interface methods have no body to insert checks into; their constraints
            // are ignored.
            if (method.getBody() == null) {
                continue;
            }
            // constraints of the type hold for each of its non-static methods
            if (!method.isConstructor() && !Modifier.isStatic(method.getModifiers())) {
                collectConstraints(type.modifiers(), type, method, constraints);
            }
            collectConstraints(method.modifiers(), type, method, constraints);
            for (SingleVariableDeclaration param : (List<SingleVariableDeclaration>) method.parameters()) {
                collectConstraints(param.modifiers(), type, method, constraints);
            }
        }
        for (TypeDeclaration member : type.getTypes()) {
            collectConstraints(member, constraints);
        }
    }

    private void collectConstraints(List<?> modifiers, TypeDeclaration type, MethodDeclaration method,
            List<Runnable> constraints) {
        for (Object modifier : modifiers) {
            // Matches the simple or fully qualified name, so any annotation named Constraint
            // counts, whatever its import.
            if (!(modifier instanceof Annotation) || !((Annotation) modifier).getTypeName()
                    .getFullyQualifiedName().matches("(org\\.brilatia\\.)?Constraint")) {
                continue;
            }
            Expression value = null;
            // The configured style applies unless the annotation names a non-empty one.
            ASSERTIONSTYLE style = getAssertionStyle();
            if (modifier instanceof SingleMemberAnnotation) {
                value = ((SingleMemberAnnotation) modifier).getValue();
            } else if (modifier instanceof NormalAnnotation) {
                for (MemberValuePair pair : (List<MemberValuePair>) ((NormalAnnotation) modifier).values()) {
                    if (pair.getName().getIdentifier().equals("value")) {
                        value = pair.getValue();
                    } else if (pair.getName().getIdentifier().equals("assertionStyle")
                            && !getLiteralValue(pair.getValue()).isEmpty()) {
                        // An unknown name throws IllegalArgumentException from valueOf; e.g.
                        // "java" gives JAVA.
                        style = ASSERTIONSTYLE.valueOf(getLiteralValue(pair.getValue()).toUpperCase());
                    }
                }
            }
            // A single string, an array of strings, or no value as in a marker annotation, which
            // yields no constraints.
            List<Expression> values = value instanceof ArrayInitializer
                    ? ((ArrayInitializer) value).expressions()
                    : value == null ? Collections.emptyList() : Collections.singletonList(value);
            for (Expression literal : values) {
                for (String ocl : splitConstraints(getLiteralValue(literal))) {
                    // style may be reassigned above, so the lambda needs this effectively final
                    // copy.
                    ASSERTIONSTYLE constraintStyle = style;
                    // The literal's offset gives the source line in reports of faulty constraints.
                    constraints.add(() -> parseOCL(type, method, ocl, constraintStyle, literal.getStartPosition()));
                }
            }
        }
    }

    /** @return the value of a string literal or a concatenation of them */
    private static String getLiteralValue(Expression expression) {
        if (expression instanceof StringLiteral) {
            return ((StringLiteral) expression).getLiteralValue();
        }
        // Anything else, e.g. a constant name, contributes an empty string and thus no constraint.
        StringBuilder value = new StringBuilder();
        if (expression instanceof InfixExpression
                && ((InfixExpression) expression).getOperator() == InfixExpression.Operator.PLUS) {
            InfixExpression concatenation = (InfixExpression) expression;
            value.append(getLiteralValue(concatenation.getLeftOperand()));
            value.append(getLiteralValue(concatenation.getRightOperand()));
            for (Expression operand : (List<Expression>) concatenation.extendedOperands()) {
                value.append(getLiteralValue(operand));
            }
        }
        return value.toString();
    }

    /**
     * Splits the text into constraints at each line that starts with pre,
     * post, inv or context; a context line keeps the line after it. Each piece
     * keeps its newline.
     */
    private static List<String> splitConstraints(String text) {
        List<String> constraints = new LinkedList<String>();
        StringBuilder constraint = new StringBuilder();
        boolean afterContext = false;
        // Splitting after each newline keeps it on its line, e.g. "pre: a > 0\npost: b" gives
        // "pre: a > 0\n" and "post: b".
        for (String line : text.split("(?<=\n)")) {
            Matcher start = CONSTRAINT_START.matcher(line);
            boolean starts = start.lookingAt();
            // Text before the first keyword joins the first constraint; a keyword line right after
            // a context line stays in its piece, so "context X\ninv: y" is one constraint.
            if (starts && !afterContext && !constraint.toString().isBlank()) {
                constraints.add(constraint.toString());
                constraint.setLength(0);
            }
            constraint.append(line);
            afterContext = starts && start.group(1).equals("context");
        }
        if (!constraint.toString().isBlank()) {
            constraints.add(constraint.toString());
        }
        return constraints;
    }

    /**
     * Compiles the OCL constraint in the context of the method and inserts its
     * checks. A faulty constraint is reported on System.err and skipped.
     */
    protected void parseOCL(TypeDeclaration type, MethodDeclaration method, String ocl, ASSERTIONSTYLE style,
            int startPositionInOrigSource) {
        // E.g. for Account.withdraw this builds "context Account::withdraw(amount:int)", and for
        // getBalance "context Account::getBalance(): int".
        StringBuilder context = new StringBuilder("context ").append(type.getName().getIdentifier())
                .append("::").append(method.getName().getIdentifier()).append('(');
        for (SingleVariableDeclaration param : (List<SingleVariableDeclaration>) method.parameters()) {
            // A comma precedes each parameter but the first, which directly follows the '('.
            context.append(context.charAt(context.length() - 1) == '(' ? "" : ", ")
                    .append(param.getName().getIdentifier()).append(':')
                    .append(getJavaTypeName(param.getType(), param.getExtraDimensions() + (param.isVarargs() ? 1 : 0)));
        }
        context.append(')');
        Type returnType = method.getReturnType2();
        // Constructors have no return type and void methods no result, so neither gets a result
        // type.
        if (returnType != null && !returnType.toString().equals("void")) {
            context.append(": ").append(getJavaTypeName(returnType, method.getExtraDimensions()));
        }
        try {
            // The constraint's own context line, if any, is replaced by the generated one.
            OclTree tree = OclTree.createTree(context + "\n" + CONTEXT_LINE.matcher(ocl).replaceFirst(""), this);
            // Static methods have no this, so self is passed as null; the result is read from a
            // variable named returnValue.
            CodeFragment[] frags = new JavaCodeGenerator(Modifier.isStatic(method.getModifiers()) ? "null" : "this",
                    "returnValue").getCode(tree);
            insertCodeFragments(type, method, ocl, frags, style);
        } catch (OclParserException | OclTypeException e) {
            System.err.println(Messages.getString("OCLCodeGenerator.Problem-SkippingConstraint", ocl.trim(),
                    method.getName().getIdentifier(),
                    ((CompilationUnit) type.getRoot()).getLineNumber(startPositionInOrigSource), e.getMessage()));
        }
    }

    /** @return the erased name of the type with the given extra dimensions */
    private static String getJavaTypeName(Type type, int dimensions) {
        String name = type.toString();
        // Strips innermost type arguments until none remain, e.g. Map<String, List<Integer>>
        // becomes Map<String, List>, then Map.
        while (name.contains("<")) {
            name = name.replaceAll("<[^<>]*>", "");
        }
        return name + "[]".repeat(dimensions);
    }

    /**
     * Inserts the fragments. For a postcondition using @pre, the preparation
     * becomes a precondition that stores the values of the transfer variables
     * in a map PRE defined at the start of the method, and the postcondition
     * reads them from there.
     */
    protected synchronized void insertCodeFragments(TypeDeclaration type, MethodDeclaration method, String ocl,
            CodeFragment[] frags, ASSERTIONSTYLE style) {
        CodeFragment transfer = getFragment(frags, CodeFragment.TRANSFER);
        // Without a transfer fragment no @pre is used, and each fragment is inserted as generated.
        if (transfer == null) {
            for (CodeFragment fragment : frags) {
                addCodeFragment(type, method, fragment, ocl, null, null, style);
            }
            return;
        }
        // A constraint using @pre is expected to yield preparation and post fragments as well.
        CodeFragment preparation = getFragment(frags, CodeFragment.PREPARATION);
        CodeFragment post = getFragment(frags, CodeFragment.POST);
        StringBuilder store = new StringBuilder(transfer.getCode()).append(preparation.getCode());
        StringBuilder load = new StringBuilder();
        // Only declarations whose type has no spaces match; e.g. "int x;" adds PRE.put("x", x); to
        // the store and a cast read of x to the load code.
        Matcher declaration = DECLARATION.matcher(transfer.getCode());
        while (declaration.find()) {
            String javaType = declaration.group(1);
            String variable = declaration.group(2);
            store.append("PRE.put(\"" + variable + "\", " + variable + ");\n");
            load.append(javaType + " " + variable + " = (" + javaType + ") PRE.get(\"" + variable + "\");\n");
        }
        // The preparation goes in as a precondition together with PRE_DEFINITION; the variable
        // declarations it returns are handed to the postcondition insertion.
        Collection<VariableDeclarationStatement> preVariables = addCodeFragment(type, method,
                new CodeFragment(CodeFragment.PRE, store.toString(), null, preparation.getConstrainedOperation()),
                "(preparation for)" + ocl, null, PRE_DEFINITION, style);
        addCodeFragment(type, method, new CodeFragment(CodeFragment.POST, load + post.getCode(),
                post.getResultVariable(), post.getConstrainedOperation()), ocl, preVariables, null, style);
    }

    private static CodeFragment getFragment(CodeFragment[] frags, int kind) {
        for (CodeFragment fragment : frags) {
            if (fragment.getKind() == kind) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Looks the feature up in the parsed source, in the source dirs and on
     * the class path.
     */
    public synchronized String getFeatureType(String javaType, String feature, int parameterCount) {
        // Source declarations take precedence over classes on the class path.
        TypeDeclaration type = findSourceType(javaType);
        if (type != null) {
            // A negative parameter count asks for a field, otherwise for a method with that many
            // parameters; among overloads of equal count the first declared wins.
            if (parameterCount < 0) {
                for (FieldDeclaration field : type.getFields()) {
                    for (VariableDeclarationFragment fragment : (List<VariableDeclarationFragment>) field.fragments()) {
                        if (fragment.getName().getIdentifier().equals(feature)) {
                            return getJavaTypeName(field.getType(), fragment.getExtraDimensions());
                        }
                    }
                }
            } else {
                for (MethodDeclaration method : type.getMethods()) {
                    if (!method.isConstructor() && method.getName().getIdentifier().equals(feature)
                            && method.parameters().size() == parameterCount) {
                        return getJavaTypeName(method.getReturnType2(), method.getExtraDimensions());
                    }
                }
            }
            // Not found here: search the superclass, or java.lang.Object when none is declared;
            // implemented interfaces are not searched.
            Type superclass = type.getSuperclassType();
            return getFeatureType(superclass == null ? "java.lang.Object" : getJavaTypeName(superclass, 0),
                    feature, parameterCount);
        }
        Class<?> javaClass = findClass(javaType);
        if (javaClass != null && parameterCount < 0) {
            // Declared fields up the superclass chain, so private and inherited fields are found.
            for (Class<?> c = javaClass; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getName().equals(feature)) {
                        return field.getType().getTypeName();
                    }
                }
            }
        } else if (javaClass != null) {
            // Public methods, including those inherited from interfaces, plus declared methods up
            // the chain for non-public ones; the first match wins.
            List<Method> methods = new ArrayList<Method>(Arrays.asList(javaClass.getMethods()));
            for (Class<?> c = javaClass; c != null; c = c.getSuperclass()) {
                methods.addAll(Arrays.asList(c.getDeclaredMethods()));
            }
            for (Method method : methods) {
                if (method.getName().equals(feature) && method.getParameterCount() == parameterCount) {
                    return method.getReturnType().getTypeName();
                }
            }
        }
        // null when the type or feature is found neither in source nor on the class path.
        return null;
    }

    /**
     * @return the declaration of the type in the parsed units or in a file
     *         &lt;Name&gt;.java under the source dirs, or null
     */
    private TypeDeclaration findSourceType(String javaType) {
        // Only the simple name is compared, so equally named types of different packages are not
        // told apart; the first wins.
        String simpleName = javaType.substring(javaType.lastIndexOf('.') + 1);
        TypeDeclaration type = findKnownType(simpleName);
        // Dirs are searched in order, and the loop ends at the first that yields the type.
        for (Iterator<File> dirs = sourceDirs.iterator(); type == null && dirs.hasNext();) {
            File dir = dirs.next();
            if (!dir.isDirectory()) {
                continue;
            }
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                Optional<Path> file = files
                        .filter(path -> path.getFileName().toString().equals(simpleName + ".java")).findFirst();
                if (file.isPresent()) {
                    // Only the first file of that name in a dir is read; it is remembered so later
                    // look-ups find it in knownTypes, and without a matching type the next dir is
                    // tried.
                    remember(parse(Files.readString(file.get()), null));
                    type = findKnownType(simpleName);
                }
            } catch (IOException e) {
                // An unreadable dir or file is reported, and the next dir tried.
                e.printStackTrace();
            }
        }
        return type;
    }

    private TypeDeclaration findKnownType(String simpleName) {
        for (TypeDeclaration type : knownTypes) {
            if (type.getName().getIdentifier().equals(simpleName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return the class of that name, looked up as given, through the imports
     *         of the parsed units, in java.lang and in java.util; or null
     */
    private Class<?> findClass(String javaType) {
        List<String> names = new LinkedList<String>();
        names.add(javaType);
        for (String declaration : imports) {
            if (declaration.endsWith(".*")) {
                // Keeps the trailing dot, e.g. java.util.* with List gives java.util.List.
                names.add(declaration.substring(0, declaration.length() - 1) + javaType);
            } else if (declaration.endsWith("." + javaType)) {
                names.add(declaration);
            }
        }
        // java.lang and java.util are tried last, after the type as given and the imports.
        names.add("java.lang." + javaType);
        names.add("java.util." + javaType);
        for (String name : names) {
            try {
                // Loaded without initialization, so no static initializer runs during generation;
                // nested types need $ names, so "Map.Entry" is not found.
                return Class.forName(name, false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                // not this one
            }
        }
        return null;
    }
}
