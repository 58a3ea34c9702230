// Stand-in for the budgeting app's canvas query builder: one query per model, dataset and view
// map, whose member sets are merged.
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryDtoHelper {

    /**
     * The list's query for that model, dataset and view map, added to the list when absent.
     */
    public static QueryDto getQueryDto(long modelId, long datasetId, Map<String, Long> viewMap, List<QueryDto> list) {
        for (QueryDto dto : list) {
            if (dto.getModelId() == modelId && dto.getDatasetId() == datasetId && dto.getViewMap().equals(viewMap)) {
                return dto;
            }
        }
        QueryDto dto = new QueryDto(modelId, datasetId, viewMap);
        list.add(dto);
        return dto;
    }

    /**
     * Adds the members of every dimension to the query's own (copied) sets.
     */
    public static void mergeQueryDim(QueryDto dto, Map<String, Set<String>> queryDim) {
        queryDim.forEach((dim, members) -> dto.getQueryDim().computeIfAbsent(dim, k -> new HashSet<>()).addAll(members));
    }
}
