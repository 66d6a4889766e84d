/*
 * Base of the formula tree. Each node renders itself as server text and computes its own value,
 * both from an Environment.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;

import kd.epm.eb.olap.impl.execute.impl.Environment;

public abstract class Expr {

    public abstract String toShrekString(Environment env);

    // at the environment's target cell
    public abstract BigDecimal evaluate(Environment env);
}
