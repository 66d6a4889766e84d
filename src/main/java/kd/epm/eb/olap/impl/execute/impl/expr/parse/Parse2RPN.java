/*
 * Matches tokens from left to right in the formula with all whitespace removed. Members and
 * constants go onto an output stack; operators wait on an operator stack until reduce folds them
 * into BinaryExpr nodes. getExpr returns null until parse has succeeded. Every syntax error
 * becomes the same KDBizException, which names the formula.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ConstantExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.Expr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;

// Parses a formula such as MBR:[L]=MBR:[K1]*2+MBR:[K2] by shunting-yard into its expression tree.
public class Parse2RPN {

    /**
     * Group 1 holds the key inside MBR:[...]. Numbers are unsigned digits with an optional
     * fraction. Text that matches no token is skipped by find, and the check against read catches
     * it later.
     */
    private static final Pattern TOKEN = Pattern.compile("MBR:\\[([^\\]]+)]|\\d+(\\.\\d+)?|null|[-+*/=()]");

    // an operator's index / 2 is its precedence
    private static final String OPERATORS = "(.=.+-*/";

    /**
     * OPERATORS gives the precedences "(" 0, "=" 1, "+" and "-" 2, "*" and "/" 3.
     */
    private final String formula;

    private Expr expr;

    public Parse2RPN(String formula) {
        this.formula = formula;
    }

    public void parse() {
        // Whitespace inside member keys is removed too, so [A B] is read as key AB. A null formula
        // becomes "", which yields no tokens and fails the final check.
        String text = formula == null ? "" : formula.replaceAll("\\s", "");
        StringBuilder read = new StringBuilder();
        Deque<Expr> output = new ArrayDeque<>();
        Deque<Character> operators = new ArrayDeque<>();
        // read collects every matched token. If it differs from text, some character was skipped,
        // e.g. the % in MBR:[L]=2%.
        for (Matcher m = TOKEN.matcher(text); m.find(); read.append(m.group())) {
            char c = m.group().charAt(0);
            if (m.group(1) != null) {
                output.push(new MdxMemberExpr(m.group(1)));
            } else if (c == 'n' || Character.isDigit(c)) {
                output.push(new ConstantExpr(c == 'n' ? null : new BigDecimal(m.group())));
            } else if (c == '(') {
                operators.push(c);
            } else {
                // ) takes out all back to its (, an operator those before it that bind as tight
                while (!operators.isEmpty() && operators.peek() != '('
                        && (c == ')' || OPERATORS.indexOf(operators.peek()) / 2 >= OPERATORS.indexOf(c) / 2)) {
                    // Equal precedence reduces too, so operators of one level associate to the
                    // left. Example: for MBR:[L]=MBR:[K1]*2+MBR:[K2], the arrival of + reduces
                    // K1*2, and at the end + and then = are reduced, giving L=((K1*2)+K2).
                    reduce(output, operators.pop());
                }
                if (c != ')') {
                    operators.push(c);
                } else if (operators.poll() == null) {
                    throw error();
                }
            }
        }
        // A '(' left on the stack reaches reduce, which throws.
        while (!operators.isEmpty()) {
            reduce(output, operators.pop());
        }
        expr = output.poll();
        // all read, and one = at the top with a member on its left
        if (!read.toString().equals(text) || text.indexOf('=') != text.lastIndexOf('=') || !output.isEmpty() || !(expr instanceof BinaryExpr)
                || ((BinaryExpr) expr).getOp() != '=' || !(((BinaryExpr) expr).getLeft() instanceof MdxMemberExpr)) {
            // Fails on MBR:[L]=1=2 (two '='), on 2=MBR:[L] (no member on the left), on MBR:[L]+1
            // (no '=' at the top), and on leftover operands such as MBR:[L]=(2)(3).
            throw error();
        }
    }

    public Expr getExpr() {
        return expr;
    }

    private void reduce(Deque<Expr> output, char op) {
        // A unary minus fails here. In MBR:[L]=-2, '-' takes both operands, which leaves '=' with
        // only one.
        if (op == '(' || output.size() < 2) {
            throw error();
        }
        Expr right = output.pop();
        output.push(new BinaryExpr(op, output.pop(), right));
    }

    private KDBizException error() {
        // The message contains the formula as given, before whitespace is removed.
        return new KDBizException(ResManager.loadResFormat("公式[%1]解析失败。", "Parse2RPN_0", "epm-eb-olap", formula));
    }
}
