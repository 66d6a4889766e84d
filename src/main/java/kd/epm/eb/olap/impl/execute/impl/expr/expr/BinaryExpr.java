/*
 * An inner node of the formula tree that joins two sub-expressions with one of + - * / =. It
 * renders as parenthesized infix text for the OLAP server and evaluates with BigDecimal arithmetic
 * that accepts nulls.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.epm.eb.olap.impl.execute.impl.Environment;

public class BinaryExpr extends Expr {

    private final char op;

    private final Expr left;

    private final Expr right;

    public BinaryExpr(char op, Expr left, Expr right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public char getOp() {
        return op;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public String toShrekString(Environment env) {
        // Example: op '*' with sides rendering (X) and 2 gives "((X) * 2)".
        return "(" + left.toShrekString(env) + " " + op + " " + right.toShrekString(env) + ")";
    }

    // a null side: * and / give null (so does / by zero); + and - count it as 0 unless both are null
    @Override
    public BigDecimal evaluate(Environment env) {
        BigDecimal a = left.evaluate(env);
        BigDecimal b = right.evaluate(env);
        if (op == '+' || op == '-') {
            // Example: null + 5 gives 5, null - 5 gives -5, and null + null stays null.
            return a == null && b == null ? null : op == '+' ? zeroIfNull(a).add(zeroIfNull(b)) : zeroIfNull(a).subtract(zeroIfNull(b));
        }
        if (op == '=') {
            // Both sides are evaluated, but '=' yields only the right side's value, so the root
            // node returns the computed value.
            return b;
        }
        // DECIMAL64 rounds to 16 digits, so 1/3 gives 0.3333333333333333 instead of throwing on an
        // endless expansion.
        return a == null || b == null || (op == '/' && b.signum() == 0) ? null : op == '*' ? a.multiply(b) : a.divide(b, MathContext.DECIMAL64);
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
