/*
 * Exercises record and direct forecasts end to end against the model and dataset of /host.json,
 * which is reloaded with a fresh request context before every test. Record forecasts finish on
 * other threads, so the helpers poll the result rows and the stored cells in bounded loops and
 * fail with an AssertionError when time runs out. The system properties predict_models and
 * PREDICT_DATA_SERVER_IP are process-wide settings, so every test that sets one clears it
 * afterwards: the first in clearParams, the second in a finally block. Without that, a later test
 * would run against a model list or server address it did not ask for.
 */
package kd.epm.bcs.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.forecast.ForecastConstants.Status;
import kd.epm.eb.business.forecast.PredictResultService;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.entity.PredictResult;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.ModelCache;
import kd.epm.eb.common.cache.ModelCacheContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import predictserver.PredictHttpServer;

class PredictTest {
    /**
     * Must name the model used in /host.json; MODEL and DATASET are passed to every Predict call
     * and cache lookup here.
     */
    static final long MODEL = 1L;

    static final long DATASET = 11L;

    @BeforeEach
    void loadHost() throws Exception {
        // The resource is turned into a file path because loadHostData takes a path string.
        ModelCacheContext.loadHostData(Paths.get(PredictTest.class.getResource("/host.json").toURI()).toString());
        RequestContext.set(new RequestContext("100", "session-1"));
    }

    @AfterEach
    void clearParams() {
        // Cleared after every test so the next one runs with the default model list again.
        System.clearProperty("predict_models");
    }



    /** A record forecast parameter for one Sales target (in tens) of the entity, with these extra settings. */
    static JSONObject param(String entity, int bpNum, String start, String end, Object... settings) {
        // The same member numbers serve as the target and, cloned so the two are separate objects,
        // as its sample cells.
        JSONObject number = new JSONObject().fluentPut("Entity", entity).fluentPut("Account", "Sales");
        JSONObject target = new JSONObject().fluentPut("hashId", "t" + entity).fluentPut("name", entity)
                .fluentPut("number", number).fluentPut("sampleNumber", number.clone()).fluentPut("dataUnit", "10");
        JSONObject param = new JSONObject()
                .fluentPut("bpStart", new JSONObject().fluentPut("number", start))
                .fluentPut("bpEnd", new JSONObject().fluentPut("number", end))
                .fluentPut("bpNum", bpNum).fluentPut("unFill", "mean").fluentPut("useModel", "linear")
                .fluentPut("targets", new JSONArray(Collections.singletonList(target)));
        // Extra settings come as key, value pairs; for example ("autoWrite", true) sets autoWrite.
        // An odd count throws on the missing value.
        for (int i = 0; i < settings.length; i += 2) {
            param.put((String) settings[i], settings[i + 1]);
        }
        return param;
    }

