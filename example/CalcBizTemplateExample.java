/*
 * Main writes the seed cells through OlapManager before CalcBizTemplate runs, so they are already
 * in the cube when the template starts. It queries the cube only after doService has returned.
 * Input is an AlgoCalcRequest that also carries the seed cells and the change-data flag, and the
 * same object serves as the save target, the calculation request and the query.
 */
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

// Seeds the request file's cells, runs it, and prints the cells returned, then those in the scope.
public class CalcBizTemplateExample {

    /**
     * JsonUtils's mapper binds by field, so these package-private fields load without setters, and
     * unknown properties in the file are ignored.
     */
    static class Input extends AlgoCalcRequest {

        /**
         * Cells saved into the request's model and dataset before the calculation.
         */
        List<BGCell> cells = new ArrayList<>();

        /**
         * Passed to the template through setReturnChangeData.
         */
        boolean returnChangeData;
    }

    public static void main(String[] args) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Input input = JsonUtils.readValue(json, new TypeReference<Input>() {
        });
        // A fresh OlapWriteOption keeps dataLockThrowErr true.
        OlapManager.getInstance().saveList(new SaveRequest(input.getModelId(), input.getDatasetId(), input.cells), new OlapWriteOption());
        CalcBizTemplate template = CalcBizTemplate.newInstance();
        template.setReturnChangeData(input.returnChangeData);
        System.out.println("returned:");
        template.doService(input).forEach(cell -> System.out.println("  " + cell));
        System.out.println("cube:");
        // Sorting on toString gives a stable listing, because each cell's text already orders its
        // members by dimension.
        OlapManager.getInstance().queryList(input).stream().map(BGCell::toString).sorted().forEach(cell -> System.out.println("  " + cell));
    }
}
