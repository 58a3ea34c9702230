package kd.epm.bcs.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.forecast.ForecastConstants.Status;
import kd.epm.eb.business.forecast.PredictResultService;
import kd.epm.eb.business.forecast.entity.PredictResult;
import kd.epm.eb.common.cache.ModelCacheContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PredictTest {

    static final long MODEL = 1L;
    static final long DATASET = 11L;

    @BeforeEach
    void loadHost() throws Exception {
        ModelCacheContext.loadHostData(Paths.get(PredictTest.class.getResource("/host.json").toURI()).toString());
        RequestContext.set(new RequestContext("100", "session-1"));
    }

    @AfterEach
    void clearParams() {
        System.clearProperty("predict_models");
    }

    /** A record forecast parameter for one Sales target of the entity, with these extra settings. */
    static JSONObject param(String entity, int bpNum, String start, String end, Object... settings) {
        JSONObject number = new JSONObject().fluentPut("Entity", entity).fluentPut("Account", "Sales");
        JSONObject target = new JSONObject().fluentPut("hashId", "t" + entity).fluentPut("name", entity)
                .fluentPut("number", number).fluentPut("sampleNumber", number.clone());
        JSONObject param = new JSONObject()
                .fluentPut("bpStart", new JSONObject().fluentPut("number", start))
                .fluentPut("bpEnd", new JSONObject().fluentPut("number", end))
                .fluentPut("bpNum", bpNum).fluentPut("unFill", "mean").fluentPut("useModel", "linear")
                .fluentPut("targets", new JSONArray(Collections.singletonList(target)));
        for (int i = 0; i < settings.length; i += 2) {
            param.put((String) settings[i], settings[i + 1]);
        }
        return param;
    }

    /** Runs the record forecast and waits until none of its rows is pending. */
    static List<PredictResult> record(JSONObject param, Long sandboxId) throws InterruptedException {
        long recordId = new Predict(param.toJSONString(), MODEL, DATASET, 0L, 0L, 0L, sandboxId).doPredict();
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

    @Test
    void recordWithoutSamplesFailsEveryTag() throws Exception {
        System.setProperty("predict_models", "a,b");
        List<PredictResult> rows = record(param("E3", 12, "FY2025.M01", "FY2025.M03"), 0L);
        assertEquals(Arrays.asList("a", "b", "a,b_merge"),
                rows.stream().map(PredictResult::getResultTag).collect(Collectors.toList()));
        for (PredictResult row : rows) {
            assertEquals(Status.FAIL.getValue(), row.getStatus());
            assertEquals("没有足够的样本数据进行训练，请检查预测参数和用户数据权限。", row.getReason());
        }
    }

    @Test
    void directForecastNeedsDatasetAndPeriods() {
        Exception noDataset = assertThrows(RuntimeException.class, () -> new Predict(MODEL, 0L)
                .doPredict(Collections.singletonMap("Entity", Collections.singletonList("E1")), "FY2025.M01", "FY2025.M03", 12));
        assertEquals("未找到模型对应的默认数据集", noDataset.getMessage());
        Exception noStart = assertThrows(RuntimeException.class, () -> new Predict(MODEL, DATASET)
                .doPredict(Collections.singletonMap("Entity", Collections.singletonList("E1")), " ", "FY2025.M03", 12));
        assertTrue(noStart.getMessage().contains("predStartNumber"));
    }
}
