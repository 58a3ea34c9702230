// Stand-in for the budgeting app's forecast result store, in memory. A row is found by its record,
// its cell hash and its result tag; a null tag means every tag of that cell.
package kd.epm.eb.business.forecast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.epm.eb.business.forecast.entity.PredictResult;
import kd.epm.eb.business.forecast.model.PredModel;

public class PredictResultService {

    private static final PredictResultService instance = new PredictResultService();

    private final List<PredictResult> results = new ArrayList<>();

    public static PredictResultService getInstance() {
        return instance;
    }

    synchronized void add(PredictResult result) {
        results.add(result);
    }

    /**
     * The result rows of the record.
     */
    public synchronized List<PredictResult> list(long recordId) {
        return results.stream().filter(result -> result.getRecordId() == recordId).collect(Collectors.toList());
    }

    public void updateDoing(long recordId, Long dimHash, String tag) {
        change(recordId, dimHash, tag, result -> result.setStatus(ForecastConstants.Status.DOING.getValue()));
    }

    public void updateStatus(long recordId, Long dimHash, String requestId, ForecastConstants.Status status,
                             String reason, String tag) {
        change(recordId, dimHash, tag, result -> {
            result.setRequestId(requestId);
            result.setStatus(status.getValue());
            result.setReason(reason);
        });
    }

    public void updateStatus(long recordId, Long dimHash, String requestId, ForecastConstants.Status status,
                             String reason) {
        updateStatus(recordId, dimHash, requestId, status, reason, null);
    }

    public void update(long recordId, Long dimHash, PredModel predModel, ForecastConstants.Status status,
                       String reason, String tag) {
        change(recordId, dimHash, tag, result -> {
            result.setPredModel(predModel);
            result.setStatus(status.getValue());
            result.setReason(reason);
        });
    }

    private synchronized void change(long recordId, Long dimHash, String tag, Consumer<PredictResult> change) {
        results.stream()
                .filter(result -> result.getRecordId() == recordId && Objects.equals(result.getDimHash(), dimHash)
                        && (tag == null || tag.equals(result.getResultTag())))
                .forEach(change);
    }
}
