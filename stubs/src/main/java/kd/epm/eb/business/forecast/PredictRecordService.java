// Stand-in for the budgeting app's forecast record store, in memory.
package kd.epm.eb.business.forecast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.epm.eb.business.forecast.entity.PredictRecord;
import kd.epm.eb.business.forecast.entity.PredictResult;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class PredictRecordService {

    private static final PredictRecordService instance = new PredictRecordService();

    private final Map<Long, PredictRecord> records = new ConcurrentHashMap<>();

    public static PredictRecordService getInstance() {
        return instance;
    }

    /**
     * Stores the record and, for every target, one result row per result tag, pending (DOING).
     * Only what the forecast reads back is kept.
     */
    public long create(long modelId, long datasetId, Long schemeId, Long reportProcessId, Long canvasId,
                       Long sandboxId, String attach, String targetName, String factorName, String useModel,
                       String predStartNumber, String predEndNumber, int sampleLen, List<PredTarget> targets,
                       boolean autoWrite, String factorNameMap, int periodType, List<String> resultTags) {
        PredictRecord record = new PredictRecord();
        record.setId(GlobalIdUtil.genGlobalLongId());
        record.setModel(modelId);
        record.setDataset(datasetId);
        record.setCanvasId(canvasId);
        record.setSandboxId(sandboxId);
        records.put(record.getId(), record);

        List<Dimension> dimensions = ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId);
        for (PredTarget target : targets) {
            Map<String, String> number = PredictHelper.json2Map(target.getNumber());
            Map<String, String> sampleNumber = PredictHelper.json2Map(target.getSampleNumber());
            String members = dimensions.stream().map(Dimension::getNumber)
                    .filter(dim -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(dim))
                    .map(number::get)
                    .collect(Collectors.joining(","));
            Long dimHash = PredictHelper.calcDimHashId(dimensions, number);
            for (String tag : resultTags) {
                PredictResult result = new PredictResult();
                result.setId(GlobalIdUtil.genGlobalLongId());
                result.setRecordId(record.getId());
                result.setDimHash(dimHash);
                result.setResultTag(tag);
                result.setStatus(ForecastConstants.Status.DOING.getValue());
                result.setAccount(sampleNumber.get(SysDimensionEnum.Account.getNumber()));
                result.setAutoWrite(String.valueOf(autoWrite));
                result.setPeriodType(periodType);
                result.setFactorName(factorNameMap);
                result.setDimView(target.getDimView());
                result.setMembers(members);
                result.setDataUnit(target.getDataUnit());
                PredictResultService.getInstance().add(result);
            }
        }
        return record.getId();
    }

    public void updateStatus(long recordId, ForecastConstants.Status status) {
        records.get(recordId).setStatus(status.getValue());
    }

    /**
     * Sets the record to PREDICT; false when there is no such record.
     */
    public boolean updatePredict(long recordId) {
        PredictRecord record = records.get(recordId);
        if (record == null) {
            return false;
        }
        record.setStatus(ForecastConstants.Status.PREDICT.getValue());
        return true;
    }

    public PredictRecord load(Long recordId) {
        return records.get(recordId);
    }
}
