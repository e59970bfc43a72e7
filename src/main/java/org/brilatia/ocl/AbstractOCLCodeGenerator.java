/*
 * Rewrites the JDT syntax tree of a Java class so that OCL conditions, already translated into
 * Java code fragments, are checked at run time. addCodeFragment dispatches on the fragment kind. A
 * precondition gets a boolean helper method and a call near the start of the constrained method. A
 * postcondition gets a helper called before each void return, or a value-checking helper that
 * wraps each returned expression. An invariant gets both. createCheck turns each call into the
 * statement form of the chosen ASSERTIONSTYLE, and the call sites and the inserted helpers rebuild
 * the same names from the two MessageFormat patterns. The assertPreCondition_ and
 * assertPostCondition_ methods near the end evaluate this class's own @Constraint conditions
 * through the OCL library, passing values from a pre-check to its post-check through a PRE map.
 */
package org.brilatia.ocl;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.brilatia.Constraint;
import org.brilatia.ConstraintFailedHandlerManager;
import org.brilatia.jdt.JDTSourceIntrospector;
import org.brilatia.jdt.JDTfactory;

import tudresden.ocl.codegen.CodeFragment;
import tudresden.ocl.lib.Ocl;
import tudresden.ocl.lib.OclAnyImpl;
import tudresden.ocl.lib.OclBoolean;
import tudresden.ocl.lib.OclCollection;
import tudresden.ocl.lib.OclInteger;
import tudresden.ocl.lib.OclRoot;
import tudresden.ocl.lib.OclSequence;
import tudresden.ocl.lib.OclString;

/**
 * Class for generation of java code out of given {@link CodeFragment}s. Uses
 * the java source model implemented with JDT.
 */
public abstract class AbstractOCLCodeGenerator {

    /**
     * Turn on or off the compiler's code generator trace.
     */
    private static final boolean TRACE = false;

    /**
     * default format for method-names used by this class.<br>
     * placeholders:
     * <ol>
     * <li>kind of condition ("Pre" or "Post")<br>
     * <li>text-hashcode of condition<br>
     * <li>method name
     * </ol>
     * 
     */
    public static final MessageFormat ASSERTMETHODNAMEFORMAT = new MessageFormat(
            "assert{0}Condition_{1}_for_method_{2}");

    /**
     * default format for method-names used by this class.<br>
     * placeholders:
     * <ol>
     * <li>text-hashcode of condition<br>
     * <li>method name
     * </ol>
     * 
     */
    public static final MessageFormat ASSERTRESULTMETHODNAMEFORMAT = new MessageFormat(
            "assertPostCondition_{0}_for_return_values_of_method_{1}");

    /**
     * the style used for the inserted checks.
     */
    ASSERTIONSTYLE myAssertionStyle = ASSERTIONSTYLE.JAVA;

    /**
     * Add the given {@link CodeFragment} as an assertion-statement. <br>
     * <br>
     * We do this by either:
     * <ul>
     * <lu> adding a call to a created method to assert the condition (pre and
     * postconditions)
     * <lu> adding a target-statement in source given as additionalDefinition
     * (inits)
     * <p>
     * <ul>
     * 
     * @param type
     *            - nonempty Java-header - of the javaclass we operate on
     * @param method
     *            - the method with the given code
     * @param fragment
     *            - the CodeFragment to add, specifying kind of operation and
     *            where the code will be contained and the context of
     *            expressions.
     * @param ocl
     *            - given OCL-source of the {@link CodeFragment}.
     * @param additionalVariables
     *            - Additional variables defined within the CodeFragment.
     * @param additionalDefinition
     *            - the additionaldefinition of the CodeFragment.
     * @return collection or null (in case of none, e.g. for postconditions) of
     *         available definitions.
     * 
     * @throws IllegalArgumentException
     *             - if code fragment-kind is unknown
     * 
     */
    @Constraint(
            value = {
                    "pre: type.toString().size>0\n" +
                    "pre: method.toString().size>0" +
                    "pre: fragment.toString().size>0" +
                    "pre: ocl.size>0" +
                    "pre: type.getMethods().includes(method)" })
    protected Collection<VariableDeclarationStatement> addCodeFragment(
            @Constraint(value = "pre: type.getName().getLength()>0") TypeDeclaration type,
            MethodDeclaration method, CodeFragment fragment, String ocl,
            Collection<VariableDeclarationStatement> additionalVariables, String additionalDefinition,
            ASSERTIONSTYLE myStyle) {

        // Both checks run only when the JVM has assertions enabled. Each helper returns false when
        // its condition is false or when evaluating it throws, and either case ends in an
        // AssertionError carrying the quoted condition as its message.
        assert assertPreCondition_cd715df8_for_method_addCodeFragment(type,
                method, fragment, ocl, additionalVariables,
                additionalDefinition, myStyle) : "OCL-Assertion violated: pre: type.getName().getLength()>0";
        // ASTNode.toString prints the node as source text, so this asks that the type declaration
        // print as a non-empty string.
        assert assertPreCondition_b4373e81_for_method_addCodeFragment(type,
                method, fragment, ocl, additionalVariables,
                additionalDefinition, myStyle) : "OCL-Assertion violated: pre: type.toString().size>0\\n";
        // Holds the declarations that the PRE branch inserts into the method; every other branch
        // leaves it null, so callers must handle a null result.
        Collection<VariableDeclarationStatement> retval = null;

        // Every kind constant is handled explicitly, and any other value reaches the default
        // branch before anything has been inserted.
        switch (fragment.getKind()) {
        // Example: a precondition on method foo with additionalDefinition "int n = size();" first
        // gets "int n = size();" near the start of foo. A check then calls
        // assertPreCondition_<hash>_for_method_foo with foo's parameters followed by n, and the
        // class gains a boolean helper taking the same parameters plus int n.
        case CodeFragment.PRE:
            // precondition
            retval = insertCallToAssertPreConditions(type,
                    method, ocl, additionalDefinition, myStyle);
            // The call is inserted before the helper because the call site inserts the definitions
            // and returns them. Passing them on as retval gives the helper one extra parameter per
            // declared variable, in the same order in which the call passes them as arguments.
            insertMethodToAssertCondition(type, method, fragment
                    .getCode().toCharArray(), fragment.getResultVariable(),
                    ocl, "Pre", retval);
            break;
        case CodeFragment.POST:
            // postcondition
            // Postconditions insert no definitions, so retval stays null for this kind.
            insertCallToAssertPostConditions(type,
                    method, ocl, fragment.getCode().toCharArray(), fragment
                            .getResultVariable(),
                    additionalVariables, myStyle);
            break;
        // Transfer and preparation fragments are only reported on standard error. Nothing is added
        // to the class, and null is returned.
        case CodeFragment.TRANSFER:
            System.err.println("We cannot yet handle the consition-type '"
                    + "transfer" + "' yet op="
                    + fragment.getConstrainedOperation()
                    + " code=" + fragment.getCode());
            break;
        case CodeFragment.PREPARATION:
            System.err.println("We cannot yet handle the consition-type '"
                    + "preparation" + "' yet op="
                    + fragment.getConstrainedOperation()
                    + " code=" + fragment.getCode());
            break;
        // An invariant yields a "Pre" helper without extra parameters, a call to it near the
        // method start, and postcondition checks at the exits. The postcondition part builds its
        // own "Post" helper or return-value helper from the same condition code.
        case CodeFragment.INV:
            // checked as pre- and postcondition
            insertMethodToAssertCondition(type, method, fragment
                    .getCode().toCharArray(), fragment.getResultVariable(),
                    ocl, "Pre", null);
            // additionalDefinition is null here, so no declarations are inserted and the returned
            // collection is null and not kept.
            insertCallToAssertPreConditions(type,
                    method, ocl, null, myStyle);

            // additionalVariables is not passed for invariants, so the post helpers and calls
            // carry only the method's own parameters.
            insertCallToAssertPostConditions(type,
                    method, ocl, fragment.getCode().toCharArray(),
                    fragment.getResultVariable(), null, myStyle);
            break;
        default:
            // The message names the kind value so that an unsupported constant can be found.
            throw new IllegalArgumentException(
                    "Given CodeFragment has an unknown kind '"
                            + fragment.getKind() + "'");
        }
        // The declarations inserted for PRE, otherwise null.
        return retval;
    }

    /**
     * convenience-method: copies the given type into its own AST.
     */
    @Constraint(value = {
            "context OCLCodeGenerator::copyType(t:Type)\n" +
            "pre: t.toString().size>0\n" })
    private static Type copyType(Type t) {
        // The pre-check runs only with assertions enabled; without them, a null t fails in
        // t.getAST() below with NullPointerException.
        assert assertPreCondition_60cd7dfe_for_method_copyType(t) : "OCL-Assertion violated: context OCLCodeGenerator::copyType(t:Type)\\npre: t.toString().size>0\\n";
        // copySubtree into t's own AST gives a duplicate without a parent. JDT refuses to attach a
        // node that already has one, so every type reused in a new declaration goes through this
        // copy.
        return (Type) ASTNode.copySubtree(t.getAST(), t);
    }