    /** Runs the record forecast and waits until none of its rows is pending. */
    static List<PredictResult> record(JSONObject param, Long sandboxId) throws InterruptedException {
        // Scheme, report process and canvas ids are all 0 here. A sandbox id of 0 reads and writes
        // the same cells as null does in stored, as the write-back test shows.
        long recordId = new Predict(param.toJSONString(), MODEL, DATASET, 0L, 0L, 0L, sandboxId).doPredict();
        // At most 600 polls at 100 ms, about a minute, before the record counts as stuck.
        for (int i = 0; i < 600; i++) {
            List<PredictResult> rows = PredictResultService.getInstance().list(recordId);
            if (rows.stream().noneMatch(r -> Status.DOING.getValue().equals(r.getStatus())
                    || Status.PREDICT.getValue().equals(r.getStatus()))) {
                return rows;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("record " + recordId + " still pending");
    }

    /** Direct forecast members: the Sales account of these entities. */
    static Map<String, List<String>> sales(String... entities) {
        // Entity crossed with the single Account member gives one combination per entity, so two
        // entities give two combinations.
        Map<String, List<String>> dims = new HashMap<>();
        dims.put("Entity", Arrays.asList(entities));
        dims.put("Account", Collections.singletonList("Sales"));
        return dims;
    }

    /** The value stored in the Sales cell of the entity at the period, in the sandbox when given. */
    static Object stored(String entity, String period, Long sandboxId) {
        Map<String, String> cell = new HashMap<>();
        cell.put("Entity", entity);
        cell.put("Account", "Sales");
        cell.put("BudgetPeriod", period);
        ModelCache cache = ModelCacheContext.getOrCreate(MODEL);
        // Uses the fixed dimension order Entity, Account, BudgetPeriod, and queries the cells
        // afresh on every call so a write-back is seen.
        return QueryService.getInstance().getCellValue(cache, cell, Arrays.asList("Entity", "Account", "BudgetPeriod"),
                cache.query(DATASET, sandboxId, Collections.emptyMap()), null);
    }

    /** The factor "Driver": the Driver account of the entity (with that member scope) under the Entity view. */
    static JSONObject factor(String entity, String scope, long viewId) {
        // Two entries in the dimension map, Entity with the given member and scope and Account
        // fixed to Driver. The view id picks the Entity view; the tests use 9001 as a view that
        // exists and 9999 as one that does not.
        JSONObject dimConf = new JSONObject()
                .fluentPut("Entity", Collections.singletonList(new JSONObject().fluentPut("number", entity).fluentPut("scope", scope)))
                .fluentPut("Account", Collections.singletonList(new JSONObject().fluentPut("number", "Driver").fluentPut("scope", "0")));
        return new JSONObject().fluentPut("hashId", "f1").fluentPut("name", "Driver").fluentPut("model", MODEL)
                .fluentPut("dataset", DATASET).fluentPut("dimView", new JSONObject().fluentPut("Entity", viewId))
                .fluentPut("dimConf", dimConf);
    }

    static JSONArray factors(JSONObject factor) {
        return new JSONArray(Collections.singletonList(factor));
    }

    /** The stored value once it is there: the consumer writes back just after it stores the result. */
    static Object written(String entity, String period, Long sandboxId) throws InterruptedException {
        // Up to 50 tries at 100 ms. The value is read once more at the end, so the result is null
        // if it never arrived.
        for (int i = 0; i < 50 && stored(entity, period, sandboxId) == null; i++) {
            Thread.sleep(100);
        }
        return stored(entity, period, sandboxId);
    }

    /** The first row of the record once it has the status. */
    static PredictResult once(long recordId, Status status) throws InterruptedException {
        // Looks only at the first row and returns it as soon as it reaches the status, so a
        // passing status is still seen; gives up after about 15 seconds.
        for (int i = 0; i < 150; i++) {
            PredictResult row = PredictResultService.getInstance().list(recordId).get(0);
            if (status.getValue().equals(row.getStatus())) {
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("record " + recordId + " never " + status);
    }

    /** Runs the check with the HTTP prediction server on a free loopback port. */
    static void overHttp(Executable check) throws Throwable {
        // Port 0 lets the system pick a free port. The port actually bound is read back and put
        // into the property, so Predict talks HTTP to this server.
        HttpServer server = PredictHttpServer.start("127.0.0.1:0");
        System.setProperty("PREDICT_DATA_SERVER_IP", "127.0.0.1:" + server.getAddress().getPort());
        try {
            check.execute();
        } finally {
            // The property is cleared before the server stops so that no later test uses its
            // address.
            System.clearProperty("PREDICT_DATA_SERVER_IP");
            server.stop(0);
        }
    }

    @Test
    void recordWithoutSamplesFailsEveryTag() throws Exception {
        // Two configured models give one row per model plus a merge row tagged "a,b_merge".
        System.setProperty("predict_models", "a,b");
        // E3 has no usable samples, so every row, the merge included, fails with the same
        // not-enough-samples reason.
        List<PredictResult> rows = record(param("E3", 12, "FY2025.M01", "FY2025.M03"), 0L);
        assertEquals(Arrays.asList("a", "b", "a,b_merge"),
                rows.stream().map(PredictResult::getResultTag).collect(Collectors.toList()));
        for (PredictResult row : rows) {
            assertEquals(Status.FAIL.getValue(), row.getStatus());
            assertEquals("没有足够的样本数据进行训练，请检查预测参数和用户数据权限。", row.getReason());
        }
    }

    @Test
    void recordForecastFollowsTrendAndWritesBack() throws Exception {
        List<PredictResult> rows = record(param("E1", 12, "FY2025.M01", "FY2025.M03",
                "autoWrite", true), 0L);
        // Without predict_models, a single model runs and gives a single row.
        assertEquals(1, rows.size());
        PredictResult row = rows.get(0);
        assertEquals(Status.SUCCESS.getValue(), row.getStatus(), row.getReason());
        List<Double> pred = row.getPredModel().getPredDataList();
        assertEquals(3, pred.size());
        // The three predicted values must rise period after period.
        assertTrue(pred.get(0) > 21.3 && pred.get(1) > pred.get(0) && pred.get(2) > pred.get(1), pred.toString());
        List<String> periods = Arrays.asList("FY2025.M01", "FY2025.M02", "FY2025.M03");
        for (int i = 0; i < 3; i++) {
            // The double is turned into a BigDecimal through its text, so no binary digits creep
            // in, and compared with compareTo, which ignores scale. For example, a prediction of
            // 23.4 must be stored as 234, because dataUnit is "10".
            assertEquals(0, new BigDecimal(pred.get(i).toString()).multiply(BigDecimal.TEN)
                    .compareTo((BigDecimal) written("E1", periods.get(i), null)));
        }
    }

    @Test
    void everyConfiguredModelAndTheMergeSucceed() throws Exception {
        System.setProperty("predict_models", "a,b");
        List<PredictResult> rows = record(param("E1", 12, "FY2025.M01", "FY2025.M03"), 0L);
        assertEquals(3, rows.size());
        // The row tag is the assertion message, so a failing row is named in the report.
        rows.forEach(row -> assertEquals(Status.SUCCESS.getValue(), row.getStatus(), row.getResultTag()));
    }

    @Test
    void serverFailureIsStored() throws Exception {
        // E4's samples are rejected by the prediction server, and the server's message is stored
        // as the row's reason.
        List<PredictResult> rows = record(param("E4", 12, "FY2025.M01", "FY2025.M03"), 0L);
        assertEquals(Status.FAIL.getValue(), rows.get(0).getStatus());
        assertEquals("Not enough sample values to train: 1, at least 2 needed.", rows.get(0).getReason());
    }

    @Test
    void directForecastPerCombination() throws Exception {
        Map<String, Object> result = new Predict(MODEL, DATASET).doPredict(sales("E1", "E2"), "FY2025.M01", "FY2025.M03", 12);
        // totalCombinations is compared with an Integer and successCount with a Long, so both
        // value types are pinned down by these asserts.
        assertEquals(2, result.get("totalCombinations"));
        assertEquals(2L, result.get("successCount"));
        for (Object each : (List<?>) result.get("results")) {
            PredModel predModel = (PredModel) ((Map<?, ?>) each).get("predModel");
            assertEquals(3, predModel.getPredDataList().size());
        }
    }

    @Test
    void factorJoinsAsFeatureColumn() throws Exception {
        // Factor member All with its scope, under view 9001, joins E1's forecast, and its name
        // shows up as the first correlation entry.
        PredictResult row = record(param("E1", 12, "FY2025.M01", "FY2025.M03",
                "factors", factors(factor("All", "2", 9001))), 0L).get(0);
        assertEquals(Status.SUCCESS.getValue(), row.getStatus(), row.getReason());
        assertEquals("Driver", row.getPredModel().getCorrList().get(0).getString("name"));
    }

    @Test
    void factorWithMissingMemberOrViewIsRejected() {
        // A factor member that no longer exists is rejected while doPredict runs, before any row
        // can be read, and the message is compared word for word.
        Exception member = assertThrows(KDBizException.class, () -> new Predict(param("E1", 12, "FY2025.M01",
                "FY2025.M03", "factors", factors(factor("E9", "0", 9001))).toJSONString(), MODEL, DATASET, 0L, 0L, 0L, 0L)
                .doPredict());
        assertEquals("影响因素：Driver的维度“Company”的成员“E9”已不存在，请重新配置。", member.getMessage());
        // A view id that no longer exists raises AnalysisCanvasException instead.
        Exception view = assertThrows(AnalysisCanvasException.class, () -> new Predict(param("E1", 12, "FY2025.M01",
                "FY2025.M03", "factors", factors(factor("E1", "0", 9999))).toJSONString(), MODEL, DATASET, 0L, 0L, 0L, 0L)
                .doPredict());
        assertEquals("影响因素：Driver的维度“Entity”的视图已不存在，视图id为“9999”，请重新配置。", view.getMessage());
    }

    @Test
    void factorOfAnotherEntityIsLeftOut() throws Exception {
        // A factor on E1 does not apply to target E2, so the forecast still succeeds but with no
        // correlation list.
        PredictResult row = record(param("E2", 12, "FY2025.M01", "FY2025.M03",
                "factors", factors(factor("E1", "0", 9001))), 0L).get(0);
        assertEquals(Status.SUCCESS.getValue(), row.getStatus(), row.getReason());
        assertNull(row.getPredModel().getCorrList());
    }

    @Test
    void sandboxForecastReadsAndWritesTheSandbox() throws Exception {
        // Sandbox 7 is both read from and written to.
        PredictResult row = record(param("E2", 12, "FY2025.M01", "FY2025.M03", "autoWrite", true,
                "factors", factors(factor("E2", "0", 9001))), 7L).get(0);
        assertEquals(Status.SUCCESS.getValue(), row.getStatus(), row.getReason());
        assertEquals("Driver", row.getPredModel().getCorrList().get(0).getString("name"));
        List<Double> pred = row.getPredModel().getPredDataList();
        assertTrue(pred.get(0) > 9.5, pred.toString());
        List<String> periods = Arrays.asList("FY2025.M01", "FY2025.M02", "FY2025.M03");
        for (int i = 0; i < 3; i++) {
            assertEquals(0, new BigDecimal(pred.get(i).toString()).multiply(BigDecimal.TEN)
                    .compareTo((BigDecimal) written("E2", periods.get(i), 7L)));
            // The same cells outside the sandbox stay empty, so the write-back went only to the
            // sandbox.
            assertNull(stored("E2", periods.get(i), null));
        }
    }

    @Test
    void directForecastWithFactor() throws Exception {
        // The factor goes through JSON text into a PredFactor, the type the direct forecast takes.
        PredFactor factor = JSON.parseObject(factor("E1", "0", 9001).toJSONString(), PredFactor.class);
        Map<String, Object> result = new Predict(MODEL, DATASET).doPredict(sales("E1"), "FY2025.M01", "FY2025.M03", 12,
                Collections.singletonList(factor));
        // With a single combination, the result holds its model directly under predModel rather
        // than in a results list.
        PredModel predModel = (PredModel) result.get("predModel");
        assertEquals("Driver", predModel.getFselectedfactors().get(0).get("feature_name"));
    }

    @Test
    void recordForecastOverHttp() throws Throwable {
        overHttp(() -> {
            PredictResult row = record(param("E1", 12, "FY2025.M01", "FY2025.M03"), 0L).get(0);
            assertEquals(Status.SUCCESS.getValue(), row.getStatus(), row.getReason());
            List<Double> pred = row.getPredModel().getPredDataList();
            assertTrue(pred.get(0) > 21.3 && pred.get(2) > pred.get(1) && pred.get(1) > pred.get(0), pred.toString());
            // Period type 4 maps the index list back to the period numbers the record asked for.
            assertEquals(Arrays.asList("FY2025.M01", "FY2025.M02", "FY2025.M03"),
                    PredictHelper.transTime2PeriodNumber(row.getPredModel().getPredIndexList(), 4));
        });
    }

    @Test
    void directForecastOverHttp() throws Throwable {
        overHttp(() -> {
            Map<String, Object> result = new Predict(MODEL, DATASET).doPredict(sales("E1"), "FY2025.M01", "FY2025.M03", 12);
            assertEquals(3, ((PredModel) result.get("predModel")).getPredDataList().size());
        });
    }

    @Test
    void serverFailureOverHttp() throws Throwable {
        overHttp(() -> {
            // bpNum 1 leaves one sample value, which the server rejects as fewer than the two it
            // needs.
            PredictResult row = record(param("E1", 1, "FY2025.M01", "FY2025.M03"), 0L).get(0);
            assertEquals(Status.FAIL.getValue(), row.getStatus());
            assertEquals("Not enough sample values to train: 1, at least 2 needed.", row.getReason());
        });
    }

    @Test
    void resultIsOfferedAgainAfterAFailedQuery() throws Throwable {
        HttpServer server = PredictHttpServer.start("127.0.0.1:0");
        String address = "127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("PREDICT_DATA_SERVER_IP", address);
        try {
            long recordId = new Predict(param("E1", 12, "FY2025.M01", "FY2025.M03").toJSONString(),
                    MODEL, DATASET, 0L, 0L, 0L, 0L).doPredict();
            // The row must first reach PREDICT, the point at which the consumer queries the
            // server.
            once(recordId, Status.PREDICT);
            // With the server gone, the consumer's query fails and the row is stored as FAIL.
            server.stop(0);
            PredictResult row = once(recordId, Status.FAIL);
            // Restarted on the same address and port, so the property set above still points at
            // it; reassigning server lets the finally block stop the new instance.
            server = PredictHttpServer.start(address);
            // Offering the failed row again is enough for the consumer to query once more and
            // store SUCCESS.
            PredictResultConsumer.getInstance().offer(0, row);
            once(recordId, Status.SUCCESS);
        } finally {
            System.clearProperty("PREDICT_DATA_SERVER_IP");
            server.stop(0);
        }
    }

    @Test
    void directForecastNeedsDatasetAndPeriods() {
        // Dataset 0 fails with the message that the model has no default dataset.
        Exception noDataset = assertThrows(RuntimeException.class, () -> new Predict(MODEL, 0L)
                .doPredict(sales("E1"), "FY2025.M01", "FY2025.M03", 12));
        assertEquals("未找到模型对应的默认数据集", noDataset.getMessage());
        Exception noStart = assertThrows(RuntimeException.class, () -> new Predict(MODEL, DATASET)
                .doPredict(sales("E1"), " ", "FY2025.M03", 12));
        assertTrue(noStart.getMessage().contains("predStartNumber"));
    }
}
