/*
 * Drives one forecast run from the command line: it loads the host data named by the first
 * argument, sets a fixed tenant context and parses the second argument as a JSON request. When the
 * PREDICT_DATA_SERVER_IP parameter is non-empty, it also starts the HTTP prediction server at that
 * address for the length of the run and stops it afterwards, even when the run throws. A record
 * job creates a forecast record through Predict, polls its result rows until none is pending and
 * prints each one. For rows that ask for write-back, it waits again for the stored cell values.
 * Any other job runs a direct forecast and prints the returned map as indented JSON.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.epm.bcs.forecast.Predict;
import kd.epm.eb.business.forecast.ForecastConstants;
import kd.epm.eb.business.forecast.PredictResultService;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.entity.PredictResult;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.ModelCache;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

import predictserver.PredictHttpServer;

/**
 * Does the host's part for the forecast module: loads the host data file, sets the request context
 * and runs one request file, a record forecast ("job": "record") or a direct forecast ("job": "api").
 * Usage: ForecastExample HOST_JSON REQUEST_JSON
 */
public class ForecastExample {

    public static void main(String[] args) throws Exception {
        // Comes first because storedValues later takes the model cache from ModelCacheContext,
        // which is filled from this host data.
        ModelCacheContext.loadHostData(args[0]);
        // Tenant "100" with a fixed session id, set before run so a current context is in place
        // for every Predict call.
        RequestContext.set(new RequestContext("100", "example-session"));
        // The request file is read as UTF-8 text. The keys used below are job, modelId, datasetId,
        // param, the three process ids, sandboxId, dimMembers, factors, the period bounds and
        // sampleLen.
        JSONObject request = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        // With PREDICT_DATA_SERVER_IP set, the module talks HTTP to the prediction server there.
        String serverIp = BgParamUtils.loadStringParam("PREDICT_DATA_SERVER_IP");
        // The parameter value is passed as the server address, in host:port form as the tests use
        // it. An empty or missing value leaves server null, and the module then does not go
        // through HTTP.
        HttpServer server = StringUtils.isNotEmpty(serverIp) ? PredictHttpServer.start(serverIp) : null;
        try {
            run(request);
        } finally {
            if (server != null) {
                // A delay of 0 stops the server at once, without waiting for open exchanges.
                server.stop(0);
            }
        }
    }