    /**
     * convenience-method: copies the given simple-name into its own AST.
     */
    private static SimpleName copySimpleName(SimpleName t) {
        // A null name is rejected here so that the error names this method and not the JDT call.
        if (t == null) {
            throw new IllegalArgumentException(
                    "null parameter given to copySimpleName!");
        }
        // Callers reuse one SimpleName for several invocations, and each use needs its own copy
        // because an ASTNode can belong to only one parent.
        SimpleName copy = (SimpleName) ASTNode.copySubtree(t.getAST(), t);
        if (copy == null) {
            throw new IllegalStateException(
                    "copySimpleName produced a null-copy of " + t);
        }
        // The copy belongs to the same AST as the original, so it can be attached to any node
        // built from that AST.
        return copy;
    }

    /**
     * Inserts the definitions of the given source as fields into the given
     * class.
     * 
     * @param classType
     *            - the class to insert the fields into
     * @param javaSource
     *            - definition as java-source, e.g. "int i;"
     */
    public static void insertDefinition(TypeDeclaration classType,
            char[] javaSource) {
        // Each declared variable becomes a separate field without modifiers, appended after the
        // existing body declarations. For example, "int i, j = 2;" yields the fields "int i;" and
        // "int j = 2;".
        AST ast = classType.getAST();
        // Every top-level statement parsed from javaSource must be a local variable declaration;
        // any other statement kind fails the element cast in the loop with ClassCastException.
        Block block = JDTSourceIntrospector.getStatements(javaSource);
        Iterator<VariableDeclarationStatement> statementIter = block
                .statements().iterator();
        while (statementIter.hasNext()) {
            VariableDeclarationStatement statement = statementIter.next();
            Iterator<VariableDeclarationFragment> fragmentIter = statement
                    .fragments().iterator();
            while (fragmentIter.hasNext()) {
                VariableDeclarationFragment fragment = fragmentIter.next();
                // Fragment and type are copied into the class's AST because the parsed nodes are
                // still children of the parsed statements and cannot be attached elsewhere.
                FieldDeclaration fieldDecl = ast
                        .newFieldDeclaration((VariableDeclarationFragment) ASTNode
                                .copySubtree(ast, fragment));
                // The type is taken from the enclosing statement, so all fragments of one
                // declaration get the same type.
                fieldDecl.setType((Type) ASTNode.copySubtree(ast, statement
                        .getType()));
                // Appending puts the fields after methods and other members; the field order
                // follows the source order.
                classType.bodyDeclarations().add(fieldDecl);
            }
        }
    }

    /**
     * Inserts the definitions of the given Java-Source in the given
     * methodDeclaration at the given position.
     * 
     * @param method
     *            - the method to insert the definitions into
     * @param javaSource
     *            - definition as java-source, e.g. "int i;"
     * @param position
     *            - position to be inserted in, e.g. 0 or method.getBody().size
     * @return the copied collection of insertedVariables
     * @throws IllegalArgumentException
     *             if the source does not contain any definition
     */
    public static Collection<VariableDeclarationStatement> insertDefinition(
            MethodDeclaration method, char[] javaSource, int position) {
        // Unlike the field variant, this one fails when the source declares nothing. It returns
        // the inserted statements so that callers can pass the declared names on as extra
        // arguments and parameters.
        AST ast = method.getAST();
        Collection<VariableDeclarationStatement> retval = new LinkedList<VariableDeclarationStatement>();
        // As in the field variant, every parsed statement must be a variable declaration, or the
        // element cast below throws ClassCastException.
        Block block = JDTSourceIntrospector.getStatements(javaSource);
        Iterator<VariableDeclarationStatement> statementIter = block
                .statements().iterator();
        while (statementIter.hasNext()) {
            VariableDeclarationStatement statement = statementIter.next();
            Iterator<VariableDeclarationFragment> fragmentIter = statement
                    .fragments().iterator();
            while (fragmentIter.hasNext()) {
                VariableDeclarationFragment fragment = fragmentIter.next();
                // Multi-variable declarations are split, so "int a, b = a;" becomes the two
                // statements "int a;" and "int b = a;", each with its own copied type.
                VariableDeclarationStatement newVar = ast
                        .newVariableDeclarationStatement((VariableDeclarationFragment) ASTNode
                                .copySubtree(ast, fragment));
                newVar.setType((Type) ASTNode.copySubtree(ast, statement
                        .getType()));
                // The fragments are inserted from the position on in source order, so a later
                // initializer can use an earlier variable, and collected into retval, which is
                // returned to the caller.
                method.getBody().statements().add(position + retval.size(), newVar);
                // Adding after the insertion keeps retval.size() equal to the number already
                // placed, which is the offset used above. With position 1 and three fragments,
                // they land at indexes 1, 2 and 3 in source order.
                retval.add(newVar);
            }
        }
        // Reached when the source parses to no statements at all. The message includes the source
        // and the parsed block to show what was found.
        if (retval.size() == 0) {
            throw new IllegalArgumentException(
                    "given definition-source does not contain a definition: (#statements="
                            + block.statements().size() + ") '"
                            + new String(javaSource) + "' for method: "
                            + method.getName().getFullyQualifiedName()
                            + " compiled block: " + block);
        }
        return retval;
    }

    /**
     * Inserts a boolean method into the class that evaluates the given
     * condition-code and returns its result, or false if the evaluation
     * throws an exception. Nothing is inserted if the class already contains
     * such a method.
     * 
     * @param assertedMethod
     *            - the method we want to assert a condition for
     * @param type
     *            - kind of condition, "Pre" or "Post"
     */
    private static void insertMethodToAssertCondition(TypeDeclaration classType,
            MethodDeclaration assertedMethod, char[] javaSource,
            String resultVariableName, String ocl, String type,
            Collection<VariableDeclarationStatement> additionalParameters) {
        // The name follows ASSERTMETHODNAMEFORMAT. For type "Post", an ocl string whose hashCode
        // is 255 and method bar, it is "assertPostCondition_ff_for_method_bar". The call sites
        // build the same name on their own, so both sides must use this format with the same ocl
        // string.
        AST ast = classType.getAST();
        StringBuffer sb = new StringBuffer();
        ASSERTMETHODNAMEFORMAT.format(new Object[] { type,
                Integer.toHexString(ocl.hashCode()),
                assertedMethod.getName().getFullyQualifiedName() }, sb, null);
        SimpleName assertConditionMethodName = ast.newSimpleName(sb.toString());
        MethodDeclaration methodDeclaration = ast.newMethodDeclaration();
        methodDeclaration.setName(assertConditionMethodName);
        methodDeclaration.setReturnType2(ast
                .newPrimitiveType(PrimitiveType.BOOLEAN));
        // The helper of a static method is itself static and also carries the asserted method's
        // other modifiers, so a private static method gets a private static helper. The helper of
        // an instance method gets no modifiers and is package-private.
        if (Modifier.isStatic(assertedMethod.getModifiers())) {
            methodDeclaration.modifiers().clear();
            methodDeclaration.modifiers().addAll(
                    ast.newModifiers(assertedMethod.getModifiers()
                            | Modifier.STATIC));
        }
        // The Javadoc quotes the OCL text, so a generated helper can be traced back to its
        // condition.
        Javadoc methodJavadoc = JDTfactory.createJavadoc(ast,
                "This method checks the OCL " + type + "condition <b/>\n" + "'"
                        + ocl + "'<b/> \n" + "for method "
                        + assertedMethod.getName().getFullyQualifiedName());
        methodDeclaration.setJavadoc(methodJavadoc);
        // parameters are the parameters of "assertedMethod"
        Iterator<SingleVariableDeclaration> iter = assertedMethod.parameters()
                .iterator();
        // The helper repeats the asserted method's parameter names and types in order. The
        // condition code can then refer to them, and the generated call can pass them through by
        // name.
        while (iter.hasNext()) {
            SingleVariableDeclaration param = iter.next();
            String identifier = param.getName().getIdentifier();
            SingleVariableDeclaration paramDecl = ast
                    .newSingleVariableDeclaration();
            paramDecl.setName(ast.newSimpleName(identifier));
            paramDecl.setType(copyType(param.getType()));
            methodDeclaration.parameters().add(paramDecl);
        }
        // Extra parameters follow the method's own, in the same order in which
        // createCheckMethodInvocation appends the extra arguments.
        if (additionalParameters != null) {
            addAdditionalParameters(additionalParameters, ast,
                            methodDeclaration);
        }
        // The condition code is parsed into a block and copied into the class's AST so that it can
        // become the body of the new method.
        Block body = JDTSourceIntrospector.getStatements(javaSource);
        body = (Block) ASTNode.copySubtree(ast, body);

        ReturnStatement returnStatement = ast.newReturnStatement();
        // The condition code must leave its result in the named variable, whose isTrue() becomes
        // the helper's return value. With no result variable, the helper runs the code and returns
        // true.
        if (resultVariableName != null) {
            MethodInvocation callIsTrue = ast.newMethodInvocation();
            callIsTrue.setExpression(ast.newSimpleName(resultVariableName));
            callIsTrue.setName(ast.newSimpleName("isTrue"));
            returnStatement.setExpression(callIsTrue);
        } else { // should only be in the case when inserting userdefined
                 // statements into the code!
            returnStatement.setExpression(ast.newBooleanLiteral(true));
        }
        body.statements().add(returnStatement);

        // put this into a try-catch and return false
        TryStatement tryStatement = ast.newTryStatement();
        tryStatement.setBody(body);
        CatchClause catchClause = ast.newCatchClause();
        Block catchBlock = ast.newBlock();
        MethodInvocation callPrintStackTrace = ast.newMethodInvocation();
        // The catch variable's identifier here must stay equal to the one declared for the catch
        // clause below, or the printStackTrace call would not resolve.
        callPrintStackTrace.setExpression(ast
                .newSimpleName("exception82479283471234"));
        callPrintStackTrace.setName(ast.newSimpleName("printStackTrace"));
        catchBlock.statements().add(
                ast.newExpressionStatement(callPrintStackTrace));
        catchClause.setBody(catchBlock);
        SingleVariableDeclaration catchExpr = ast.newSingleVariableDeclaration();
        catchExpr.setName(ast.newSimpleName("exception82479283471234"));
        catchExpr.setType(ast.newSimpleType(ast.newSimpleName("Exception")));
        catchClause.setException(catchExpr);
        tryStatement.catchClauses().add(catchClause);

        Block bodyWithCatch = ast.newBlock();
        bodyWithCatch.statements().add(tryStatement);
        // The try body always ends with a return, so this trailing "return false" is reached only
        // after the catch clause has printed an exception. A throwing condition therefore counts
        // as violated.
        ReturnStatement returnFalse = ast.newReturnStatement();
        returnFalse.setExpression(ast.newBooleanLiteral(false));
        bodyWithCatch.statements().add(returnFalse);
        methodDeclaration.setBody(bodyWithCatch);

        // The declaration is built completely first because containsMethod compares it with the
        // class's existing methods. When it reports a match, the new node is dropped and the class
        // is left unchanged.
        if (JDTSourceIntrospector.containsMethod(classType,
                methodDeclaration))
            return;
        classType.bodyDeclarations().add(methodDeclaration);
    }

