/*
 * A leaf that holds a literal number, or null for the formula's null keyword. Its value does not
 * depend on the environment.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;

import kd.epm.eb.olap.impl.execute.impl.Environment;

public class ConstantExpr extends Expr {

    private final BigDecimal value;

    public ConstantExpr(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String toShrekString(Environment env) {
        // toPlainString never uses exponent notation, so 1E+3 prints as 1000.
        return value == null ? "null" : value.toPlainString();
    }

    @Override
    public BigDecimal evaluate(Environment env) {
        return value;
    }
}