    private static void run(JSONObject request) throws Exception {
        // fastjson's getLongValue gives 0 when the key is missing, so an absent modelId or
        // datasetId reaches Predict as 0.
        long modelId = request.getLongValue("modelId");
        long datasetId = request.getLongValue("datasetId");
        // Any other job value, a missing one included, takes the direct forecast path.
        if ("record".equals(request.getString("job"))) {
            // getLong keeps null when sandboxId is absent; storedValues then reads the cells
            // outside any sandbox.
            Long sandboxId = request.getLong("sandboxId");
            // The param object is serialized back to text because this Predict constructor takes
            // JSON as a string. doPredict returns the record id before the rows are final, so the
            // rows are awaited before printing.
            long recordId = new Predict(request.getJSONObject("param").toJSONString(), modelId, datasetId,
                    request.getLong("schemeId"), request.getLong("reportProcessId"), request.getLong("canvasId"),
                    sandboxId).doPredict();
            for (PredictResult row : awaitRows(recordId)) {
                printRow(row, modelId, datasetId, sandboxId);
            }
        } else {
            // The anonymous TypeReference keeps the generic type, so the map comes back as
            // dimension number to list of member numbers.
            Map<String, List<String>> dimMembers = request.getObject("dimMembers",
                    new TypeReference<Map<String, List<String>>>() {
                    });
            // Without a factors key, null is passed and the forecast runs on the target's own
            // samples only.
            List<PredFactor> factors = request.containsKey("factors")
                    ? request.getJSONArray("factors").toJavaList(PredFactor.class) : null;
            // Period bounds are period numbers such as FY2025.M01. getIntValue gives 0 for a
            // missing sampleLen.
            Map<String, Object> result = new Predict(modelId, datasetId).doPredict(dimMembers,
                    request.getString("predStartNumber"), request.getString("predEndNumber"),
                    request.getIntValue("sampleLen"), factors);
            System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat));
        }
    }

    /**
     * Waits until no result row of the record is DOING or PREDICT.
     */
    private static List<PredictResult> awaitRows(long recordId) throws InterruptedException {
        // The pending status values are computed once and reused on every poll.
        List<String> pending = Arrays.asList(ForecastConstants.Status.DOING.getValue(),
                ForecastConstants.Status.PREDICT.getValue());
        // Polls every 500 ms with no upper bound, so the call returns only once every row has left
        // DOING and PREDICT.
        while (true) {
            List<PredictResult> rows = PredictResultService.getInstance().list(recordId);
            // An empty row list matches noneMatch, so a record without rows returns at once with
            // an empty list.
            if (rows.stream().noneMatch(row -> pending.contains(row.getStatus()))) {
                return rows;
            }
            Thread.sleep(500);
        }
    }

    private static void printRow(PredictResult row, long modelId, long datasetId, Long sandboxId)
            throws InterruptedException {
        // Turns the stored status value into its enum constant name for printing. A value that
        // matches no constant is printed as it is.
        String status = Arrays.stream(ForecastConstants.Status.values())
                .filter(s -> s.getValue().equals(row.getStatus())).findFirst().map(Enum::name).orElse(row.getStatus());
        PredModel predModel = row.getPredModel();
        // A row without a model, such as a failed one, prints an empty period list and null
        // values, and is never checked for write-back.
        List<String> periods = predModel == null ? Collections.emptyList()
                : PredictHelper.transTime2PeriodNumber(predModel.getPredIndexList(), row.getPeriodType());
        System.out.printf("tag=%s status=%s reason=%s periods=%s values=%s%n", row.getResultTag(), status,
                row.getReason(), periods, predModel == null ? null : predModel.getPredDataList());
        // The correlation list is printed only when present; in the tests it is null when no
        // factor joined the forecast.
        if (predModel != null && predModel.getCorrList() != null) {
            System.out.println("  correlations=" + predModel.getCorrList());
        }
        // autoWrite is text, so only "true" in any letter case leads on to the check of stored
        // values; null or any other text returns.
        if (predModel == null || !Boolean.parseBoolean(row.getAutoWrite())) {
            return;
        }
        // The consumer writes the values back just after it stores the result.
        List<Object> stored = storedValues(modelId, datasetId, sandboxId, row.getMembers(), periods);
        // Up to 50 re-reads at 100 ms, about five seconds. The loop stops early once every period
        // has a value and never runs when periods is empty.
        for (int i = 0; i < 50 && stored.contains(null); i++) {
            Thread.sleep(100);
            stored = storedValues(modelId, datasetId, sandboxId, row.getMembers(), periods);
        }
        // After the last try, the list can still hold null for periods that were not written.
        System.out.println("  stored=" + stored);
    }

    /**
     * The values in the cells of the members (comma separated, in dimension order without the
     * period) at the periods, read from the sandbox when its id is set.
     */
    private static List<Object> storedValues(long modelId, long datasetId, Long sandboxId, String members,
                                             List<String> periods) {
        // The cache is looked up or created by model id alone; the dataset narrows it below.
        ModelCache cache = ModelCacheContext.getOrCreate(modelId);
        List<String> dims = cache.getDimensionList(datasetId).stream().map(Dimension::getNumber).collect(Collectors.toList());
        String periodDim = SysDimensionEnum.BudgetPeriod.getNumber();
        // Member positions in the comma separated string follow this order. For example,
        // dimensions Entity, Account, BudgetPeriod leave Entity, Account, so "E1,Sales" gives
        // Entity=E1 and Account=Sales.
        List<String> memberDims = dims.stream().filter(dim -> !periodDim.equals(dim)).collect(Collectors.toList());
        List<String> memberList = Arrays.asList(members.split(","));
        // The cells are queried once, with an empty filter map, and reused for every period. A
        // null sandbox id reads outside any sandbox.
        Map<MembersKey, BGCell> cells = cache.query(datasetId, sandboxId, Collections.emptyMap());
        Map<String, String> cell = new HashMap<>();
        // More members than non-period dimensions makes memberDims.get throw; fewer leaves the
        // remaining dimensions out of the cell.
        for (int i = 0; i < memberList.size(); i++) {
            cell.put(memberDims.get(i), memberList.get(i));
        }
        List<Object> stored = new ArrayList<>();
        for (String period : periods) {
            // The same map is reused, so each pass only replaces the period member before the
            // read.
            cell.put(periodDim, period);
            // Gives null where the cell holds no value, which is what printRow waits on.
            stored.add(QueryService.getInstance().getCellValue(cache, cell, dims, cells, null));
        }
        return stored;
    }
}