    /**
     * adds an collection of additionalparameter-variblesStatements s to the
     * given methodDeclaration by:<br/>
     * post: methodDeclaration.parameters().size>=methodDeclaration.parameters().size@pre+additionalParameters.size
     */
    @Constraint(
            value = { "post: methodDeclaration.parameters().size>=methodDeclaration.parameters().size@pre+additionalParameters.size" })
    private static void addAdditionalParameters(
            Collection<VariableDeclarationStatement> additionalParameters,
            AST ast, MethodDeclaration methodDeclaration) {
        // PRE carries the value recorded by the pre-check to the post-check at the end. Both run
        // only with assertions enabled, and otherwise the map stays empty.
        Map<String, OclRoot> PRE = new HashMap<String, OclRoot>();
        assert assertPreCondition_28c2d90e_for_method_addAdditionalParameters(
                additionalParameters, ast, methodDeclaration, PRE) : "OCL-Assertion violated: (preparation for)post: methodDeclaration.parameters().size>=methodDeclaration.parameters().size@pre+additionalParameters.size";

        // Iterate over all AdditionalParameters and push their names and
        // types to methodDeclaration
        if (additionalParameters != null && additionalParameters.size() > 0) {
            // Each declared variable becomes one parameter with the name and type of its
            // declaration, so "int a, b;" adds the parameters int a and int b. Both are copied
            // because the originals remain in the asserted method's body.
            for (VariableDeclarationStatement param : additionalParameters) {
                for (VariableDeclarationFragment fragment : (Iterable<VariableDeclarationFragment>) param
                        .fragments()) {
                    SingleVariableDeclaration paramDecl = ast
                            .newSingleVariableDeclaration();
                    paramDecl
                            .setName((SimpleName) ASTNode.copySubtree(
                                    ast, fragment.getName()));
                    paramDecl.setType((Type) ASTNode.copySubtree(ast, param
                            .getType()));
                    methodDeclaration.parameters().add(paramDecl);
                }
            }
        }

        // The post-check compares the current parameter count with the count recorded before the
        // loop plus the number of declaration statements in additionalParameters.
        assert assertPostCondition_53dea9fd_for_method_addAdditionalParameters(
                additionalParameters, ast, methodDeclaration, PRE) : "OCL-Assertion violated: post: methodDeclaration.parameters().size>=methodDeclaration.parameters().size@pre+additionalParameters.size";
    }

    /**
     * Inserts a method into the class that checks the postcondition for a
     * returned value and returns that value. Nothing is inserted if the class
     * already contains such a method.
     * 
     * @param assertedMethod
     *            - the method we want to assert a postcondition for
     */
    private void insertMethodToCheckReturnValue(TypeDeclaration classType,
            MethodDeclaration assertedMethod, String ocl, char[] javaSource,
            String resultVariableName,
            Collection<VariableDeclarationStatement> additionalParameters,
            ASSERTIONSTYLE myStyle) {
        // The generated helper takes the asserted method's parameters, then any additional
        // parameters, then returnValue, and after the check it returns returnValue unchanged. The
        // name uses ASSERTRESULTMETHODNAMEFORMAT, for example
        // "assertPostCondition_ff_for_return_values_of_method_bar" for a hash of 255 and method
        // bar.
        AST ast = classType.getAST();
        StringBuffer sb = new StringBuffer();
        ASSERTRESULTMETHODNAMEFORMAT.format(new Object[] {
                Integer.toHexString(ocl.hashCode()),
                assertedMethod.getName().getFullyQualifiedName() }, sb, null);
        SimpleName checkReturnValueMethodName = ast.newSimpleName(sb.toString());
        MethodDeclaration methodDeclaration = ast.newMethodDeclaration();
        methodDeclaration.setName(checkReturnValueMethodName);
        // The helper's return type and its last parameter both copy the asserted method's return
        // type, so whatever a return statement yields passes through with its type unchanged.
        methodDeclaration.setReturnType2(copyType(assertedMethod
                .getReturnType2()));
        if (Modifier.isStatic(assertedMethod.getModifiers())) {
            methodDeclaration.modifiers().clear();
            methodDeclaration.modifiers().addAll(
                    ast.newModifiers(assertedMethod.getModifiers()
                            | Modifier.STATIC));
        }

        Javadoc methodJavadoc = JDTfactory.createJavadoc(ast,
                "This method checks the OCL postcondition <b/>\n" + "'" + ocl
                        + "'<b/> \n" + "for method "
                        + assertedMethod.getName().getFullyQualifiedName());
        methodDeclaration.setJavadoc(methodJavadoc);

        // parameters are the parameters of "assertedMethod"
        Iterator<SingleVariableDeclaration> iter = assertedMethod.parameters()
                .iterator();
        while (iter.hasNext()) {
            SingleVariableDeclaration param = iter.next();
            String identifier = param.getName().getIdentifier();
            SingleVariableDeclaration paramDecl = ast
                    .newSingleVariableDeclaration();
            paramDecl.setName(ast.newSimpleName(identifier));
            paramDecl.setType(copyType(param.getType()));
            methodDeclaration.parameters().add(paramDecl);
        }
        if (additionalParameters != null) {
            addAdditionalParameters(additionalParameters, ast,
                            methodDeclaration);
        }
        // The name returnValue is fixed: the early-exit prefix below, the final return and the
        // HANDLER arguments built in createCheck all refer to it by this name.
        String identifier = "returnValue";
        SingleVariableDeclaration paramDecl = ast.newSingleVariableDeclaration();
        paramDecl.setName(ast.newSimpleName(identifier));
        paramDecl.setType(copyType(assertedMethod.getReturnType2()));
        methodDeclaration.parameters().add(paramDecl);

        char[] assertionSource = javaSource;

        // In JAVA style the prefix makes the helper return returnValue at once when the JVM runs
        // without assertions, so the condition code is not evaluated. The assignment inside assert
        // only executes when assertions are enabled.
        if (myStyle.equals(ASSERTIONSTYLE.JAVA)) {
            // add code to  check whether assertions are enabled and return
            StringBuffer code = new StringBuffer(new String(javaSource));
            // The prefix goes in front of the condition code because its early return must come
            // before any statement of the condition runs.
            code.insert(0,
                            "boolean assertionsEnabled = false;\n" +
                            "assert (assertionsEnabled = true) == true;" +
                            "if (!assertionsEnabled) {\n   return returnValue\n;}\n");
            assertionSource = code.toString().toCharArray();
        }
        Block body = JDTSourceIntrospector.getStatements(assertionSource);
        body = (Block) ASTNode.copySubtree(ast, body);

        methodDeclaration.setBody(body);

        // This helper has no try-catch and no fallback for a null resultVariableName. The result
        // variable is required here, and exceptions from the condition code reach the caller of
        // the asserted method.
        MethodInvocation callIsTrue = ast.newMethodInvocation();
        callIsTrue.setExpression(ast.newSimpleName(resultVariableName));
        callIsTrue.setName(ast.newSimpleName("isTrue"));

        // we use the helper-method to create the assertStatement
        Statement assertStatement =
                createCheck(ocl, callIsTrue, false, assertedMethod, myStyle);
        // The check follows the condition code and is itself followed by "return returnValue", so
        // with the check active the order is: evaluate, check, return.
        body.statements().add(assertStatement);
        ReturnStatement returnStatement =  ast.newReturnStatement();
        returnStatement.setExpression(ast.newSimpleName("returnValue"));
        body.statements().add(returnStatement);
        // As for the boolean helper, an existing method reported by containsMethod makes this one
        // be dropped.
        if (JDTSourceIntrospector.containsMethod(classType,
                methodDeclaration))
            return;

        classType.bodyDeclarations().add(methodDeclaration);
    }

