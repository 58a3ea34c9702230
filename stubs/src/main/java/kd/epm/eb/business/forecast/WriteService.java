// Stand-in for the budgeting app's forecast write-back: stores predicted values in the model's
// cells, or in the sandbox's when its id is set.
package kd.epm.eb.business.forecast;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.ModelCache;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class WriteService {

    private static final WriteService instance = new WriteService();

    public static WriteService getInstance() {
        return instance;
    }

    /**
     * Each predicted value, times the data unit, goes to the cell of the forecast's members (in
     * dimension order without the period) at the period of the same index.
     */
    public void write(Long modelId, Long datasetId, Long canvasId, Long sandboxId, List<PredModel> predModels) {
        ModelCache modelCache = ModelCacheContext.getOrCreate(modelId);
        String periodDim = SysDimensionEnum.BudgetPeriod.getNumber();
        List<String> dims = modelCache.getDimensionList(datasetId).stream().map(Dimension::getNumber)
                .filter(dim -> !periodDim.equals(dim)).collect(Collectors.toList());
        for (PredModel predModel : predModels) {
            BigDecimal dataUnit = PredictHelper.getDataUnit(predModel.getDataUnit());
            Map<String, String> members = new HashMap<>();
            for (int i = 0; i < dims.size(); i++) {
                members.put(dims.get(i), predModel.getMembers().get(i));
            }
            for (int i = 0; i < predModel.getPredIndexNumberList().size(); i++) {
                members.put(periodDim, predModel.getPredIndexNumberList().get(i));
                BigDecimal value = BigDecimal.valueOf(predModel.getPredDataList().get(i));
                modelCache.write(datasetId, sandboxId, members, dataUnit == null ? value : value.multiply(dataUnit));
            }
        }
    }
}
