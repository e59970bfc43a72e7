/*
 * Builds the JDT nodes of the inserted checks: javadocs, assert statements, and if statements that
 * throw, print to System.err or log through commons-logging when their condition holds. The
 * conditional creators share two private helpers: createConditionalCall builds a call with one
 * string-literal argument, and createConditional wraps any statement in a block as the then branch
 * of a new if. Every node is made by the AST passed in, since JDT only lets a node join a tree
 * owned by the same AST.
 */
package org.brilatia.jdt;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.eclipse.jdt.core.dom.ThrowStatement;

/**
 * Creates the JDT nodes of the inserted checks.
 */
public final class JDTfactory {

    private JDTfactory() {
    }

    /**
     * @return a javadoc holding the given text, one text element a line
     */
    public static Javadoc createJavadoc(AST ast, String text) {
        Javadoc javadoc = ast.newJavadoc();
        TagElement tag = ast.newTagElement();
        // split drops trailing empty strings, so "a\nb\n" gives two text elements and "" gives one
        // empty element; text with \r\n keeps each \r.
        for (String line : text.split("\n")) {
            TextElement textElement = ast.newTextElement();
            textElement.setText(line);
            tag.fragments().add(textElement);
        }
        // All lines go into one tag element with no tag name, which JDT treats as the javadoc's
        // main description.
        javadoc.tags().add(tag);
        return javadoc;
    }

    /**
     * @return <code>assert check : "message";</code>
     */
    public static AssertStatement createAssertStatement(AST ast,
            Expression check, String message) {
        AssertStatement assertStatement = ast.newAssertStatement();
        assertStatement.setExpression(check);
        // setLiteralValue escapes quotes and backslashes, so the message may hold any text.
        assertStatement.setMessage(createStringLiteral(ast, message));
        return assertStatement;
    }

    /**
     * @return <code>if (condition) { throw new exception("message"); }</code>
     */
    public static IfStatement createConditionalThrowsStatement(AST ast,
            Expression condition, String message, Name exception) {
        ClassInstanceCreation newException = ast.newClassInstanceCreation();
        // newSimpleType takes a simple or qualified name, so the exception may be given either
        // way.
        newException.setType(ast.newSimpleType(exception));
        newException.arguments().add(createStringLiteral(ast, message));
        ThrowStatement throwStatement = ast.newThrowStatement();
        throwStatement.setExpression(newException);
        return createConditional(ast, condition, throwStatement);
    }

    /**
     * @return <code>if (condition) { System.err.println("message"); }</code>
     */
    public static IfStatement createConditionalSystemErrorOutput(AST ast,
            Expression condition, String message) {
        // newName splits the dotted string into a qualified name, so the receiver is System.err.
        return createConditionalCall(ast, condition,
                ast.newName("System.err"), "println", message);
    }

    /**
     * @return <code>if (condition) { org.apache.commons.logging.LogFactory.getLog(...).level("message"); }</code>,
     *         logging for the class that holds the statement, in static and
     *         instance methods alike
     */
    public static IfStatement createConditionalCommonsLogger(AST ast,
            Expression condition, String message, String level) {
        // MethodHandles.lookup().lookupClass() yields the class containing the call, so the logger
        // is right in static methods too, where this is unavailable; the fully qualified names
        // need no import.
        MethodInvocation lookup = ast.newMethodInvocation();
        lookup.setExpression(ast.newName("java.lang.invoke.MethodHandles"));
        lookup.setName(ast.newSimpleName("lookup"));
        MethodInvocation lookupClass = ast.newMethodInvocation();
        lookupClass.setExpression(lookup);
        lookupClass.setName(ast.newSimpleName("lookupClass"));
        MethodInvocation getLog = ast.newMethodInvocation();
        getLog.setExpression(ast
                .newName("org.apache.commons.logging.LogFactory"));
        getLog.setName(ast.newSimpleName("getLog"));
        getLog.arguments().add(lookupClass);
        // level becomes the invoked method name, e.g. "warn" gives getLog(...).warn("message").
        return createConditionalCall(ast, condition, getLog, level, message);
    }

    private static IfStatement createConditionalCall(AST ast,
            Expression condition, Expression receiver, String method,
            String message) {
        MethodInvocation call = ast.newMethodInvocation();
        call.setExpression(receiver);
        call.setName(ast.newSimpleName(method));
        call.arguments().add(createStringLiteral(ast, message));
        return createConditional(ast, condition,
                ast.newExpressionStatement(call));
    }

    private static IfStatement createConditional(AST ast,
            Expression condition, Statement statement) {
        // The then branch is always a block, so the generated if keeps its braces around a single
        // statement.
        Block block = ast.newBlock();
        block.statements().add(statement);
        IfStatement ifStatement = ast.newIfStatement();
        ifStatement.setExpression(condition);
        ifStatement.setThenStatement(block);
        return ifStatement;
    }

    private static StringLiteral createStringLiteral(AST ast, String value) {
        StringLiteral literal = ast.newStringLiteral();
        literal.setLiteralValue(value);
        return literal;
    }
}
