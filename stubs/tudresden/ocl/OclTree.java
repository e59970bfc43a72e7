/*
 * Stand-in for the OCL compiler of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the code generator. See README.md.
 */
package tudresden.ocl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tudresden.ocl.check.OclTypeException;
import tudresden.ocl.check.types.ModelFacade;
import tudresden.ocl.parser.OclParserException;

/**
 * A parsed and type-checked OCL constraint:
 * <code>context T::m(p:J, ...)[: R]</code> followed by one <code>pre:</code>,
 * <code>post:</code> or <code>inv:</code> expression.
 */
public final class OclTree {

    /**
     * A node of the checked expression. Its kind names its class in
     * tudresden.ocl.lib without the prefix "Ocl" (AnyImpl, Boolean, Integer,
     * Real, String, Collection, Sequence or Set).
     */
    public static final class Node {
        /** literal, self, result, parameter, attribute, operation or library */
        public final String form;
        /** Java literal, parameter name, feature name or library method */
        public final String name;
        /** index of a parameter */
        public final int index;
        public final String kind;
        /** the Java type of an AnyImpl value */
        public final String javaType;
        /** receiver first */
        public final List<Node> operands;
        /** marked with @pre */
        public boolean atPre;

        Node(String form, String name, int index, String kind, String javaType, List<Node> operands) {
            this.form = form;
            this.name = name;
            this.index = index;
            this.kind = kind;
            this.javaType = javaType;
            this.operands = operands;
        }
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+\\.\\d+|\\d+|'(?:[^'\\\\]|\\\\.)*'|[A-Za-z_$][\\w$]*|->|::|<>|<=|>=|[-+*/=<>().,:@\\[\\]])|(\\S))");

    private static final List<String> RESERVED = Arrays.asList("and", "or", "xor", "implies", "not",
            "true", "false", "self", "result");

    private static final String[][] OPERATORS = { { "implies" }, { "or", "xor" }, { "and" }, { "=", "<>" },
            { "<", ">", "<=", ">=" }, { "+", "-" }, { "*", "/" } };

    private static final Map<String, String> LIBRARY_METHODS = Map.ofEntries(Map.entry("implies", "implies"),
            Map.entry("or", "or"), Map.entry("xor", "xor"), Map.entry("and", "and"), Map.entry("=", "isEqualTo"),
            Map.entry("<>", "isNotEqualTo"), Map.entry("<", "isLessThan"), Map.entry(">", "isGreaterThan"),
            Map.entry("<=", "isLessEqual"), Map.entry(">=", "isGreaterEqual"), Map.entry("+", "add"),
            Map.entry("-", "subtract"), Map.entry("*", "multiply"), Map.entry("/", "divide"));

    public final String typeName;
    public final String operation;
    /** pre, post or inv */
    public final String constraintKind;
    public final List<String> parameterNames = new ArrayList<String>();
    public final List<String> parameterTypes = new ArrayList<String>();
    /** Java return type, null for none */
    public final String resultType;
    public final Node root;

    private final ModelFacade model;
    private final List<String> tokens = new ArrayList<String>();
    private final List<Integer> positions = new ArrayList<Integer>();
    private int next;

    /**
     * @throws OclParserException
     *             on a syntax error
     * @throws OclTypeException
     *             on an unknown name or feature or a type mismatch
     */
    public static OclTree createTree(String text, ModelFacade model) {
        return new OclTree(text, model);
    }

    private OclTree(String text, ModelFacade model) {
        this.model = model;
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            if (m.group(2) != null) {
                throw new OclParserException("unexpected character '" + m.group(2) + "' at position " + m.start(2));
            }
            tokens.add(m.group(1));
            positions.add(m.start(1));
        }
        tokens.add("");
        positions.add(text.length());

        expect("context");
        List<String> path = new ArrayList<String>();
        do {
            path.add(name());
        } while (accept("::"));
        // Every constraint must name Type::operation here, even an inv: constraint. The toolkit's
        // compiler, following OCL, also accepts a classifier context such as "context Type inv:"
        // for invariants, which this stub rejects with an OclParserException.
        if (path.size() < 2) {
            throw error("'::' and operation");
        }
        typeName = path.get(path.size() - 2);
        operation = path.get(path.size() - 1);
        expect("(");
        if (!accept(")")) {
            do {
                parameterNames.add(name());
                expect(":");
                parameterTypes.add(javaType());
            } while (accept(","));
            expect(")");
        }
        String returned = accept(":") ? javaType() : null;
        resultType = "void".equals(returned) ? null : returned;
        constraintKind = tokens.get(next);
        if (!Arrays.asList("pre", "post", "inv").contains(constraintKind)) {
            throw error("pre, post or inv");
        }
        next++;
        expect(":");
        root = expression(0);
        if (!tokens.get(next).isEmpty()) {
            throw error("end of constraint");
        }
        if (!root.kind.equals("Boolean")) {
            throw new OclTypeException("constraint is of type " + root.kind + ", not Boolean");
        }
    }

    /** @return the kind of the OCL values of the given Java type */
    public static String kindOf(String javaType) {
        if (javaType.endsWith("[]")) {
            return "Sequence";
        }
        switch (javaType.substring(javaType.lastIndexOf('.') + 1)) {
        case "byte": case "short": case "int": case "long":
        case "Byte": case "Short": case "Integer": case "Long": case "BigInteger":
            return "Integer";
        case "float": case "double": case "Float": case "Double": case "BigDecimal":
            return "Real";
        case "boolean": case "Boolean":
            return "Boolean";
        case "String": case "char": case "Character":
            return "String";
        case "List": case "ArrayList": case "LinkedList": case "Vector": case "Stack":
            return "Sequence";
        case "Set": case "HashSet": case "TreeSet": case "LinkedHashSet": case "SortedSet":
            return "Set";
        case "Collection":
            return "Collection";
        default:
            return "AnyImpl";
        }
    }

    private OclParserException error(String expected) {
        return new OclParserException(expected + " expected at position " + positions.get(next)
                + " instead of '" + tokens.get(next) + "'");
    }

    private boolean accept(String token) {
        if (tokens.get(next).equals(token)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error("'" + token + "'");
        }
    }

    private String name() {
        String token = tokens.get(next);
        if (!token.matches("[A-Za-z_$][\\w$]*") || RESERVED.contains(token)) {
            throw error("name");
        }
        next++;
        return token;
    }

    private String javaType() {
        String type = name();
        while (accept(".")) {
            type += "." + name();
        }
        while (accept("[")) {
            expect("]");
            type += "[]";
        }
        return type;
    }

    private static Node library(String method, String kind, Node... operands) {
        return new Node("library", method, -1, kind, null, Arrays.asList(operands));
    }

    private static boolean isNumber(Node node) {
        return node.kind.equals("Integer") || node.kind.equals("Real");
    }

    private static boolean isCollection(Node node) {
        return Arrays.asList("Collection", "Sequence", "Set").contains(node.kind);
    }

    /** binary operators of the given level of precedence and above */
    private Node expression(int level) {
        if (level == OPERATORS.length) {
            return unary();
        }
        Node left = expression(level + 1);
        for (String operator = acceptOperator(level); operator != null; operator = acceptOperator(level)) {
            left = binary(level, operator, left, expression(level + 1));
        }
        return left;
    }

    private String acceptOperator(int level) {
        for (String operator : OPERATORS[level]) {
            if (accept(operator)) {
                return operator;
            }
        }
        return null;
    }

    /** levels 0 to 2 are logical, 3 equality, 4 comparison, 5 and 6 arithmetic */
    private static Node binary(int level, String operator, Node left, Node right) {
        String kind = "Boolean";
        if (level <= 2 && (!left.kind.equals("Boolean") || !right.kind.equals("Boolean"))
                || level >= 4 && (!isNumber(left) || !isNumber(right))) {
            throw mismatch(operator, left, right);
        }
        if (level >= 5) {
            kind = left.kind.equals("Integer") && right.kind.equals("Integer") && !operator.equals("/")
                    ? "Integer" : "Real";
        }
        return library(LIBRARY_METHODS.get(operator), kind, left, right);
    }

    private static OclTypeException mismatch(String operator, Node left, Node right) {
        return new OclTypeException("operator '" + operator + "' is not defined for " + left.kind + " and "
                + right.kind);
    }

    private Node unary() {
        if (accept("not")) {
            Node operand = unary();
            if (!operand.kind.equals("Boolean")) {
                throw new OclTypeException("'not' is not defined for " + operand.kind);
            }
            return library("not", "Boolean", operand);
        }
        if (accept("-")) {
            Node operand = unary();
            if (!isNumber(operand)) {
                throw new OclTypeException("'-' is not defined for " + operand.kind);
            }
            return library("negative", operand.kind, operand);
        }
        Node node = primary();
        while (true) {
            if (accept(".")) {
                node = feature(node, name(), false);
            } else if (accept("->")) {
                node = feature(node, name(), true);
            } else if (accept("@")) {
                expect("pre");
                if (!constraintKind.equals("post")) {
                    throw new OclTypeException("@pre is only allowed in postconditions");
                }
                if (node.form.equals("literal") || node.form.equals("result")) {
                    throw new OclParserException("name or navigation expected before @pre at position "
                            + positions.get(next - 2));
                }
                node.atPre = true;
            } else {
                return node;
            }
        }
    }

    private Node primary() {
        String token = tokens.get(next);
        if (accept("(")) {
            Node node = expression(0);
            expect(")");
            return node;
        } else if (token.matches("\\d+")) {
            next++;
            return new Node("literal", token.length() > 9 ? token + "L" : token, -1, "Integer", null, List.of());
        } else if (token.matches("\\d+\\.\\d+")) {
            next++;
            return new Node("literal", token, -1, "Real", null, List.of());
        } else if (token.startsWith("'")) {
            next++;
            String value = token.substring(1, token.length() - 1).replace("\\'", "'").replace("\"", "\\\"");
            return new Node("literal", "\"" + value + "\"", -1, "String", null, List.of());
        } else if (accept("true") || accept("false")) {
            return new Node("literal", token, -1, "Boolean", null, List.of());
        } else if (accept("self")) {
            return self();
        } else if (accept("result")) {
            if (!constraintKind.equals("post") || resultType == null) {
                throw new OclTypeException("result is only defined in postconditions of operations returning a value");
            }
            return new Node("result", token, -1, kindOf(resultType), resultType, List.of());
        }
        String name = name();
        int index = parameterNames.indexOf(name);
        if (index >= 0 && !tokens.get(next).equals("(")) {
            String type = parameterTypes.get(index);
            return new Node("parameter", name, index, kindOf(type), type, List.of());
        }
        return feature(self(), name, false);
    }

    private Node self() {
        return new Node("self", "self", -1, "AnyImpl", typeName, List.of());
    }

    private Node feature(Node receiver, String name, boolean arrow) {
        boolean call = tokens.get(next).equals("(");
        List<Node> operands = new ArrayList<Node>();
        operands.add(receiver);
        if (accept("(") && !accept(")")) {
            do {
                operands.add(expression(0));
            } while (accept(","));
            expect(")");
        }
        int arguments = operands.size() - 1;
        boolean collection = isCollection(receiver);
        if ((collection || receiver.kind.equals("String")) && name.equals("size") && arguments == 0) {
            return library("size", "Integer", receiver);
        } else if (collection && name.matches("includes|excludes") && arguments == 1) {
            return library(name, "Boolean", receiver, operands.get(1));
        } else if (collection && arrow && name.matches("isEmpty|notEmpty") && call && arguments == 0) {
            return library(name, "Boolean", receiver);
        } else if (receiver.kind.equals("String") && name.equals("concat") && arguments == 1
                && operands.get(1).kind.equals("String")) {
            return library(name, "String", receiver, operands.get(1));
        } else if (!arrow && receiver.kind.equals("AnyImpl")) {
            String type = model.getFeatureType(receiver.javaType, name, call ? arguments : -1);
            if (type != null) {
                return new Node(call ? "operation" : "attribute", name, -1, kindOf(type), type, operands);
            }
        }
        // Among collection operations, only size, includes, excludes, isEmpty and notEmpty resolve
        // here. Others, such as select or forAll, reach this throw, or fail earlier in tokenizing
        // once an iterator bar '|' appears. The toolkit's compiler handles these OCL collection
        // operations.
        throw new OclTypeException("unknown feature '" + name + "' of "
                + (receiver.javaType != null ? receiver.javaType : receiver.kind));
    }
}
