// Stand-in for the outside prediction server's HTTP front end: /predict/submit, /predict/query
// and /predict/result on the forecasting core, on the JDK's HTTP server.
package predictserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PredictHttpServer {

    /**
     * Starts the server on the host:port, for example 127.0.0.1:8765 (port 0 takes a free one).
     */
    public static HttpServer start(String hostPort) throws IOException {
        int colon = hostPort.lastIndexOf(':');
        HttpServer server = HttpServer.create(new InetSocketAddress(hostPort.substring(0, colon),
                Integer.parseInt(hostPort.substring(colon + 1))), 0);
        server.createContext("/predict/submit", exchange -> handle(exchange, PredictHttpServer::submit));
        server.createContext("/predict/query", exchange -> handle(exchange, PredictHttpServer::query));
        server.createContext("/predict/result", exchange -> handle(exchange, PredictHttpServer::result));
        server.start();
        return server;
    }

    /**
     * Period labels are yyyyMMdd; the future dates step from the last one by the period (year,
     * half_year, quarter, month, week or date).
     */
    private static JSONObject submit(JSONObject request) {
        String taskId = request.getString("task_id");
        ForecastCore.submit(taskId, () -> {
            JSONObject series = request.getJSONObject("time_series_data");
            List<LocalDate> periods = series.getJSONArray("period").toJavaList(String.class).stream()
                    .map(label -> LocalDate.parse(label, DateTimeFormatter.BASIC_ISO_DATE)).collect(Collectors.toList());
            LocalDate last = periods.get(periods.size() - 1);
            List<String> predTimes = IntStream.rangeClosed(1, request.getIntValue("forecast_periods"))
                    .mapToObj(i -> step(last, request.getString("period"), i).toString()).collect(Collectors.toList());
            List<ForecastCore.Feature> features = request.getJSONArray("addition").toJavaList(JSONObject.class).stream()
                    .map(f -> new ForecastCore.Feature(f.getString("feature_name"), f.getString("feature_name"),
                            f.getJSONArray("feature_values").toJavaList(Double.class)))
                    .collect(Collectors.toList());
            return ForecastCore.forecast(periods.stream().map(LocalDate::toString).collect(Collectors.toList()),
                    predTimes, "value", series.getJSONArray("value").toJavaList(Double.class), features,
                    request.getJSONArray("model").toJavaList(String.class), request.getBooleanValue("merge"),
                    request.getString("add_type"));
        });
        return new JSONObject().fluentPut("task_id", taskId);
    }

    private static JSONObject query(JSONObject request) {
        JSONObject reply = new JSONObject().fluentPut("task_id", request.getString("task_id"));
        try {
            return reply.fluentPut("status", ForecastCore.poll(request.getString("task_id")) == null ? "RUNNING" : "SUCCESS");
        } catch (CompletionException e) {
            return reply.fluentPut("status", "FAILURE").fluentPut("error", e.getCause().getMessage());
        }
    }

    private static JSONObject result(JSONObject request) {
        try {
            JSONObject data = ForecastCore.poll(request.getString("task_id"));
            return new JSONObject().fluentPut("status", data != null).fluentPut("data", data)
                    .fluentPut("message", data == null ? "The prediction is still running." : null);
        } catch (CompletionException e) {
            return new JSONObject().fluentPut("status", false).fluentPut("message", e.getCause().getMessage());
        }
    }

    private static LocalDate step(LocalDate date, String period, int count) {
        switch (period) {
            case "year":
                return date.plusYears(count);
            case "half_year":
                return date.plusMonths(6L * count);
            case "quarter":
                return date.plusMonths(3L * count);
            case "week":
                return date.plusWeeks(count);
            case "date":
                return date.plusDays(count);
            default:
                return date.plusMonths(count);
        }
    }

    private static void handle(HttpExchange exchange, Function<JSONObject, JSONObject> handler) throws IOException {
        JSONObject request = JSON.parseObject(new String(ByteStreams.toByteArray(exchange.getRequestBody()),
                StandardCharsets.UTF_8));
        byte[] reply = handler.apply(request).toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
