// Stand-in for the budgeting app's canvas data query over the stored cells.
package kd.epm.eb.business.analysiscanvas.query;

import java.util.List;

import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.ModelCacheContext;

public class QueryService {

    private static final QueryService instance = new QueryService();

    public static QueryService getInstance() {
        return instance;
    }

    /**
     * Fills each query's result with the model's cells that match it.
     */
    public void queryBaseData(List<QueryDto> dtos, Object option) {
        query(null, dtos);
    }

    /**
     * Fills each query's result with the sandbox's cells, the model's where the sandbox has none.
     */
    public void querySandboxData(AnalysisCanvasBox box, List<QueryDto> dtos, Object option) {
        query(box.getId(), dtos);
    }

    private void query(Long sandboxId, List<QueryDto> dtos) {
        dtos.forEach(dto -> dto.setQueryResult(ModelCacheContext.getOrCreate(dto.getModelId())
                .query(dto.getDatasetId(), sandboxId, dto.getQueryDim())));
    }
}
