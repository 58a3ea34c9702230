/*
 * Forwards each prediction call to the remote biz service "GpeService" through
 * DispatchServiceHelper, passing the request id and a fixed app id "bgm". It parses the returned
 * JSON string straight into ResultModel. One shared instance is handed out by getInstance. The
 * class keeps no per-request state, so the three calls are tied together only by the request id.
 */
package kd.epm.bcs.forecast;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.bcs.forecast.model.ResultModel;

public class PredictDataService implements IPredictDataService{

    private static final Log log = LogFactory.getLog(PredictDataService.class);

    private static final String LOG_PREFIX = "EB-PREDICT-DATA";


    /**
     * Holder class: the JVM creates the instance only when getInstance first touches InnerClass,
     * and class initialization builds it once.
     */
    private static class InnerClass {
        private static final PredictDataService instance = new PredictDataService();
    }

    public static PredictDataService getInstance() {
        return InnerClass.instance;
    }

    private PredictDataService() {
    }


    @Override
    public ResultModel startPredictService(JSONObject bizParamsJo, String requestId) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("{} startPredict bizParamsJo:{} requestId:{}", LOG_PREFIX, bizParamsJo, requestId);
        int requestType = 1;
        String bizAppId = "bgm";
        // The whole parameter object is sent as one JSON string rather than as separate fields.
        String bizParams = bizParamsJo.toJSONString();
        // The remote call's return value is cast to String, so any other return type fails here
        // with ClassCastException.
        String result = (String)DispatchServiceHelper.invokeBizService("ai", "ids", "GpeService", "predict", new Object[]{requestId, requestType,bizAppId,bizParams});
        log.info("{} startPredict requestId:{} cost:{}ms resp:{}", LOG_PREFIX, requestId, stopwatch.elapsed(TimeUnit.MILLISECONDS), result);

        return JSONObject.parseObject(result, ResultModel.class);
    }


    @Override
    public ResultModel queryPredictServiceStatus(String requestId){
        log.info("{} queryPredictStatus requestId:{}", LOG_PREFIX, requestId);
        String bizAppId = "bgm";
        // Status and data queries pass only the request id and app id, with no request type.
        String result = (String)DispatchServiceHelper.invokeBizService("ai", "ids", "GpeService", "getRequestStatus", new Object[]{requestId,bizAppId});
        log.info("{} queryPredictStatus requestId:{} resp:{}", LOG_PREFIX, requestId, result);

        return JSONObject.parseObject(result, ResultModel.class);
    }


    @Override
    public ResultModel queryPredictServiceData( String requestId){
        log.info("{} queryPredictData requestId:{}", LOG_PREFIX, requestId);
        String bizAppId = "bgm";
        String result = (String)DispatchServiceHelper.invokeBizService("ai", "ids", "GpeService", "getPredictResult", new Object[]{requestId,bizAppId});
        log.info("{} queryPredictData requestId:{} resp:{}", LOG_PREFIX, requestId, result);

        return JSONObject.parseObject(result, ResultModel.class);
    }
}
