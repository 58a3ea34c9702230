/*
 * Talks to a prediction server over HTTP at the configured host. It reshapes the caller's
 * column-oriented parameters into the server's request body and reshapes the replies into
 * ResultModel. startPredictService converts bizParamsJo with transferBizParams and posts it to
 * /predict/submit; the two query methods post only the task id to /predict/query and
 * /predict/result. Every request carries the calling thread's session id as an access token. The
 * request id passed in becomes the server's task_id, which ties the three calls together.
 */
package kd.epm.bcs.forecast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.epm.bcs.forecast.model.ResultModel;
import kd.epm.eb.business.forecast.ForecastConstants;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;

public class PredictDataServiceNew implements IPredictDataService, ForecastConstants {

    private static final Log log = LogFactory.getLog(PredictDataServiceNew.class);

    private static final String LOG_PREFIX = "EB-PREDICT-DATA";

    private final String ip;

    public String getIp() {
        return ip;
    }

    public PredictDataServiceNew(String ip) {
        this.ip = ip;
    }

    @Override
    public ResultModel startPredictService(JSONObject bizParamsJo, String requestId) {
        log.info("{} startPredict bizParamsJo:{} requestId:{}", LOG_PREFIX, bizParamsJo, requestId);
        Map<String, Object> params =  transferBizParams(bizParamsJo, requestId);
        log.info("{} startPredict newBizParamsJo:{} requestId:{}", LOG_PREFIX, params, requestId);
        Stopwatch stopwatch = Stopwatch.createStarted();
        String result =null;
        try {
            result = HttpClientUtils.postAppJson(String.format("http://%s/predict/submit",ip),getHttpHeader(), params );
        } catch (IOException e) {
            // IOException from the HTTP post is rethrown unchecked, so the interface methods need
            // no throws clause.
            throw new RuntimeException(e);
        }
        log.info("{} startPredict requestId:{} cost:{}ms resp:{}", LOG_PREFIX, requestId, stopwatch.elapsed(TimeUnit.MILLISECONDS), result);
        return getResultModel(result);
    }

    /**
     * The task_id from the submit reply is copied to requestId so callers can read it under that
     * key. The status is set true whatever the reply contains.
     */
    private static ResultModel getResultModel(String result) {
        ResultModel resultModel = new ResultModel();
        JSONObject jsonObject = JSONObject.parseObject(result);
        jsonObject.put("requestId", jsonObject.getString("task_id"));
        resultModel.setStatus(true);
        resultModel.setData(jsonObject);
        return resultModel;
    }

    private static Map<String,String> getHttpHeader(){
        Map<String,String> header = new HashMap<>();
        header.put("Content-Type","application/json;charset=utf-8");
        // accesstoken is the global session id of the calling thread's request context.
        header.put("accesstoken", RequestContext.get().getGlobalSessionId());
        return header;
    }

