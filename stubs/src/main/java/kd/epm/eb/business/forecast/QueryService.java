// Stand-in for the budgeting app's forecast data query over the stored cells.
package kd.epm.eb.business.forecast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;

public class QueryService {

    private static final QueryService instance = new QueryService();

    public static QueryService getInstance() {
        return instance;
    }

    /**
     * The dataset's cells whose members lie in every non-empty set of queryDim, read from the
     * sandbox when its id is set.
     */
    public Map<MembersKey, BGCell> queryCurrData(long modelId, long datasetId, Long sandboxId,
                                                 Map<String, Set<String>> queryDim, Map<String, Long> viewMap) {
        return ModelCacheContext.getOrCreate(modelId).query(datasetId, sandboxId, queryDim);
    }

    /**
     * The value of the cell with these members divided by the data unit, as stored when there is
     * no unit; null when there is no such cell.
     */
    public Object getCellValue(IModelCacheHelper modelCache, Map<String, String> cell, List<String> sortedDimList,
                               Map<MembersKey, BGCell> cells, BigDecimal dataUnit) {
        BGCell bgCell = cells.get(new MembersKey(sortedDimList.stream().map(cell::get).collect(Collectors.toList())));
        if (bgCell == null || dataUnit == null) {
            return bgCell == null ? null : bgCell.getValue();
        }
        Object value = bgCell.getValue();
        BigDecimal decimal = value instanceof Long ? BigDecimal.valueOf((Long) value) : (BigDecimal) value;
        return decimal.divide(dataUnit, MathContext.DECIMAL64);
    }
}