    /**
     * @post: assertedMethod.getBody().statements().size>=assertedMethod@pre.getBody().statements().size
     */
    @Constraint(
            value = { "post: assertedMethod.getBody().statements().size>=assertedMethod@pre.getBody().statements().size" })
    private Collection<VariableDeclarationStatement> insertCallToAssertPreConditions(
            TypeDeclaration classType, MethodDeclaration assertedMethod,
            String ocl, String additionalDefinition, ASSERTIONSTYLE myStyle) {
        // PRE and the pre-check serve the annotated postcondition. The method's result is routed
        // through the post-check helper, which returns retval unchanged.
        Map<String, OclRoot> PRE = new HashMap<String, OclRoot>();
        Collection<VariableDeclarationStatement> retval = null;

        assert assertPreCondition_1501a453_for_method_insertCallToAssertPreConditions(
                classType, assertedMethod, ocl, additionalDefinition, myStyle,
                PRE) : "OCL-Assertion violated: (preparation for)post: assertedMethod.getBody().statements().size>=assertedMethod@pre.getBody().statements().size";
        if (assertedMethod == null) {
            throw new IllegalArgumentException(
                    "null parameter assertedMethod in '"
                            + classType.getName().getIdentifier()
                            + "' given!");
        }
        // A method without a body, such as an abstract or interface method, cannot take a check
        // and is rejected with its source in the message.
        if (assertedMethod.getBody() == null) {
            throw new IllegalArgumentException("assertedMethod '"
                            + classType.getName().getIdentifier() + "'.'"
                            + assertedMethod.getName().getIdentifier()
                            + "' has no body! assertedMethod=\n"
                            + assertedMethod);
        }
        if (assertedMethod.getBody().statements() == null) {
            throw new IllegalArgumentException("assertedMethod '"
                            + classType.getName().getIdentifier() + "'.'"
                            + assertedMethod.getName().getIdentifier()
                            + "'has a body with no statements! assertedMethod=\n"
                            + assertedMethod);
        }
        AST ast = classType.getAST();
        StringBuffer sb = new StringBuffer();
        // Built with the same format and arguments as the "Pre" helper in
        // insertMethodToAssertCondition, so the call matches the inserted method's name.
        ASSERTMETHODNAMEFORMAT.format(new Object[] { "Pre",
                Integer.toHexString(ocl.hashCode()),
                assertedMethod.getName().getFullyQualifiedName() }, sb, null);
        SimpleName assertPreconditionsMethodName = ast.newSimpleName(sb
                .toString());
        // position is the index where the inserted code starts: the definitions go there first and
        // the check right after them.
        int position = 0;
        // the check has to follow an explicit this(...) call in constructors
        if (assertedMethod.isConstructor()
                && assertedMethod.getBody().statements().size() > 0) {
            Statement firstStatement = (Statement) assertedMethod.getBody()
                    .statements().get(0);
            if (firstStatement instanceof ConstructorInvocation) {
                position++;
            }

        }
        // Example: position 1 and additionalDefinition "int a; int b;" put the declarations at
        // indexes 1 and 2. position then becomes 3 and the check goes to index 3, so the condition
        // can read a and b.
        if (additionalDefinition != null) {
            retval = insertDefinition(assertedMethod,
                    additionalDefinition.toCharArray(), position);
            position += retval.size();
        }
        // The declared variables are passed as extra arguments after the method's own parameters.
        // This matches the extra parameters that the PRE branch of addCodeFragment gives the
        // helper.
        MethodInvocation callToAssertMethod = createCheckMethodInvocation(
                        assertedMethod, ast, assertPreconditionsMethodName, retval);
        // pre=true makes EXCEPTION style throw IllegalArgumentException and JASS style throw
        // PreconditionException.
        Statement assertStatement =
                createCheck(ocl, callToAssertMethod, true, assertedMethod, myStyle);
        assertedMethod.getBody().statements().add(position, assertStatement);

        // Returns retval, the inserted declarations, or null when additionalDefinition is null.
        // With assertions on, the wrapper also checks that the body's statement count did not
        // fall.
        return assertPostCondition_e01423c2_for_return_values_of_method_insertCallToAssertPreConditions(
                classType, assertedMethod, ocl, additionalDefinition, myStyle,
                PRE, retval);
    }

