/*
 * Reads, writes and calculates cells through the OlapServer singleton, passing the model number as
 * the database along with a cube number. Lock checks go through isLocked, which looks up the
 * member in the model cache under any view. calcRule removes locked members from its scope before
 * running each rule, and save either drops or rejects any cell that holds a locked member.
 */
package kd.epm.eb.common.olapdao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import olapserver.OlapServer;

// the OLAP server's cells, in the database that the model's number names; no locked cell is written
public class BgmdShrekDao {

    private static final Log log = LogFactory.getLog(BgmdShrekDao.class);

    /**
     * A single eagerly created instance.
     */
    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    // each (left MDX, right MDX) rule over the combinations of calcInfos less their locked members
    public void calcRule(BaseCache model, String cubeNumber, String mainDimNumber, Map<String, Set<String>> calcInfos,
                         List<Pair<String, String>> rules, boolean addLog) {
        Map<String, Set<String>> scope = new HashMap<>(16);
        // Builds a new scope so calcInfos stays unchanged. Example: {Account:[A1,A2]} with A2
        // locked becomes {Account:[A1]}. A dimension whose members are all locked keeps an empty
        // set.
        calcInfos.forEach((dim, members) -> scope.put(dim, members.stream().filter(m -> !isLocked(model, dim, m)).collect(Collectors.toSet())));
        // The scope is built once and shared by every rule; the rules run in list order.
        for (Pair<String, String> rule : rules) {
            if (addLog) {
                log.info("calcRule " + cubeNumber + ": " + rule.getKey() + " = " + rule.getValue());
            }
            OlapServer.getInstance().calc(model.getNumber(), cubeNumber, mainDimNumber, scope, rule.getKey(), rule.getValue());
        }
    }

    public List<BGCell> queryList(BaseCache model, String cubeNumber, Map<String, Set<String>> scope) {
        // Each entry the server returns becomes a BGCell; the list is a mutable ArrayList.
        return OlapServer.getInstance().read(model.getNumber(), cubeNumber, scope).entrySet().stream()
                .map(e -> new BGCell(e.getKey(), e.getValue())).collect(Collectors.toCollection(ArrayList::new));
    }

    // a locked cell throws when dataLockThrowErr, else is left out; returns the cells written
    public List<BGCell> save(BaseCache model, String cubeNumber, List<BGCell> cells, boolean dataLockThrowErr) {
        List<BGCell> saved = new ArrayList<>(cells.size());
        // Keyed by member map, so when two cells have equal maps the later value is written, yet
        // both cells appear in the returned list.
        Map<Map<String, String>, BigDecimal> values = new HashMap<>(16);
        for (BGCell cell : cells) {
            // A member the cache does not know counts as unlocked.
            if (cell.getMemberMap().entrySet().stream().noneMatch(e -> isLocked(model, e.getKey(), e.getValue()))) {
                saved.add(cell);
                values.put(cell.getMemberMap(), cell.getValue());
            } else if (dataLockThrowErr) {
                throw new KDBizException(ResManager.loadResFormat("数据已锁定，不能保存[%1]。", "BgmdShrekDao_0", "epm-eb-common", cell));
            }
        }
        // Called even when no cell passed, with an empty map.
        OlapServer.getInstance().write(model.getNumber(), cubeNumber, values);
        return saved;
    }

    private static boolean isLocked(BaseCache model, String dimNumber, String number) {
        // The model cache is loaded on first use. The lock flag is read from the first entry with
        // the number, whichever view it belongs to.
        Member member = ModelCacheContext.getOrCreate(model.getId()).getMemberByAnyView(null, dimNumber, number);
        return member != null && member.isLocked();
    }
}
