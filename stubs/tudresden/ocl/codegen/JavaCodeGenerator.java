/*
 * Stand-in for the OCL compiler of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the code generator. See README.md.
 */
package tudresden.ocl.codegen;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import tudresden.ocl.OclTree;
import tudresden.ocl.OclTree.Node;

/**
 * Turns a checked OCL constraint into Java code, one statement a line, that
 * computes it with tudresden.ocl.lib: self in tudOclNode0, the parameters in
 * tudOclOpPar&lt;i&gt;, result in tudOclResult0, each further node in
 * tudOclNode&lt;n&gt;.
 */
public class JavaCodeGenerator {

    private static final String LIB = "tudresden.ocl.lib.";

    private final String selfExpression;
    private final String resultExpression;

    /**
     * @param selfExpression
     *            - Java expression of self, e.g. "this"
     * @param resultExpression
     *            - Java expression of the returned value
     */
    public JavaCodeGenerator(String selfExpression, String resultExpression) {
        this.selfExpression = selfExpression;
        this.resultExpression = resultExpression;
    }

    /**
     * @return one fragment of the constraint's kind; for a postcondition using
     *         @pre, a POST, a TRANSFER and a PREPARATION fragment
     */
    public CodeFragment[] getCode(OclTree tree) {
        Map<Node, String> variables = new IdentityHashMap<Node, String>();
        number(tree.root, variables);
        String operation = tree.typeName + "::" + tree.operation;
        String result = variable(tree.root, variables);
        StringBuilder code = header(tree, false);
        StringBuilder transfer = new StringBuilder();
        emit(tree.root, true, variables, code, transfer);
        int kind = tree.constraintKind.equals("pre") ? CodeFragment.PRE
                : tree.constraintKind.equals("post") ? CodeFragment.POST : CodeFragment.INV;
        if (variables.keySet().stream().noneMatch(node -> node.atPre)) {
            return new CodeFragment[] { new CodeFragment(kind, code.toString(), result, operation) };
        }
        StringBuilder preparation = header(tree, true);
        emit(tree.root, false, variables, preparation, transfer);
        return new CodeFragment[] { new CodeFragment(CodeFragment.POST, code.toString(), result, operation),
                new CodeFragment(CodeFragment.TRANSFER, transfer.toString(), null, operation),
                new CodeFragment(CodeFragment.PREPARATION, preparation.toString(), result, operation) };
    }

    /** gives each node that is computed a variable tudOclNode<n>, in the order of evaluation */
    private static void number(Node node, Map<Node, String> variables) {
        for (Node operand : node.operands) {
            number(operand, variables);
        }
        if (node.atPre || !List.of("self", "result", "parameter").contains(node.form)) {
            variables.put(node, "tudOclNode" + (variables.size() + 1));
        }
    }

    private static String variable(Node node, Map<Node, String> variables) {
        if (variables.containsKey(node)) {
            return variables.get(node);
        }
        return node.form.equals("self") ? "tudOclNode0"
                : node.form.equals("result") ? "tudOclResult0" : "tudOclOpPar" + node.index;
    }

    private static String wrap(String kind, String javaExpression) {
        return LIB + "Ocl.toOcl" + kind + "(" + LIB + "Ocl.getFor(" + javaExpression + "))";
    }

    private StringBuilder header(OclTree tree, boolean preparation) {
        StringBuilder code = new StringBuilder();
        code.append(LIB + "OclAnyImpl tudOclNode0 = " + wrap("AnyImpl", selfExpression) + ";\n");
        for (int i = 0; i < tree.parameterNames.size(); i++) {
            String kind = OclTree.kindOf(tree.parameterTypes.get(i));
            code.append(LIB + "Ocl" + kind + " tudOclOpPar" + i + " = "
                    + wrap(kind, tree.parameterNames.get(i)) + ";\n");
        }
        if (tree.constraintKind.equals("post") && tree.resultType != null) {
            String kind = OclTree.kindOf(tree.resultType);
            code.append(LIB + "Ocl" + kind + " tudOclResult0 = " + (preparation
                    ? "new " + LIB + "Ocl" + kind + "(0, \"created by JavaCodeGenerator\")"
                    : wrap(kind, resultExpression)) + ";\n");
        }
        return code;
    }

    /**
     * Appends the statements computing the node. Nodes marked with @pre are
     * skipped with their operands (skipPre), or assigned to variables declared
     * in transfer.
     */
    private void emit(Node node, boolean skipPre, Map<Node, String> variables, StringBuilder code,
            StringBuilder transfer) {
        if (node.atPre && skipPre) {
            return;
        }
        for (Node operand : node.operands) {
            emit(operand, skipPre, variables, code, transfer);
        }
        String variable = variables.get(node);
        if (variable == null) {
            return;
        }
        String type = LIB + "Ocl" + node.kind;
        if (node.atPre) {
            transfer.append(type + " " + variable + ";\n");
            code.append(variable + " = " + expression(node, variables) + ";\n");
        } else {
            code.append(type + " " + variable + " = " + expression(node, variables) + ";\n");
        }
    }

    private String expression(Node node, Map<Node, String> variables) {
        StringBuilder arguments = new StringBuilder();
        for (Node operand : node.operands.subList(Math.min(1, node.operands.size()), node.operands.size())) {
            arguments.append(arguments.length() == 0 ? "" : ", ").append(variable(operand, variables));
        }
        String receiver = node.operands.isEmpty() ? null : variable(node.operands.get(0), variables);
        switch (node.form) {
        case "literal":
            return "new " + LIB + "Ocl" + node.kind + "(" + node.name + ")";
        case "self":
            return wrap(node.kind, selfExpression);
        case "parameter":
            return wrap(node.kind, node.name);
        case "attribute":
            return LIB + "Ocl.toOcl" + node.kind + "(" + receiver + ".getFeature(\"" + node.name + "\"))";
        case "operation":
            return LIB + "Ocl.toOcl" + node.kind + "(" + receiver + ".getFeature(\"" + node.name + "\", "
                    + (arguments.length() == 0 ? "null" : "new Object[] { " + arguments + " }") + "))";
        default:
            return receiver + "." + node.name + "(" + arguments + ")";
        }
    }
}