    /**
     * Insert calls to assert-postcondition methods: before each return of a
     * void method, around each returned value of a non-void method and at the
     * end of a void method without a final return.
     * 
     * @param assertedMethod
     *            - the target-method we want to assert the postcondition for
     * @param ocl
     *            - the ocl-postcondition
     * @param javaSource
     *            - the java-code checking the postcondition
     * @param resultVariableName
     * @param additionalParameter
     *            - additional parameter to call the method with (and that were
     *            added when instering the definition)
     */
    private void insertCallToAssertPostConditions(TypeDeclaration classType,
            MethodDeclaration assertedMethod, String ocl, char[] javaSource,
            String resultVariableName,
            Collection<VariableDeclarationStatement> additionalParameter,
            ASSERTIONSTYLE myStyle) {
        if (assertedMethod == null) {
            throw new IllegalArgumentException(
                    "null parameter assertedMethod given!");
        }
        AST ast = classType.getAST();
        StringBuffer sb = new StringBuffer();
        // Built with the same format and arguments that insertMethodToAssertCondition uses for
        // type "Post", so every call below names the inserted helper.
        ASSERTMETHODNAMEFORMAT
                .format(new Object[] { "Post", Integer.toHexString(ocl.hashCode()),
                        assertedMethod.getName().getFullyQualifiedName() },
                        sb,
                        null);
        SimpleName assertPostconditionsMethodName = ast.newSimpleName(sb
                .toString());
        // All returns are collected first and then handled by kind: in a void method a check goes
        // before each return, and in a value-returning method each return expression is wrapped.
        Collection<ReturnStatement> returnStatements = JDTSourceIntrospector
                .getReturnStatements(assertedMethod);
        boolean returnsVoid = returnsVoid(assertedMethod);
        // The two flags make each kind of helper be built only once per call of this method,
        // however many returns there are.
        boolean valueMethodInserted = false;
        boolean voidMethodInserted = false;
        // Counted before any change to the body and consulted only at the end, to decide whether a
        // void method without a final return may get a check appended as its last statement.
        int countReturnAndThrows = JDTSourceIntrospector.countReturnAndThrows(
                assertedMethod.getBody(), "OCL-Assertion violated:");
        Iterator<ReturnStatement> iterReturnStatements = returnStatements.iterator();
        // for each of the returns, add check before it
        while (iterReturnStatements.hasNext()) {
            ReturnStatement returnSt = iterReturnStatements.next();
            if (returnsVoid) {
                // Check whether this return statement is in our
                // assertedMethod or an
                // nested classes method!
                MethodDeclaration declaringMethod = JDTSourceIntrospector
                        .getMethodDeclaration(returnSt);
                // A return whose declaring method is not assertedMethod, compared by identity,
                // gets no check; only a stack trace is printed.
                if (declaringMethod != assertedMethod) {
                    new Exception("internal error, JDTSourceIntrospector.getReturnStatements returned a return-statement that is not directly in the method we asked for. "
                                    + "assertedMethod = "
                                    + assertedMethod.getName().getIdentifier()
                                    + "!= test="
                                    + declaringMethod.getName()
                                            .getIdentifier())
                            .printStackTrace();
                } else { // returnStatement is really inside our
                        // assertedMethod,
                    if (!voidMethodInserted) {
                        // The helper is inserted before the first call to it is built, once per
                        // call of this method.
                        insertMethodToAssertCondition(classType,
                                assertedMethod, javaSource, resultVariableName,
                                ocl, "Post", additionalParameter);
                        voidMethodInserted = true;
                    }
                    // create method-invocation to previously inserted method
                    MethodInvocation callToAssertMethod = createCheckMethodInvocation(
                                            assertedMethod,
                                            ast,
                                            copySimpleName(assertPostconditionsMethodName),
                                            additionalParameter);
                    // A fresh invocation with a copied name is made for each return, because a
                    // check node can be attached at only one place in the tree.
                    Statement assertStatement =
                            createCheck(ocl, callToAssertMethod, false, assertedMethod, myStyle);
                    // insert check-statement before the return-statement; a return that stands
                    // in no statement list, as in "if (b) return;", is put into a block first
                    if (!returnSt.getLocationInParent().isChildListProperty()) {
                        // Example: in "if (done) return;" the return is the if's then-statement,
                        // not a list element. It is replaced by a new block holding it, which
                        // gives "if (done) { check; return; }".
                        Block enclosingBlock = ast.newBlock();
                        // Setting the property first detaches the return from its old place. Only
                        // then can it be added to the block, since JDT refuses nodes that still
                        // have a parent.
                        returnSt.getParent().setStructuralProperty(returnSt.getLocationInParent(), enclosingBlock);
                        enclosingBlock.statements().add(returnSt);
                    }
                    // After the wrap, the return's location is always a statement list, so one
                    // lookup serves both cases. Inserting at the return's index moves the return
                    // one place down, behind the check.
                    List<Statement> statementList = (List<Statement>) returnSt.getParent()
                            .getStructuralProperty(returnSt.getLocationInParent());
                    int index = statementList.indexOf(returnSt);
                    statementList.add(index, assertStatement);
                }
            } else { // return something
            // Insert method to check the returnValue!
                if (!valueMethodInserted) {
                    // Built once, from the first value-returning statement; later returns only get
                    // their expression rewritten.
                    insertMethodToCheckReturnValue(classType,
                                    assertedMethod, ocl, javaSource, resultVariableName, additionalParameter, myStyle);
                    valueMethodInserted = true;
                }
                // add check of returned value to returnStatment
                Expression oldReturnExpression = returnSt.getExpression();
                // The expression is copied because it is still the return statement's child and is
                // about to become an argument of the new call.
                oldReturnExpression = (Expression) ASTNode.copySubtree(ast,
                        oldReturnExpression);
                StringBuffer sb2 = new StringBuffer();
                ASSERTRESULTMETHODNAMEFORMAT.format(new Object[] {
                        Integer.toHexString(ocl.hashCode()),
                        assertedMethod.getName().getFullyQualifiedName() },
                                sb2,
                                null);

                // Built with the same format and arguments as the helper's own name in
                // insertMethodToCheckReturnValue. SimpleName.toString yields the identifier, which
                // is then compared with the existing call's name.
                SimpleName checkReturnValueMethodName = ast.newSimpleName(sb2
                        .toString());
                // skip returns already wrapped by the check
                if (!(oldReturnExpression instanceof MethodInvocation)
                        || !((MethodInvocation) oldReturnExpression).getName()
                                .getIdentifier().equals(
                                        checkReturnValueMethodName.toString())) {
                    // Example: "return x;" in method bar with parameters p1 and p2 and a hash of
                    // 255 becomes "return
                    // assertPostCondition_ff_for_return_values_of_method_bar(p1, p2, x);". A later
                    // pass recognises that call by its name and leaves it as it is.
                    MethodInvocation callToAssertMethod = createCheckMethodInvocation(
                                            assertedMethod,
                                            ast,
                                            copySimpleName(checkReturnValueMethodName),
                                            additionalParameter);
                    // The returned expression is the last argument, which matches returnValue as
                    // the helper's last parameter.
                    callToAssertMethod.arguments()
                            .add(oldReturnExpression);
                    returnSt.setExpression(callToAssertMethod);
                }
            }
        }
        List statements = assertedMethod.getBody().statements();
        // void and no return at end - add additional (normal) assertion
        if (returnsVoid && !isLastStatementAReturn(statements)) {
            // A method whose returns were all skipped, or that had none, has no "Post" helper yet.
            // It is inserted here for both the appended check and the reported case.
            if (!voidMethodInserted) {
                insertMethodToAssertCondition(classType,
                        assertedMethod, javaSource, resultVariableName,
                        ocl, "Post", additionalParameter);
            }
            // A check is appended at the end only when countReturnAndThrows reported zero for the
            // original body. Otherwise the end of the body need not be where control leaves, and a
            // message on standard error asks for manual correction.
            if (countReturnAndThrows == 0) { // void and no return in body
                                                // found, insert check as LAST
                                                // statement
                MethodInvocation callToAssertMethod = createCheckMethodInvocation(
                                                assertedMethod, ast,
                                                copySimpleName(assertPostconditionsMethodName), additionalParameter);

                // we use the helper-method to create the assertStatement
                Statement assertStatement =
                        createCheck(ocl, callToAssertMethod, false, assertedMethod, myStyle);
                // Appending after the last statement makes the check run when control falls off
                // the end of the void method.
                assertedMethod.getBody().statements().add(assertStatement);
            } else {
                // inform about manual necessarity to
                // correct the postcondition!
                System.err
                        .println(Messages
                                .getString(
                                        "AbstractOCLCodeGenerator.Problem-NotInsertingCheckAsLastStatement",
                                        assertedMethod.getName().getFullyQualifiedName(),
                                        classType.getName().getIdentifier()));
            }
        }
    }

    /**
     * @param assertedMethod
     * @return true, if the method has no return type or returns void
     */
    private boolean returnsVoid(MethodDeclaration assertedMethod) {
        // A missing return type counts as void, as does the primitive void, and in both cases
        // postconditions take the void path without returnValue.
        return assertedMethod.getReturnType2() == null
                || (assertedMethod.getReturnType2().isPrimitiveType() && ((PrimitiveType) assertedMethod
                        .getReturnType2()).getPrimitiveTypeCode().equals(
                                PrimitiveType.VOID));
    }

    /**
     * searches the given statements backwards, skipping comments, for a
     * return-statement.
     * 
     * @param statements
     *            - to be searched for non-comment-statements
     * @return true, if a returnStatement is found after the last
     *         non-comment-statement
     */
    private boolean isLastStatementAReturn(List statements) {

        // Scans from the end. Example: for [x = 1; return;] the scan meets the return first and
        // yields true; for [return; x = 1;] it meets x = 1 and yields false; an empty list yields
        // false.
        for (int i = statements.size() - 1; i > 0; i--) {

            if (statements.get(i) instanceof ReturnStatement) {
                return true;
            } else if (!(statements.get(i) instanceof Comment)) { // other
                                                // statement found
                return false;
            }
        }
        return false;
    }