    /**
     * Columns are matched by position: entry i of metadata.fieldList describes element i of every
     * row in dataset and futureDataset. Columns named in scheme.ffeaturefield become addition
     * features holding history values followed by future values. Of the other columns, "index"
     * becomes the period list and any other column becomes the value list.
     */
    private Map<String, Object> transferBizParams(JSONObject bizParamsJo, String requestId) {
        List<JSONObject> fieldList = bizParamsJo.getJSONObject("metadata").getObject("fieldList", new TypeReference<List<JSONObject>>() {
        });

        JSONObject scheme = bizParamsJo.getJSONObject("scheme");
        List<String> featureField = scheme.getObject("ffeaturefield", new TypeReference<List<String>>() {
        });


        List<List<Object>> dataset = bizParamsJo.getObject("dataset", new TypeReference<List<List<Object>>>() {
        });
        List<List<Object>> futureDataset = bizParamsJo.getObject("futureDataset", new TypeReference<List<List<Object>>>() {
        });

        List<Map<String, Object>> additionMapList = new ArrayList<>();
        Map<String, Object> periodValueMap = new HashMap<>();
        for (int i = 0; i < fieldList.size(); i++) {
            String fieldKey = fieldList.get(i).getString("fieldKey");
            String fieldName = fieldList.get(i).getString("fieldName");
            // The feature label falls back to fieldKey when fieldName is null or empty.
            String featureName = fieldName != null && !fieldName.isEmpty() ? fieldName : fieldKey;
            List<Object> data = new ArrayList<>(10);
            // Example: fieldList [index, amount, price], ffeaturefield [price], dataset [["1-2",
            // 5, 1.5], ["1-3", null, 1.6]] and futureDataset [[null, null, 1.7]] give addition
            // price [1.5, 1.6, 1.7], period ["12", "13"] and value [5, 0].
            if (featureField.contains(fieldKey)) {
                for (List<Object> row : dataset) {
                    data.add(row.get(i));
                }
                for (List<Object> row : futureDataset) {
                    data.add(row.get(i));
                }

                additionMapList.add(
                        MapInitHelper.ofMap("feature_name", featureName,
                                "feature_type", "float",
                                "feature_values", data)
                );

            } else {
                if ("index".equals(fieldKey)) {
                    for (List<Object> row : dataset) {
                        // Every hyphen is stripped from the period label. Only dataset rows are
                        // read, so the periods cover history only.
                        data.add(String.valueOf(row.get(i)).replaceAll("-", ""));
                    }
                    periodValueMap.put("period", data);
                } else {
                    // With more than one such column, the last one processed replaces the earlier
                    // "value" list.
                    for (List<Object> row : dataset) {
                        if (row.get(i) == null) {
                            // Missing history values are sent as 0.
                            data.add(0);
                        } else {
                            data.add(row.get(i));
                        }
                    }
                    periodValueMap.put("value", data);
                }
            }
        }



        Map<String, Object> params = new HashMap<>();
        params.put("task_id", requestId);
        params.put("model", scheme.get("falgorithm"));
        // merge defaults to false when scheme has no fmerge key.
        params.put("merge", scheme.containsKey("fmerge")? scheme.getBoolean("fmerge"):false);
        params.put("add_type", scheme.getString("fnanfill"));
        params.put("replace", true);
        params.put("addition", additionMapList);
        // Only the first "f" is removed, so "fday" becomes "day"; forecast_period_type reuses this
        // same string.
        params.put("period", scheme.getString("ftimegranularity").replaceFirst("f",""));
        params.put("forecast_periods", scheme.getIntValue("fpredictlength"));
        params.put("forecast_period_type", params.get("period"));
        params.put("time_series_data", periodValueMap);
        return params;
    }

    @Override
    public ResultModel queryPredictServiceStatus(String requestId) {
        log.info("{} queryPredictStatus requestId:{}", LOG_PREFIX, requestId);
        String result = null;
        try {
            result = HttpClientUtils.postAppJson(String.format("http://%s/predict/query",ip),getHttpHeader(), MapInitHelper.ofMap("task_id",requestId));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        log.info("{} queryPredictStatus requestId:{} resp:{}", LOG_PREFIX, requestId, result);
        ResultModel resultModel = new ResultModel();
        JSONObject jsonObject = JSONObject.parseObject(result);
        // Status text is mapped to numbers. SUCCESS in any case gives 20; otherwise a non-null
        // error gives 30 and its text is copied to failMsg; anything else gives 10. The outer
        // ResultModel status is always true.
        if("SUCCESS".equalsIgnoreCase(jsonObject.getString("status"))) {
            jsonObject.put("status", 20);
        }else if(jsonObject.getString("error") != null) {
            jsonObject.put("status", 30);
            jsonObject.put("failMsg", jsonObject.getString("error"));
        }else{
            jsonObject.put("status", 10);
        }
        resultModel.setStatus(true);
        resultModel.setData(jsonObject);
        return resultModel;
    }

    @Override
    public ResultModel queryPredictServiceData(String requestId) {
        log.info("{} queryPredictData requestId:{}", LOG_PREFIX, requestId);
        String result = null;
        try {
            result = HttpClientUtils.postAppJson(String.format("http://%s/predict/result",ip),getHttpHeader(), MapInitHelper.ofMap("task_id",requestId));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        log.info("{} queryPredictData requestId:{} resp:{}", LOG_PREFIX, requestId, result);

        // Unlike submit and status, the result reply is parsed straight into ResultModel, so the
        // server must answer in that shape.
        return JSONObject.parseObject(result, ResultModel.class);
    }

}
