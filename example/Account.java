/*
 * A bank account whose Constraint annotations give the generator an invariant on balance, a
 * deposit precondition and postconditions for withdraw and getBalance.
 */
import org.brilatia.Constraint;

/**
 * A bank account whose constraints the README example instruments.
 */
@Constraint("inv: balance >= 0")
public class Account {

    private int balance;

    public void deposit(@Constraint("pre: amount > 0") int amount) {
        balance = balance + amount;
    }

    @Constraint("post: balance = balance@pre - amount")
    public void withdraw(int amount) {
        balance = balance - amount;
    }

    @Constraint("post: result = balance")
    public int getBalance() {
        return balance;
    }
}
