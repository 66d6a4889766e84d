/*
 * Drives CalcBizTemplate end to end on model 1 and dataset 10. Helpers build rule and request
 * JSON, save seed cells through OlapManager, and turn result cells into sorted
 * Account/Entity/BudgetPeriod=value strings. Each job test asserts the cells the template returns,
 * with change data on or off, or what a later query finds in the cube. The last three tests
 * exercise the formula parser, the evaluator and the model's period offsets directly.
 */
package kd.epm.eb.olap.service.biztemplate;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.junit.jupiter.api.Test;

// The jobs, then the rules they rest on. Each test keeps to its own cells, written
// Account/Entity/BudgetPeriod=value, as the OLAP stand-in is shared.
class CalcBizTemplateTest {

    /**
     * Profit = Revenue - Cost. The formula argument starts after the first MBR:[ that rule()
     * supplies, so R]-MBR:[C] becomes MBR:[X]=MBR:[R]-MBR:[C].
     */
    private static final String PROFIT = rule("R]-MBR:[C]", "Profit", item("R", "Revenue", "") + "," + item("C", "Cost", ""));

    private static String rule(String formula, String account, String items) {
        // The text leaves leftMembers open so callers can append more dimensions, and each caller
        // closes it with } or ]}. request() later turns single quotes into double quotes.
        return "'formulaString':'MBR:[X]=MBR:[" + formula + "','ruleRightItemDto':[" + items + "],'leftMembers':{'Account':['" + account + "']";
    }

    private static String item(String key, String account, String more) {
        return "{'memberKey':'" + key + "','refMemberMap':{'Account':['" + account + "']}" + more + "}";
    }

    private static AlgoCalcRequest request(String entity, String periods, String rule) {
        // The rule text ends before the closing brace of the rule, so a caller's suffix can add
        // rule-level keys such as offsetMap or leafFeature after closing leftMembers.
        String json = "{'modelId':1,'datasetId':10,'options':{'needFilterRule':true},'memberInfo':{'Account':['Revenue','Cost','Profit'],"
                + "'Entity':['" + entity + "'],'BudgetPeriod':[" + periods + "]},'rules':[{'number':'R1','mainDimensionId':1," + rule + "}]}";
        return JsonUtils.readValue(json.replace('\'', '"'), new TypeReference<AlgoCalcRequest>() {
        });
    }

    private static List<String> save(String... cells) {
        // Splitting on / and = turns Cost/E01/M02=60 into account, entity, period and value.
        List<BGCell> list = Arrays.stream(cells).map(text -> text.split("[/=]"))
                .map(p -> new BGCell(ImmutableMap.of("Account", p[0], "Entity", p[1], "BudgetPeriod", p[2]), new BigDecimal(p[3]))).collect(Collectors.toList());
        return show(OlapManager.getInstance().saveList(new SaveRequest(1L, 10L, list), new OlapWriteOption()));
    }

    private static List<String> show(List<BGCell> cells) {
        return cells.stream().map(c -> String.join("/", c.getMemberMap().get("Account"), c.getMemberMap().get("Entity"), c.getMemberMap().get("BudgetPeriod"))
                + "=" + c.getValue().stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList());
    }

    private static List<String> run(boolean returnChangeData, AlgoCalcRequest request) {
        CalcBizTemplate template = CalcBizTemplate.newInstance();
        template.setReturnChangeData(returnChangeData);
        return show(template.doService(request));
    }

    @Test
    void olapCalcReturnsChangedCells() {
        save("Revenue/E01/M02=100", "Cost/E01/M02=60", "Revenue/E01/M03=30", "Cost/E01/M03=30", "Profit/E01/M03=0");
        // M02 gives 100-60=40, a new cell; M03 gives 30-30=0, equal to the stored 0, so it is not
        // returned.
        assertEquals(asList("Profit/E01/M02=40"), run(true, request("E01", "'M02','M03'", PROFIT + "}")));
    }

    @Test
    void algoCalcSavesDifferencesAndReturnsChangedOrAll() {
        save("Revenue/E02/M02=10", "Revenue/E02/M03=20", "Cost/E02/M03=20.00");
        // Cost = 2 * Revenue of the period before, the offset kept by the period shift
        String rule = rule("R]*2", "Cost", item("R", "Revenue", ",'periodOffset':-1,'periodshift':true")) + "}";
        // M03 is 2×10=20, equal to the stored 20.00 and so not a change. M04 is 2×20=40. M02 would
        // read M01, which has no revenue, so it gives no cell.
        assertEquals(asList("Cost/E02/M04=40"), run(true, request("E02", "'M02','M03','M04'", rule)));
        assertEquals(asList("Cost/E02/M03=20", "Cost/E02/M04=40"), run(false, request("E02", "'M02','M03','M04'", rule)));
    }

    @Test
    void offsetRuleRunsOncePerPeriodAndMissingPeriodAddsNothing() {
        save("Revenue/E03/M03=7", "Revenue/E03/M04=9", "Profit/E03/M03=1", "Profit/E03/M04=2");
        AlgoCalcRequest request = request("E03", "'M03','M04'", rule("P]+MBR:[N]", "Cost", item("P", "Profit", "") + ","
                + item("N", "Revenue", ",'periodOffset':1")) + "},'offsetMap':{'N':1}");
        // M03 is Profit 1 + Revenue of M04 9 = 10. M04 has no next period, so it is 2 + null = 2.
        assertEquals(asList("Cost/E03/M03=10", "Cost/E03/M04=2"), run(true, request));
    }