    /**
     * Creates a statement checking the given expression in the given
     * assertion-style and reporting the given condition if it fails.
     * 
     * @param ocl
     *            - given condition
     * @param check
     *            - the expression to be checked for truth of condition
     * @param pre
     *            - flag, true=precondition, false=postcondition
     * @param assertedMethod
     *            - the method to be asserted
     * @param myStyle
     *            - the assertion-style to use
     * @return the created check-statement
     */
    private Statement createCheck(String ocl, Expression check, boolean pre,
            MethodDeclaration assertedMethod, ASSERTIONSTYLE myStyle) {
        // Every style except JAVA negates the check and acts when it is false; JAVA hands the
        // un-negated expression to an assert statement. The check node is attached inside the
        // result, so each call needs a fresh expression.
        AST ast = assertedMethod.getAST();
        // The message starts with "OCL-Assertion violated: ", the same prefix that
        // insertCallToAssertPostConditions passes to countReturnAndThrows.
        String errorMessage = "OCL-Assertion violated: " + ocl;
        PrefixExpression notExpr = null;
        switch (myStyle) {
        case HANDLER:
            // if (!(check).isTrue)) {handler(ocl,<args>, result);}
            notExpr = ast.newPrefixExpression();
            notExpr.setOperator(PrefixExpression.Operator.NOT);
            notExpr.setOperand(check);

            // Example: a post-check of int count(String s) with ocl "post: result>0" becomes "if
            // (!check) { org.brilatia.ConstraintFailedHandlerManager.handleConstraintFailed("post:
            // result>0", <type name>, "count", s, returnValue); }".
            IfStatement ifStatement = ast.newIfStatement();
            ifStatement.setExpression(notExpr);
            Block block = ast.newBlock();
            ifStatement.setThenStatement(block);
            MethodInvocation handlerCall = ast.newMethodInvocation();
            handlerCall.setName(ast.newSimpleName("handleConstraintFailed"));
            // The qualified class name comes from the class literal, so the generated call needs
            // no import.
            handlerCall.setExpression(ast.newName(
                            ConstraintFailedHandlerManager.class.getName()));
            StringLiteral typeName = ast.newStringLiteral();
            StringLiteral oclString = ast.newStringLiteral();
            StringLiteral methodName = ast.newStringLiteral();
            oclString.setLiteralValue(ocl);
            typeName.setLiteralValue(JDTSourceIntrospector.
                            getFullyQualifiedTypeName(
                            JDTSourceIntrospector.getTypeDeclaration(
                                    assertedMethod)));
            methodName.setLiteralValue(
                            assertedMethod.getName().getIdentifier());
            handlerCall.arguments().add(oclString);
            handlerCall.arguments().add(typeName);
            handlerCall.arguments().add(methodName);
            // The method's own parameters are passed by name after the three strings, so the
            // handler sees the argument values at the point of failure.
            for (SingleVariableDeclaration param :
                (Iterable<SingleVariableDeclaration>)
                assertedMethod.parameters()) {
                handlerCall.arguments().add(
                                ast.newSimpleName(
                                        param.getName().getIdentifier()));
            }
            // returnValue exists only in the return-value helper, which is where this path runs
            // for non-void post-checks. Void post-checks and all pre-checks therefore omit it.
            if (!pre
                    && !returnsVoid(assertedMethod)) {
                handlerCall.arguments().add(
                                ast.newSimpleName("returnValue"));
            }
            block.statements().add(ast.newExpressionStatement(handlerCall));
            return ifStatement;
        case EXCEPTION:
            notExpr = ast.newPrefixExpression();
            notExpr.setOperator(PrefixExpression.Operator.NOT);
            notExpr.setOperand(check);
            // pre selects IllegalArgumentException and post selects IllegalStateException as the
            // thrown type.
            return JDTfactory.createConditionalThrowsStatement(ast,
                    notExpr, errorMessage,
                    ast.newSimpleName(pre ? "IllegalArgumentException"
                            : "IllegalStateException"));
        case JAVA:
            // The generated assert is skipped at run time unless the JVM enables assertions.
            return JDTfactory.createAssertStatement(ast,
                    check, errorMessage);
        case SYSTEMERR:
            notExpr = ast.newPrefixExpression();
            notExpr.setOperator(PrefixExpression.Operator.NOT);
            notExpr.setOperand(check);
            return JDTfactory.createConditionalSystemErrorOutput(ast,
                    notExpr, errorMessage);
        case COMMONGLOGERR:
            notExpr = ast.newPrefixExpression();
            notExpr.setOperator(PrefixExpression.Operator.NOT);
            notExpr.setOperand(check);
            // The three logging styles differ only in the level name passed to JDTfactory:
            // "error", "warn" or "debug".
            return JDTfactory.createConditionalCommonsLogger(ast,
                            notExpr, errorMessage, "error");
        case COMMONGLOGWARN:
            notExpr = ast.newPrefixExpression();
            notExpr.setOperator(PrefixExpression.Operator.NOT);
            notExpr.setOperand(check);
            return JDTfactory.createConditionalCommonsLogger(ast,
                            notExpr, errorMessage, "warn");
        case COMMONGLOGDEBUG:
            notExpr = ast.newPrefixExpression();
            notExpr.setOperator(PrefixExpression.Operator.NOT);
            notExpr.setOperand(check);
            return JDTfactory.createConditionalCommonsLogger(ast,
                            notExpr, errorMessage, "debug");
        case JASS:
            notExpr = ast.newPrefixExpression();
            notExpr.setOperator(PrefixExpression.Operator.NOT);
            notExpr.setOperand(check);
            // Dotted names passed to newName build qualified names, so the jass exception types
            // need no import.
            return JDTfactory.createConditionalThrowsStatement(ast,
                    notExpr, errorMessage,
                    ast
                            .newName(pre ? "jass.runtime.PreconditionException"
                                    : "jass.runtime.PostconditionException"));
        default:
            // Reached only for an ASSERTIONSTYLE constant with no case above.
            throw new IllegalStateException(
                    "Illegal Assertion-Style '" + getAssertionStyle()
                            + "' configured!");
        }
    }

    /**
     * Create a new Method-Invocation with the name
     * assertPreconditionsMethodName calling this method with the same var names
     * as assertedMethods parameters var-names are the variables in assetedMethod
     * and the additional parameters
     * 
     * @post: result.getName().toString() = assertPreconditionsMethodName@pre.toString()
     */
    @Constraint(
            value = { "post: result.getName().toString() = assertPreconditionsMethodName@pre.toString()" })
    private static MethodInvocation createCheckMethodInvocation(
            MethodDeclaration assertedMethod, AST ast,
            SimpleName assertPreconditionsMethodName,
            Collection<VariableDeclarationStatement> additionalParameter) {
        // The given name node is attached directly, so it must not already have a parent; callers
        // pass a freshly created name or a copySimpleName copy.
        Map<String, OclRoot> PRE = new HashMap<String, OclRoot>();

        assert assertPreCondition_cc026b47_for_method_createCheckMethodInvocation(
                assertedMethod, ast, assertPreconditionsMethodName,
                additionalParameter, PRE) : "OCL-Assertion violated: (preparation for)post: result.getName().toString() = assertPreconditionsMethodName@pre.toString()";
        if (assertPreconditionsMethodName == null)
            throw new IllegalArgumentException("null parameter "
                            + "'assertPreconditionsMethodName' given!");
        if (assertedMethod == null)
            throw new IllegalArgumentException("null parameter "
                            + "'assertedMethod' given!");
        MethodInvocation callToAssertMethod = ast.newMethodInvocation();
        callToAssertMethod.setName(assertPreconditionsMethodName);
        // The arguments are new SimpleNames spelling the asserted method's parameter names. The
        // invocation therefore only resolves where those parameters are in scope: inside the
        // asserted method or inside a helper that repeats them.
        Iterator<SingleVariableDeclaration> iter = assertedMethod.parameters()
                .iterator();
        while (iter.hasNext()) {
            SingleVariableDeclaration param = iter.next();
            String identifier = param.getName().getIdentifier();
            callToAssertMethod.arguments().add(ast.newSimpleName(identifier));
        }
        if (additionalParameter != null && additionalParameter.size() > 0) {
            // Iterate over all AdditionalParameters and pass their names
            // as arguments
            for (VariableDeclarationStatement param : additionalParameter) {
                // Names are copied from the declaration fragments, which stay where they are, so
                // "int a, b;" passes a and b in that order.
                for (VariableDeclarationFragment fragment : (Iterable<VariableDeclarationFragment>) param
                        .fragments()) {
                    callToAssertMethod.arguments().add(
                            ASTNode.copySubtree(ast, fragment.getName()));
                }
            }
        }
        // The post-check wrapper returns callToAssertMethod unchanged.
        return assertPostCondition_cd87a8b6_for_return_values_of_method_createCheckMethodInvocation(
                assertedMethod, ast, assertPreconditionsMethodName,
                additionalParameter, PRE, callToAssertMethod);
    }

    /**
     * @return the configured assertion-style
     */
    @Constraint(value = "post: myAssertionStyle=result", assertionStyle = "java")
    public final ASSERTIONSTYLE getAssertionStyle() {
        // The value passes through a post-check helper that, with assertions on, compares it with
        // myAssertionStyle and returns it unchanged.
        return assertPostCondition_a5959719_for_return_values_of_method_getAssertionStyle(
                myAssertionStyle);
    }

    /**
     * @param assertionStyle
     *            - the nonnull assertion-style to use
     */
    @Constraint(value = "post: myAssertionStyle=assertionStyle")
    public final void setAssertionStyle(ASSERTIONSTYLE assertionStyle) {
        // Null is rejected, so the field, which starts as JAVA, stays non-null through this
        // setter.
        if (assertionStyle == null) {
            throw new IllegalArgumentException("null assertion-style given!");
        }
        myAssertionStyle = assertionStyle;
    }

