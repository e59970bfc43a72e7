/*
 * Stand-in for the OCL compiler of the TU Dresden OCL toolkit, which no registry serves:
 * own code, written from the calls of the code generator. See README.md.
 */
package tudresden.ocl.codegen;

/** Java code that checks one part of an OCL constraint. */
public class CodeFragment {

    public static final int PRE = 7;
    public static final int POST = 21;
    public static final int INV = 177;
    /** computes the values marked with @pre before the operation runs */
    public static final int PREPARATION = 2346;
    /** declares the values marked with @pre */
    public static final int TRANSFER = 8908;

    private final int kind;
    private final String code;
    private final String resultVariable;
    private final String constrainedOperation;

    public CodeFragment(int kind, String code, String resultVariable, String constrainedOperation) {
        this.kind = kind;
        this.code = code;
        this.resultVariable = resultVariable;
        this.constrainedOperation = constrainedOperation;
    }

    public int getKind() {
        return kind;
    }

    /** @return Java statements, one a line */
    public String getCode() {
        return code;
    }

    /** @return the OclBoolean variable that holds the result of the check, or null */
    public String getResultVariable() {
        return resultVariable;
    }

    /** @return Type::operation */
    public String getConstrainedOperation() {
        return constrainedOperation;
    }
}
