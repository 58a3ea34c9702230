// Stand-in for the outside prediction server's dispatch service ("ai", "ids", "GpeService"):
// takes the forecast module's request, runs it on the forecasting core, and answers its status
// and result queries. Replies are JSON texts.
package predictserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

public class GpeService {

    /**
     * Columns are read by the position of their field in metadata.fieldList: the time field, the
     * first target field and the feature fields (rows of dataset, then of futureDataset).
     */
    public String predict(String requestId, int requestType, String bizAppId, String bizParams) {
        JSONObject request = JSON.parseObject(bizParams);
        List<JSONObject> fieldList = request.getJSONObject("metadata").getJSONArray("fieldList").toJavaList(JSONObject.class);
        List<String> fields = fieldList.stream().map(f -> f.getString("fieldKey")).collect(Collectors.toList());
        JSONObject scheme = request.getJSONObject("scheme");
        JSONArray dataset = request.getJSONArray("dataset");
        JSONArray futureDataset = request.getJSONArray("futureDataset");
        int timeColumn = fields.indexOf(scheme.getString("ftimefield"));
        String target = scheme.getJSONArray("ftargetfield").getString(0);
        List<ForecastCore.Feature> features = new ArrayList<>();
        for (String key : scheme.getJSONArray("ffeaturefield").toJavaList(String.class)) {
            int column = fields.indexOf(key);
            List<Double> values = column(dataset, column);
            values.addAll(column(futureDataset, column));
            String name = fieldList.get(column).getString("fieldName");
            features.add(new ForecastCore.Feature(key, name == null ? key : name, values));
        }
        List<Double> values = column(dataset, fields.indexOf(target));
        ForecastCore.submit(requestId, () -> ForecastCore.forecast(times(dataset, timeColumn),
                times(futureDataset, timeColumn), target, values, features,
                scheme.getJSONArray("falgorithm").toJavaList(String.class), scheme.getBooleanValue("fmerge"),
                scheme.getString("fnanfill")));
        return reply(true, new JSONObject().fluentPut("requestId", requestId), null);
    }

    /**
     * data.status: 10 running, 20 done, 30 failed with failMsg.
     */
    public String getRequestStatus(String requestId, String bizAppId) {
        JSONObject data = new JSONObject();
        try {
            data.put("status", ForecastCore.poll(requestId) == null ? 10 : 20);
        } catch (CompletionException e) {
            data.fluentPut("status", 30).put("failMsg", e.getCause().getMessage());
        }
        return reply(true, data, null);
    }

    public String getPredictResult(String requestId, String bizAppId) {
        try {
            JSONObject data = ForecastCore.poll(requestId);
            return reply(data != null, data, data == null ? "The prediction is still running." : null);
        } catch (CompletionException e) {
            return reply(false, null, e.getCause().getMessage());
        }
    }

    private static List<Double> column(JSONArray rows, int column) {
        return rows.stream().map(row -> ((JSONArray) row).getDouble(column)).collect(Collectors.toList());
    }

    private static List<String> times(JSONArray rows, int column) {
        return rows.stream().map(row -> ((JSONArray) row).getString(column)).collect(Collectors.toList());
    }

    private static String reply(boolean status, JSONObject data, String message) {
        return new JSONObject().fluentPut("status", status).fluentPut("data", data).fluentPut("message", message)
                .toJSONString();
    }
}