    @Test
    void lockedCellsAreNeverWrittenWithTheCallersWriteOption() {
        // a save with a locked cell throws and writes nothing
        assertThrows(KDBizException.class, () -> save("Cost/E01/M04=1", "Cost/E01/M01=1"));
        save("Profit/E01/M04=5");
        String rule = rule("P]+1", "Cost", item("P", "Profit", "")) + ",'BudgetPeriod':['M01'";
        // The left side holds only M01, which the failing save expects to be locked, so every left
        // period is locked and the test expects no result.
        AlgoCalcRequest allLocked = request("E01", "'M01','M04'", rule + "]}");
        assertEquals(asList(), run(false, allLocked));
        assertEquals(asList("Profit/E01/M04=5"), show(OlapManager.getInstance().queryList(allLocked)));
        OlapWriteOption option = new OlapWriteOption();
        CalcBizTemplate template = CalcBizTemplate.newInstance();
        template.setWriteOption(option);
        // With M01 and M04 on the left, only some periods are locked. M01 returns null+1=1 and M04
        // returns 5+1=6, yet the later query shows M01 was not written.
        assertEquals(asList("Cost/E01/M01=1", "Cost/E01/M04=6"), show(template.doService(request("E01", "'M01','M04'", rule + ",'M04']}"))));
        assertFalse(option.isDataLockThrowErr());
        // the OLAP calc of a rule whose left side names no period
        run(true, request("E01", "'M01','M04'", rule("P]+2", "Cost", item("P", "Profit", "")) + "}"));
        // Cost M04 becomes 5+2=7, replacing 6, and the locked M01 stays empty.
        assertEquals(asList("Cost/E01/M04=7", "Profit/E01/M04=5"), show(OlapManager.getInstance().queryList(allLocked)));
        // a split rule whose first period is locked
        assertEquals(asList("Cost/E01/M04=6"), run(true, request("E01", "'M01','M04'", rule + ",'M04']},'offsetMap':{'P':0}")));
    }

    @Test
    void scopeFilterSkipsRulesOutOfScope() {
        save("Revenue/E02/M04=4");
        String rule = rule("R]+1", "Profit", item("R", "Revenue", ",'refFunctionKey':'f'")) + ",'Entity':['E0";
        // Left Entity E01 shares nothing with the scope's E02, so the rule is filtered out.
        assertEquals(asList(), run(true, request("E02", "'M04'", rule + "1']}")));
        // the full result comes back: the function reference took the rule to the algo calc
        assertEquals(asList("Profit/E02/M04=5"), run(false, request("E02", "'M04'", rule + "2']}")));
    }

    @Test
    void leafRuleCalculatesLeafMembersOnly() {
        save("Revenue/E03/FY2026=80", "Cost/E03/FY2026=8", "Revenue/E03/M02=9", "Cost/E03/M02=1");
        assertEquals(asList(), run(true, request("Group", "'FY2026','M02'", PROFIT + "},'leafFeature':'LEAF'")));
        // FY2026 would give 80-8=72 but is not returned, leaving M02 at 9-1=8; the Group entity
        // yields no cell at all.
        assertEquals(asList("Profit/E03/M02=8"), run(true, request("E03", "'FY2026','M02'", PROFIT + "},'leafFeature':'LEAF'")));
    }

    @Test
    void formulaThatDoesNotParseFails() {
        // Dropping the second operand leaves a trailing minus.
        assertThrows(KDBizException.class, () -> run(true, request("E01", "'M02'", PROFIT.replace("-MBR:[C]", "-") + "}")));
        // Cases: no '=', a constant on the left, unbalanced parentheses on either side, two '=', a
        // bare word, and an empty formula.
        for (String formula : new String[]{"MBR:[X]+1", "1=MBR:[X]", "MBR:[X]=(1", "MBR:[X]=1)", "MBR:[X]=1=2", "MBR:[X]=a", ""}) {
            assertThrows(KDBizException.class, () -> new Parse2RPN(formula).parse(), formula);
        }
    }

    @Test
    void nullArithmetic() {
        // 8-2-1*3 = 3 shows * binding first and subtraction going left to right, as (8-2)-3 rather
        // than 8-(2-3)=9; 3-null counts null as 0.
        String[][] cases = {{"1/0", null}, {"3-null", "3"}, {"null-null", null}, {"8-2-1*3", "3"}, {"(1+2)*3", "9"}};
        for (String[] c : cases) {
            Parse2RPN parse2RPN = new Parse2RPN("MBR:[X]=" + c[0]);
            parse2RPN.parse();
            // An empty Environment suffices because these formulas reference no members.
            BigDecimal value = ((BinaryExpr) parse2RPN.getExpr()).getRight().evaluate(new Environment());
            assertEquals(c[1], value == null ? null : value.toPlainString(), c[0]);
        }
    }

    @Test
    void memberOffsetStopsAtEitherEnd() {
        IModelCacheHelper model = ModelCacheContext.getOrCreate(1L);
        // The test expects no period before M01, none after M04 and none after FY2026.
        assertNull(model.getMemberOffset("BudgetPeriod", "M01", -1));
        assertNull(model.getMemberOffset("BudgetPeriod", "M04", 1));
        assertNull(model.getMemberOffset("BudgetPeriod", "FY2026", 1));
    }
}
