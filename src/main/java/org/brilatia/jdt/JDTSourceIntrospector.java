package org.brilatia.jdt;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;

/**
 * Static queries on JDT source models.
 */
public final class JDTSourceIntrospector {

    private JDTSourceIntrospector() {
    }

    /**
     * @return compiler options for Java 17 source; a parser gets them after
     *         its source and project, which reset them
     */
    public static Map<String, String> getCompilerOptions() {
        Map<String, String> options = JavaCore.getOptions();
        // Sets compliance and the matching source and target levels to 17 in the returned map.
        JavaCore.setComplianceOptions(JavaCore.VERSION_17, options);
        return options;
    }

    /**
     * @return the given statements parsed into a block
     */
    public static Block getStatements(char[] javaSource) {
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_STATEMENTS);
        parser.setSource(javaSource);
        parser.setCompilerOptions(getCompilerOptions());
        // A K_STATEMENTS parse yields a Block wrapping the statements, so this cast holds.
        return (Block) parser.createAST(null);
    }

    /**
     * @return true, if the type declares a method of the same name and
     *         parameter types
     */
    public static boolean containsMethod(TypeDeclaration type,
            MethodDeclaration method) {
        for (MethodDeclaration candidate : type.getMethods()) {
            // Parameter types compare as written, so List<String> and java.util.List<String> count
            // as different.
            if (candidate.getName().getIdentifier().equals(
                    method.getName().getIdentifier())
                    && parameterTypes(candidate).equals(parameterTypes(method))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> parameterTypes(MethodDeclaration method) {
        List<String> types = new LinkedList<String>();
        for (SingleVariableDeclaration param : (List<SingleVariableDeclaration>) method
                .parameters()) {
            // Includes extra dimensions and varargs, e.g. "int a[]" gives int[] and "int... a"
            // gives int..., which differs from int[].
            types.add(param.getType() + "[]".repeat(param.getExtraDimensions())
                    + (param.isVarargs() ? "..." : ""));
        }
        return types;
    }

    /**
     * @return the return statements of the method itself, without those of
     *         lambdas, anonymous and local classes
     */
    public static Collection<ReturnStatement> getReturnStatements(
            MethodDeclaration method) {
        Collection<ReturnStatement> returns = new LinkedList<ReturnStatement>();
        for (ASTNode node : getOwnReturnsAndThrows(method.getBody())) {
            if (node instanceof ReturnStatement) {
                returns.add((ReturnStatement) node);
            }
        }
        return returns;
    }

    /**
     * @return the number of own return and throw statements of the block, not
     *         counting throws whose source contains the given text
     */
    public static int countReturnAndThrows(Block block, String text) {
        int count = 0;
        for (ASTNode node : getOwnReturnsAndThrows(block)) {
            // Returns always count; a throw counts unless its source text contains the given text.
            if (!(node instanceof ThrowStatement && node.toString().contains(text))) {
                count++;
            }
        }
        return count;
    }

    private static List<ASTNode> getOwnReturnsAndThrows(Block block) {
        final List<ASTNode> found = new LinkedList<ASTNode>();
        // An abstract or interface method has no body and yields no statements.
        if (block == null) {
            return found;
        }
        block.accept(new ASTVisitor() {
            public boolean visit(ReturnStatement node) {
                found.add(node);
                return true;
            }

            public boolean visit(ThrowStatement node) {
                found.add(node);
                return true;
            }

            // Lambdas, anonymous and local classes have their own returns and throws, so the walk
            // does not enter them.
            public boolean visit(LambdaExpression node) {
                return false;
            }

            public boolean visit(AnonymousClassDeclaration node) {
                return false;
            }

            public boolean visit(TypeDeclarationStatement node) {
                return false;
            }
        });
        return found;
    }

    /**
     * @return the nearest method declaration enclosing the node, or null
     */
    public static MethodDeclaration getMethodDeclaration(ASTNode node) {
        return (MethodDeclaration) getAncestor(node, MethodDeclaration.class);
    }

    /**
     * @return the nearest type declaration enclosing the method, or null
     */
    public static TypeDeclaration getTypeDeclaration(MethodDeclaration method) {
        return (TypeDeclaration) getAncestor(method, TypeDeclaration.class);
    }

    private static ASTNode getAncestor(ASTNode node, Class<?> kind) {
        // Starts above the node, so a node is never its own ancestor; null once the root is
        // passed.
        ASTNode parent = node.getParent();
        while (parent != null && !kind.isInstance(parent)) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * @return package, enclosing types and name of the type, joined by dots
     */
    public static String getFullyQualifiedTypeName(TypeDeclaration type) {
        StringBuilder name = new StringBuilder(type.getName().getIdentifier());
        ASTNode parent = type.getParent();
        // Enclosing types are prepended innermost first, e.g. p.Outer.Inner; a local type stops
        // the walk here and gets no package.
        while (parent instanceof AbstractTypeDeclaration) {
            name.insert(0, ((AbstractTypeDeclaration) parent).getName()
                    .getIdentifier() + ".");
            parent = parent.getParent();
        }
        // The default package has no declaration, which leaves the name unqualified.
        if (parent instanceof CompilationUnit
                && ((CompilationUnit) parent).getPackage() != null) {
            name.insert(0, ((CompilationUnit) parent).getPackage().getName()
                    .getFullyQualifiedName() + ".");
        }
        return name.toString();
    }
}
