// Stand-in for the budgeting app's canvas query: a model's dataset under a view map, the members
// to read per dimension, and the cells read.
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;

public class QueryDto {

    private final long modelId;

    private final long datasetId;

    private final Map<String, Long> viewMap;

    private final Map<String, Set<String>> queryDim = new HashMap<>();

    private Map<MembersKey, BGCell> queryResult;

    public QueryDto(long modelId, long datasetId, Map<String, Long> viewMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
    }

    public long getModelId() {
        return modelId;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public Map<String, Set<String>> getQueryDim() {
        return queryDim;
    }

    public Map<MembersKey, BGCell> getQueryResult() {
        return queryResult;
    }

    public void setQueryResult(Map<MembersKey, BGCell> queryResult) {
        this.queryResult = queryResult;
    }
}
