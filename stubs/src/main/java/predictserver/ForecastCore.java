// Stand-in for the outside prediction server: its forecasting core, shared by the dispatch and
// HTTP front ends. A task fits the target by least squares on the time index and the feature
// columns and runs in the background under its task id.
package predictserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class ForecastCore {

    private static final Map<String, CompletableFuture<JSONObject>> tasks = new ConcurrentHashMap<>();

    /**
     * A feature column: its key, its name, and its values over the history then the future.
     */
    static class Feature {
        final String key;
        final String name;
        final List<Double> values;

        Feature(String key, String name, List<Double> values) {
            this.key = key;
            this.name = name;
            this.values = values;
        }
    }

    static void submit(String taskId, Supplier<JSONObject> forecast) {
        tasks.put(taskId, CompletableFuture.supplyAsync(forecast));
    }

    /**
     * The task's result data, or null while it runs. A failed task throws a CompletionException
     * whose cause holds the failure.
     */
    static JSONObject poll(String taskId) {
        return tasks.get(taskId).getNow(null);
    }

    /**
     * Forecasts the target over the future times. Missing values are filled as fill says: "zero",
     * "ffill" (the last known value), else the mean of the known values. The data holds facttime,
     * fpredtime and fpreddetail: one entry per algorithm, or one merged entry when merge is set.
     */
    static JSONObject forecast(List<String> actTimes, List<String> predTimes, String targetField, List<Double> values,
                               List<Feature> features, List<String> algorithms, boolean merge, String fill) {
        int n = actTimes.size();
        int m = predTimes.size();
        long known = values.stream().filter(Objects::nonNull).count();
        if (known < 2) {
            throw new IllegalArgumentException("Not enough sample values to train: " + known + ", at least 2 needed.");
        }
        double[] y = fill(values, n, fill);
        double[][] columns = new double[features.size()][];
        for (int j = 0; j < features.size(); j++) {
            columns[j] = fill(features.get(j).values, n + m, fill);
        }
        double[][] x = new double[n + m][features.size() + 1];
        for (int t = 0; t < n + m; t++) {
            x[t][0] = t;
            for (int j = 0; j < columns.length; j++) {
                x[t][j + 1] = columns[j][t];
            }
        }
        OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
        regression.newSampleData(y, Arrays.copyOf(x, n));
        double[] beta = regression.estimateRegressionParameters();
        double[] estimate = new double[n + m];
        for (int t = 0; t < n + m; t++) {
            estimate[t] = beta[0];
            for (int j = 0; j < x[t].length; j++) {
                estimate[t] += beta[j + 1] * x[t][j];
            }
        }

        double mean = Arrays.stream(y).average().orElse(0);
        double absError = 0;
        double squaredError = 0;
        double squaredTotal = 0;
        for (int t = 0; t < n; t++) {
            absError += Math.abs(y[t] - estimate[t]);
            squaredError += (y[t] - estimate[t]) * (y[t] - estimate[t]);
            squaredTotal += (y[t] - mean) * (y[t] - mean);
        }
        double rmse = Math.sqrt(squaredError / n);
        List<double[]> confidence = new ArrayList<>(m);
        for (int t = n; t < n + m; t++) {
            confidence.add(new double[]{estimate[t] - 1.96 * rmse, estimate[t] + 1.96 * rmse});
        }
        JSONObject corr = new JSONObject();
        List<JSONObject> selected = new ArrayList<>();
        List<String> times = new ArrayList<>(actTimes);
        times.addAll(predTimes);
        for (int j = 0; j < columns.length; j++) {
            double r = new PearsonsCorrelation().correlation(Arrays.copyOf(columns[j], n), y);
            corr.put(features.get(j).key, r);
            selected.add(new JSONObject()
                    .fluentPut("feature_name", features.get(j).name)
                    .fluentPut("importance", Double.isNaN(r) ? 0 : Math.abs(r))
                    .fluentPut("period", JSON.toJSONString(times))
                    .fluentPut("value", JSON.toJSONString(columns[j])));
        }

        JSONObject entry = new JSONObject()
                .fluentPut("ftargetfield", targetField)
                .fluentPut("factpred", y)
                .fluentPut("ffitval", Arrays.copyOf(estimate, n))
                .fluentPut("fpred", Arrays.copyOfRange(estimate, n, n + m))
                .fluentPut("ffitevaluation", new JSONObject()
                        .fluentPut("mae", absError / n)
                        .fluentPut("mse", squaredError / n)
                        .fluentPut("rmse", rmse)
                        .fluentPut("r2", squaredTotal == 0 ? 1 : 1 - squaredError / squaredTotal))
                .fluentPut("fconfidence", confidence)
                .fluentPut("fcorr", corr)
                .fluentPut("fselectedfactors", selected);
        // Every algorithm name runs the same fit, so the merged entry, their mean, is that fit too.
        List<JSONObject> details = merge
                ? Collections.singletonList(entry.fluentPut("falgorithm", String.join(",", algorithms)))
                : algorithms.stream().map(algorithm -> new JSONObject(new HashMap<>(entry))
                        .fluentPut("falgorithm", algorithm)).collect(Collectors.toList());
        return new JSONObject()
                .fluentPut("facttime", actTimes)
                .fluentPut("fpredtime", predTimes)
                .fluentPut("fpreddetail", details);
    }

    private static double[] fill(List<Double> values, int length, String fill) {
        double mean = values.stream().filter(Objects::nonNull).mapToDouble(Double::doubleValue).average().orElse(0);
        double[] filled = new double[length];
        Double last = values.stream().filter(Objects::nonNull).findFirst().orElse(0d);
        for (int i = 0; i < length; i++) {
            Double value = i < values.size() ? values.get(i) : null;
            if (value != null) {
                last = value;
            }
            filled[i] = value != null ? value : "zero".equals(fill) ? 0 : "ffill".equals(fill) ? last : mean;
        }
        return filled;
    }
}
