/*
 * Keeps one shared instance whose only job is to look up a record's result rows and pass those
 * still in PREDICT status to the result consumer. Rows in DOING, SUCCESS or FAIL are left
 * untouched.
 */
package kd.epm.bcs.forecast;

import kd.epm.eb.business.forecast.ForecastConstants;
import kd.epm.eb.business.forecast.PredictResultService;

public class PredictService {

    /**
     * Holder idiom: the JVM creates the instance once, thread-safely, on the first getInstance
     * call.
     */
    private static class InnerClass {
        private static final PredictService instance = new PredictService();
    }

    public static PredictService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private PredictService() {
    }

    /**
     * Hands every result row of the record that is still waiting for the prediction server to the
     * result consumer, which polls the server and stores the outcome.
     */
    public void queryPredictData(long recordId) {
        // The status check runs on each call. Calling this twice while a row is still PREDICT
        // offers that row twice.
        PredictResultService.getInstance().list(recordId).stream()
                .filter(result -> ForecastConstants.Status.PREDICT.getValue().equals(result.getStatus()))
                .forEach(result -> PredictResultConsumer.getInstance().offer(0, result));
    }
}