    private static boolean assertPreCondition_cc026b47_for_method_createCheckMethodInvocation(
            MethodDeclaration assertedMethod, AST ast,
            SimpleName assertPreconditionsMethodName,
            Collection<VariableDeclarationStatement> additionalParameter,
            Map<String, OclRoot> PRE) {
        try {
            OclAnyImpl tudOclNode3 = null;
            tudOclNode3 = Ocl.toOclAnyImpl(Ocl.getFor(assertPreconditionsMethodName));
            Ocl.toOclAnyImpl(Ocl.getFor(null));
            Ocl.toOclAnyImpl(Ocl.getFor(assertedMethod));
            Ocl.toOclAnyImpl(Ocl.getFor(ast));
            Ocl.toOclAnyImpl(Ocl.getFor(assertPreconditionsMethodName));
            Ocl.toOclCollection(Ocl.getFor(additionalParameter));
            OclAnyImpl tudOclResult0 = new OclAnyImpl(0,
                    "created by JavaCodeGenerator");
            OclAnyImpl tudOclNode1 = Ocl.toOclAnyImpl(tudOclResult0
                    .getFeature("getName", null));
            OclString tudOclNode2 = Ocl.toOclString(tudOclNode1.getFeature(
                    "toString", null));
            OclString tudOclNode4 = Ocl.toOclString(tudOclNode3.getFeature(
                    "toString", null));
            // The comparison result here is not used: the method returns true unless an exception
            // occurs, and only the stored value matters.
            tudOclNode2.isEqualTo(tudOclNode4);
            PRE.put("tudOclNode3", tudOclNode3);
            return true;
        } catch (Exception exception82479283471234) {
            exception82479283471234.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the check only when assertions are enabled, detected by the assignment inside assert,
     * and returns returnValue unchanged either way. Exceptions from the OCL evaluation are not
     * caught here, unlike in the boolean pre-check helpers.
     */
    private static MethodInvocation assertPostCondition_cd87a8b6_for_return_values_of_method_createCheckMethodInvocation(
            MethodDeclaration assertedMethod, AST ast,
            SimpleName assertPreconditionsMethodName,
            Collection<VariableDeclarationStatement> additionalParameter,
            Map<String, OclRoot> PRE, MethodInvocation returnValue) {
        boolean assertionsEnabled = false;
        assert (assertionsEnabled = true) == true;
        if (!assertionsEnabled) {
            return returnValue;
        }
        // The key must match the one used by PRE.put in the matching pre-check.
        OclAnyImpl tudOclNode3 = (OclAnyImpl) PRE.get("tudOclNode3");
        Ocl.toOclAnyImpl(Ocl.getFor(null));
        Ocl.toOclAnyImpl(Ocl.getFor(assertedMethod));
        Ocl.toOclAnyImpl(Ocl.getFor(ast));
        Ocl.toOclAnyImpl(Ocl.getFor(assertPreconditionsMethodName));
        Ocl.toOclCollection(Ocl.getFor(additionalParameter));
        OclAnyImpl tudOclResult0 = Ocl.toOclAnyImpl(Ocl.getFor(returnValue));
        OclAnyImpl tudOclNode1 = Ocl.toOclAnyImpl(tudOclResult0.getFeature(
                "getName", null));
        OclString tudOclNode2 = Ocl.toOclString(tudOclNode1.getFeature(
                "toString", null));
        OclString tudOclNode4 = Ocl.toOclString(tudOclNode3.getFeature(
                "toString", null));
        OclBoolean tudOclNode5 = tudOclNode2.isEqualTo(tudOclNode4);
        // A false comparison raises AssertionError with the quoted postcondition.
        assert tudOclNode5.isTrue() : "OCL-Assertion violated: post: result.getName().toString() = assertPreconditionsMethodName@pre.toString()";
        return returnValue;
    }

    /**
     * Compares the field myAssertionStyle, read through the wrapper of this, with the value being
     * returned.
     */
    ASSERTIONSTYLE assertPostCondition_a5959719_for_return_values_of_method_getAssertionStyle(
            ASSERTIONSTYLE returnValue) {
        boolean assertionsEnabled = false;
        assert (assertionsEnabled = true) == true;
        if (!assertionsEnabled) {
            return returnValue;
        }
        OclAnyImpl tudOclNode0 = Ocl.toOclAnyImpl(Ocl.getFor(this));
        OclAnyImpl tudOclResult0 = Ocl.toOclAnyImpl(Ocl.getFor(returnValue));
        OclAnyImpl tudOclNode1 = Ocl.toOclAnyImpl(tudOclNode0
                .getFeature("myAssertionStyle"));
        OclBoolean tudOclNode2 = tudOclNode1.isEqualTo(tudOclResult0);
        assert tudOclNode2.isTrue() : "OCL-Assertion violated: post: myAssertionStyle=result";
        return returnValue;
    }

    /**
     * Evaluates "type.toString().size>0": the size of the printed type is compared with OclInteger
     * 0. Any exception during evaluation is printed and counts as false.
     */
    boolean assertPreCondition_b4373e81_for_method_addCodeFragment(
            TypeDeclaration type, MethodDeclaration method,
            CodeFragment fragment, String ocl,
            Collection<VariableDeclarationStatement> additionalVariables,
            String additionalDefinition, ASSERTIONSTYLE myStyle) {
        try {
            Ocl.toOclAnyImpl(Ocl.getFor(this));
            OclAnyImpl tudOclOpPar0 = Ocl.toOclAnyImpl(Ocl.getFor(type));
            Ocl.toOclAnyImpl(Ocl.getFor(method));
            Ocl.toOclAnyImpl(Ocl.getFor(fragment));
            Ocl.toOclString(Ocl.getFor(ocl));
            Ocl.toOclCollection(Ocl.getFor(additionalVariables));
            Ocl.toOclString(Ocl.getFor(additionalDefinition));
            Ocl.toOclAnyImpl(Ocl.getFor(myStyle));
            OclString tudOclNode1 = Ocl.toOclString(tudOclOpPar0.getFeature(
                    "toString", null));
            OclInteger tudOclNode2 = tudOclNode1.size();
            OclInteger tudOclNode3 = new OclInteger(0);
            OclBoolean tudOclNode4 = tudOclNode2.isGreaterThan(tudOclNode3);
            return tudOclNode4.isTrue();
        } catch (Exception exception82479283471234) {
            exception82479283471234.printStackTrace();
            return false;
        }
    }

    /**
     * Evaluates "type.getName().getLength()>0" by asking the type's wrapper for getName and then
     * getLength, and comparing the result with 0.
     */
    boolean assertPreCondition_cd715df8_for_method_addCodeFragment(
            TypeDeclaration type, MethodDeclaration method,
            CodeFragment fragment, String ocl,
            Collection<VariableDeclarationStatement> additionalVariables,
            String additionalDefinition, ASSERTIONSTYLE myStyle) {
        try {
            Ocl.toOclAnyImpl(Ocl.getFor(this));
            OclAnyImpl tudOclOpPar0 = Ocl.toOclAnyImpl(Ocl.getFor(type));
            Ocl.toOclAnyImpl(Ocl.getFor(method));
            Ocl.toOclAnyImpl(Ocl.getFor(fragment));
            Ocl.toOclString(Ocl.getFor(ocl));
            Ocl.toOclCollection(Ocl.getFor(additionalVariables));
            Ocl.toOclString(Ocl.getFor(additionalDefinition));
            Ocl.toOclAnyImpl(Ocl.getFor(myStyle));
            OclAnyImpl tudOclNode1 = Ocl.toOclAnyImpl(tudOclOpPar0.getFeature(
                    "getName", null));
            OclInteger tudOclNode2 = Ocl.toOclInteger(tudOclNode1.getFeature(
                    "getLength", null));
            OclInteger tudOclNode3 = new OclInteger(0);
            OclBoolean tudOclNode4 = tudOclNode2.isGreaterThan(tudOclNode3);
            return tudOclNode4.isTrue();
        } catch (Exception exception82479283471234) {
            exception82479283471234.printStackTrace();
            return false;
        }
    }

    /**
     * Static counterpart of the checks above for copyType; it compares the size of t's printed
     * form with 0.
     */
    private static boolean assertPreCondition_60cd7dfe_for_method_copyType(Type t) {
        try {
            Ocl.toOclAnyImpl(Ocl.getFor(null));
            OclAnyImpl tudOclOpPar0 = Ocl.toOclAnyImpl(Ocl.getFor(t));
            OclString tudOclNode1 = Ocl.toOclString(tudOclOpPar0.getFeature(
                    "toString", null));
            OclInteger tudOclNode2 = tudOclNode1.size();
            OclInteger tudOclNode3 = new OclInteger(0);
            OclBoolean tudOclNode4 = tudOclNode2.isGreaterThan(tudOclNode3);
            return tudOclNode4.isTrue();
        } catch (Exception exception82479283471234) {
            exception82479283471234.printStackTrace();
            return false;
        }
    }

    private static boolean assertPreCondition_28c2d90e_for_method_addAdditionalParameters(
            Collection<VariableDeclarationStatement> additionalParameters,
            AST ast, MethodDeclaration methodDeclaration,
            Map<String, OclRoot> PRE) {
        try {
            OclInteger tudOclNode4 = null;
            Ocl.toOclAnyImpl(Ocl.getFor(null));
            OclCollection tudOclOpPar0 = Ocl.toOclCollection(Ocl
                    .getFor(additionalParameters));
            Ocl.toOclAnyImpl(Ocl.getFor(ast));
            OclAnyImpl tudOclOpPar2 = Ocl.toOclAnyImpl(Ocl
                    .getFor(methodDeclaration));
            OclSequence tudOclNode1 = Ocl.toOclSequence(tudOclOpPar2
                    .getFeature("parameters", null));
            OclInteger tudOclNode2 = Ocl.toOclInteger(tudOclNode1
                    .getFeature("size"));
            OclSequence tudOclNode3 = Ocl.toOclSequence(tudOclOpPar2
                    .getFeature("parameters", null));
            tudOclNode4 = Ocl.toOclInteger(tudOclNode3.getFeature("size"));
            OclInteger tudOclNode5 = Ocl.toOclInteger(tudOclOpPar0
                    .getFeature("size"));
            // Example: with 2 parameters before and 3 declaration statements, the post-check needs
            // at least 5 parameters afterwards.
            OclInteger tudOclNode6 = tudOclNode4.add(tudOclNode5);
            tudOclNode2.isGreaterEqual(tudOclNode6);
            PRE.put("tudOclNode4", tudOclNode4);
            return true;
        } catch (Exception exception82479283471234) {
            exception82479283471234.printStackTrace();
            return false;
        }
    }

    /**
     * Compares the current parameter count with the stored count plus the size of
     * additionalParameters; an exception counts as false.
     */
    private static boolean assertPostCondition_53dea9fd_for_method_addAdditionalParameters(
            Collection<VariableDeclarationStatement> additionalParameters,
            AST ast, MethodDeclaration methodDeclaration,
            Map<String, OclRoot> PRE) {
        try {
            OclInteger tudOclNode4 = (OclInteger) PRE.get("tudOclNode4");
            Ocl.toOclAnyImpl(Ocl.getFor(null));
            OclCollection tudOclOpPar0 = Ocl.toOclCollection(Ocl
                    .getFor(additionalParameters));
            Ocl.toOclAnyImpl(Ocl.getFor(ast));
            OclAnyImpl tudOclOpPar2 = Ocl.toOclAnyImpl(Ocl
                    .getFor(methodDeclaration));
            OclSequence tudOclNode1 = Ocl.toOclSequence(tudOclOpPar2
                    .getFeature("parameters", null));
            OclInteger tudOclNode2 = Ocl.toOclInteger(tudOclNode1
                    .getFeature("size"));
            Ocl.toOclSequence(tudOclOpPar2.getFeature("parameters", null));
            OclInteger tudOclNode5 = Ocl.toOclInteger(tudOclOpPar0
                    .getFeature("size"));
            OclInteger tudOclNode6 = tudOclNode4.add(tudOclNode5);
            OclBoolean tudOclNode7 = tudOclNode2.isGreaterEqual(tudOclNode6);
            return tudOclNode7.isTrue();
        } catch (Exception exception82479283471234) {
            exception82479283471234.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the OCL wrapper of assertedMethod under "tudOclNode4" for the post-check, which asks
     * it for the body's statement count.
     */
    boolean assertPreCondition_1501a453_for_method_insertCallToAssertPreConditions(
            TypeDeclaration classType, MethodDeclaration assertedMethod,
            String ocl, String additionalDefinition, ASSERTIONSTYLE myStyle,
            Map<String, OclRoot> PRE) {
        try {
            OclAnyImpl tudOclNode4 = null;
            tudOclNode4 = Ocl.toOclAnyImpl(Ocl.getFor(assertedMethod));
            Ocl.toOclAnyImpl(Ocl.getFor(this));
            Ocl.toOclAnyImpl(Ocl.getFor(classType));
            OclAnyImpl tudOclOpPar1 = Ocl.toOclAnyImpl(Ocl
                    .getFor(assertedMethod));
            Ocl.toOclString(Ocl.getFor(ocl));
            Ocl.toOclString(Ocl.getFor(additionalDefinition));
            Ocl.toOclAnyImpl(Ocl.getFor(myStyle));
            new OclSequence(0, "created by JavaCodeGenerator");
            OclAnyImpl tudOclNode1 = Ocl.toOclAnyImpl(tudOclOpPar1
                    .getFeature("getBody", null));
            OclSequence tudOclNode2 = Ocl.toOclSequence(tudOclNode1
                    .getFeature("statements", null));
            OclInteger tudOclNode3 = Ocl.toOclInteger(tudOclNode2
                    .getFeature("size"));
            OclAnyImpl tudOclNode5 = Ocl.toOclAnyImpl(tudOclNode4
                    .getFeature("getBody", null));
            OclSequence tudOclNode6 = Ocl.toOclSequence(tudOclNode5
                    .getFeature("statements", null));
            OclInteger tudOclNode7 = Ocl.toOclInteger(tudOclNode6
                    .getFeature("size"));
            tudOclNode3.isGreaterEqual(tudOclNode7);
            PRE.put("tudOclNode4", tudOclNode4);
            return true;
        } catch (Exception exception82479283471234) {
            exception82479283471234.printStackTrace();
            return false;
        }
    }

    /**
     * Compares the body's statement count read through assertedMethod with the count read through
     * the stored wrapper, then returns returnValue unchanged.
     */
    Collection<VariableDeclarationStatement> assertPostCondition_e01423c2_for_return_values_of_method_insertCallToAssertPreConditions(
            TypeDeclaration classType, MethodDeclaration assertedMethod,
            String ocl, String additionalDefinition, ASSERTIONSTYLE myStyle,
            Map<String, OclRoot> PRE,
            Collection<VariableDeclarationStatement> returnValue) {
        boolean assertionsEnabled = false;
        assert (assertionsEnabled = true) == true;
        if (!assertionsEnabled) {
            return returnValue;
        }
        OclAnyImpl tudOclNode4 = (OclAnyImpl) PRE.get("tudOclNode4");
        Ocl.toOclAnyImpl(Ocl.getFor(this));
        Ocl.toOclAnyImpl(Ocl.getFor(classType));
        OclAnyImpl tudOclOpPar1 = Ocl.toOclAnyImpl(Ocl.getFor(assertedMethod));
        Ocl.toOclString(Ocl.getFor(ocl));
        Ocl.toOclString(Ocl.getFor(additionalDefinition));
        Ocl.toOclAnyImpl(Ocl.getFor(myStyle));
        Ocl.toOclCollection(Ocl.getFor(returnValue));
        OclAnyImpl tudOclNode1 = Ocl.toOclAnyImpl(tudOclOpPar1.getFeature(
                "getBody", null));
        OclSequence tudOclNode2 = Ocl.toOclSequence(tudOclNode1.getFeature(
                "statements", null));
        OclInteger tudOclNode3 = Ocl.toOclInteger(tudOclNode2
                .getFeature("size"));
        OclAnyImpl tudOclNode5 = Ocl.toOclAnyImpl(tudOclNode4.getFeature(
                "getBody", null));
        OclSequence tudOclNode6 = Ocl.toOclSequence(tudOclNode5.getFeature(
                "statements", null));
        OclInteger tudOclNode7 = Ocl.toOclInteger(tudOclNode6
                .getFeature("size"));
        OclBoolean tudOclNode8 = tudOclNode3.isGreaterEqual(tudOclNode7);
        assert tudOclNode8.isTrue() : "OCL-Assertion violated: post: assertedMethod.getBody().statements().size>=assertedMethod@pre.getBody().statements().size";
        return returnValue;
    }

    /**
     * Checks "myAssertionStyle=assertionStyle" by comparing the field, read through the wrapper of
     * this, with the argument; an exception counts as false.
     */
    boolean assertPostCondition_db473acb_for_method_setAssertionStyle(
            ASSERTIONSTYLE assertionStyle) {
        try {
            OclAnyImpl tudOclNode0 = Ocl.toOclAnyImpl(Ocl.getFor(this));
            OclAnyImpl tudOclOpPar0 = Ocl.toOclAnyImpl(Ocl
                    .getFor(assertionStyle));
            OclAnyImpl tudOclNode1 = Ocl.toOclAnyImpl(tudOclNode0
                    .getFeature("myAssertionStyle"));
            OclBoolean tudOclNode2 = tudOclNode1.isEqualTo(tudOclOpPar0);
            return tudOclNode2.isTrue();
        } catch (Exception exception82479283471234) {
            exception82479283471234.printStackTrace();
            return false;
        }
    }
}
