/*
 * Keeps one shared instance whose cells sit in a map per database-and-cube key, each cell keyed by
 * a map from dimension number to member. read keeps the cells whose member lies in the set of
 * every scoped dimension, and write stores a copy of each key. calc walks the cartesian product of
 * the scope and evaluates the tokenized right side only where the main member is in the left set.
 * It stores the results after the loop, so each evaluation reads the values from before the call.
 */
package olapserver;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

// Stand-in for the OLAP server: cells in memory per database and cube. Rules come as MDX: {[Dim].[A],...}
// on the left; tuples ([Dim].[M],...), numbers, null and binary operations, each as (x op y), on the right.
public final class OlapServer {

    private static final OlapServer INSTANCE = new OlapServer();

    private static final Pattern MEMBER = Pattern.compile("\\[([^\\]]*)]\\.\\[([^\\]]*)]");

    private static final Pattern TOKEN = Pattern.compile("\\((?:\\[[^\\]]*]\\.\\[[^\\]]*],?)*\\)|\\d+(?:\\.\\d+)?|null|[-+*/()]");

    private final Map<String, Map<Map<String, String>, BigDecimal>> cubes = new ConcurrentHashMap<>();

    public static OlapServer getInstance() {
        return INSTANCE;
    }

    private Map<Map<String, String>, BigDecimal> cube(String database, String cube) {
        return cubes.computeIfAbsent(database + "." + cube, k -> new ConcurrentHashMap<>());
    }

    // a dimension absent from the scope is open
    public Map<Map<String, String>, BigDecimal> read(String database, String cube, Map<String, Set<String>> scope) {
        return cube(database, cube).entrySet().stream().filter(e -> scope.keySet().stream().allMatch(dim -> scope.get(dim).contains(e.getKey().get(dim))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public void write(String database, String cube, Map<Map<String, String>, BigDecimal> cells) {
        cells.forEach((members, value) -> cube(database, cube).put(new HashMap<>(members), value));
    }

    // writes the right side, where not null, to every combination of the scope with its main member in the left set
    public void calc(String database, String cube, String mainDimNumber, Map<String, Set<String>> scope, String leftMdx, String rightMdx) {
        Set<String> left = new HashSet<>();
        for (Matcher m = MEMBER.matcher(leftMdx); m.find(); ) {
            left.add(m.group(2));
        }
        List<String> tokens = new ArrayList<>();
        for (Matcher m = TOKEN.matcher(rightMdx); m.find(); ) {
            tokens.add(m.group());
        }
        Map<Map<String, String>, BigDecimal> store = cube(database, cube);
        List<String> dims = new ArrayList<>(scope.keySet());
        Map<Map<String, String>, BigDecimal> results = new HashMap<>();
        for (List<String> members : Sets.cartesianProduct(dims.stream().map(scope::get).collect(Collectors.toList()))) {
            Map<String, String> at = new HashMap<>();
            for (int i = 0; i < dims.size(); i++) {
                at.put(dims.get(i), members.get(i));
            }
            BigDecimal value = left.contains(at.get(mainDimNumber)) ? evaluate(tokens.iterator(), store, at) : null;
            if (value != null) {
                results.put(at, value);
            }
        }
        store.putAll(results);
    }

    // a null side: * and / give null (so does / by zero); + and - count it as 0 unless both are null
    private static BigDecimal evaluate(Iterator<String> it, Map<Map<String, String>, BigDecimal> store, Map<String, String> at) {
        String token = it.next();
        if ("(".equals(token)) {
            BigDecimal a = evaluate(it, store, at);
            char op = it.next().charAt(0);
            BigDecimal b = evaluate(it, store, at);
            it.next();
            if (op == '+' || op == '-') {
                return a == null && b == null ? null
                        : op == '+' ? (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b)
                        : (a == null ? BigDecimal.ZERO : a).subtract(b == null ? BigDecimal.ZERO : b);
            }
            return a == null || b == null || (op == '/' && b.signum() == 0) ? null
                    : op == '*' ? a.multiply(b) : a.divide(b, MathContext.DECIMAL64);
        }
        if (token.startsWith("(")) {
            Map<String, String> cell = new HashMap<>(at);
            for (Matcher m = MEMBER.matcher(token); m.find(); ) {
                cell.put(m.group(1), m.group(2));
            }
            return store.get(cell);
        }
        return "null".equals(token) ? null : new BigDecimal(token);
    }
}
