/*
 * Polls an external prediction service for the result of each queued forecast request, records the
 * outcome, and can write predicted values back. offer hands a PredictConsumer to a shared thread
 * pool, but only when no consumer is pending for the same tenant-and-id key held in a static map.
 * Each pass waits until at least 4 seconds after its consumer was created, then queries the
 * request status. For status 20 it fetches the data, turns it into a PredModel through
 * refreshPredictResult and stores it. Any unrecognised status is offered again with a higher retry
 * count until the limit is passed.
 */
package kd.epm.bcs.forecast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.bcs.forecast.model.ResultModel;
import kd.epm.bcs.starter.EpmBcsAppStarter;
import kd.epm.eb.business.forecast.ForecastConstants;
import kd.epm.eb.business.forecast.PredictRecordService;
import kd.epm.eb.business.forecast.PredictResultService;
import kd.epm.eb.business.forecast.WriteService;
import kd.epm.eb.business.forecast.entity.PredictRecord;
import kd.epm.eb.business.forecast.entity.PredictResult;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.thread.EpmThreadPools;

import org.apache.commons.lang3.StringUtils;

public class PredictResultConsumer {
    /**
     * Entries from this class are written under the EpmBcsAppStarter logger, not under this
     * class's own name.
     */
    private static final Log log = LogFactory.getLog(EpmBcsAppStarter.class);
    /**
     * Keys come from getTaskKey and values are only a "1" marker; a key being present means a
     * consumer for that result is queued or running, which blocks duplicate offers.
     */
    private static final ConcurrentHashMap<String, String> taskMap = new ConcurrentHashMap<>(100);
    /**
     * Compared with the already incremented count: passes 1 to 100 may retry, and pass 101 records
     * a timeout failure, so there are at most 101 status queries per offer chain.
     */
    private static final int MAX_RETRY = 100;

    /**
     * Holder class: the JVM builds the singleton on the first getInstance call, and class
     * initialisation makes that creation thread-safe without locking.
     */
    private static class InnerClass{
        private static final PredictResultConsumer instance = new PredictResultConsumer();
    }

    public static PredictResultConsumer getInstance(){
        return InnerClass.instance;
    }

    private PredictResultConsumer() {
    }

    /**
     * retryTimes is the number of passes already done; the constructor adds one. computeIfAbsent
     * runs the submit at most once while the key is absent, so a second offer for a pending result
     * is silently dropped. If execute throws, no key is stored.
     */
    public void offer(int retryTimes, PredictResult result){
        String taskKey = getTaskKey(result.getId());
        taskMap.computeIfAbsent(taskKey, k -> {
            EpmThreadPools.CommPools.execute(new PredictConsumer(retryTimes, result));
            return "1";
        });
    }

    /**
     * The tenant comes from the calling thread's RequestContext, so removeTask on a pool thread
     * matches only if that thread sees the same tenant.
     */
    public static String getTaskKey(Long pkId){
        return RequestContext.get().getTenantId()+'!'+pkId;
    }

    private static void removeTask(Long pkId){
        taskMap.remove(getTaskKey(pkId));
    }

    /**
     * Non-static inner class so that run can call the enclosing singleton's offer when scheduling
     * a retry.
     */
    class PredictConsumer implements Runnable{
        private final long createTime;
        private final int retryTimes;
        private final PredictResult result;

        public PredictConsumer(int retryTimes, PredictResult result) {
            // Pre-increment of the parameter: offer(0, r) yields a consumer whose first pass
            // counts as 1.
            this.retryTimes = ++retryTimes;
            // Creation time, not start time, is the reference for the 4-second delay in run.
            this.createTime = System.currentTimeMillis();
            this.result = result;
        }

        @Override
        public void run() {
            try{
                // Enforces at least 4 seconds between creating the consumer and querying the
                // service. If the pool starts the task after 1500 ms, it sleeps another 2500 ms.
                // Each retry creates a new consumer, so every pass waits again.
                long waitTime = System.currentTimeMillis() - createTime;
                if(waitTime < 4000L){
                    TimeUnit.MILLISECONDS.sleep(4000L - waitTime);
                }
                log.info("PredictResultConsumer queryResult id:{} retry:{}", result.getId(), retryTimes);
                boolean needRetry = false;
                String requestId = result.getRequestId();
                // Without a request id the service cannot be queried, so the result is failed at
                // once with an empty request id.
                if(StringUtils.isEmpty(requestId)){
                    String message = ResManager.loadKDString("系统错误，未进行预测。", "ForecastService_25", "epm-eb-bcs");
                    PredictResultService.getInstance().updateStatus(result.getRecordId(), result.getDimHash(), "", ForecastConstants.Status.FAIL, message,result.getResultTag());
                    return;
                }
                IPredictDataService predictDataService = PredictDataServiceFactory.getInstance();
                // Picks the ftargetfield that refreshPredictResult matches: "A" plus the account
                // for the default service, or "value" when the factory returns
                // PredictDataServiceNew.
                String targetName = "A" + result.getAccount();
                if (predictDataService instanceof PredictDataServiceNew) {
                    targetName = "value";
                }
                ResultModel resultModel = predictDataService.queryPredictServiceStatus(requestId);
                JSONObject data = resultModel.getData();
                // getInteger returns an Integer that is unboxed here, so a missing status field
                // throws and is handled by the outer catch as a failure.
                if(resultModel.getStatus() && data.getInteger("status") == 20){
                    ResultModel resultData = predictDataService.queryPredictServiceData(requestId);
                    if(resultData.getStatus() != null && resultData.getStatus() && resultData.getData() != null){
                        PredModel predModel = null;
                        String reason = "";
                        // A parse error in refreshPredictResult becomes the failure reason. A null
                        // model with an empty reason means no detail entry matched targetName.
                        try{
                            predModel = refreshPredictResult(result, resultData, targetName);
                        }catch(Exception e){
                            reason = e.getMessage();
                        }
                        ForecastConstants.Status status = predModel == null ? ForecastConstants.Status.FAIL : ForecastConstants.Status.SUCCESS;
                        PredictResultService.getInstance().update(result.getRecordId(), result.getDimHash(), predModel, status, reason,result.getResultTag());
                        // 是否回写预测值
                        if(Boolean.parseBoolean(result.getAutoWrite()) && predModel != null){
                            try{
                                resultWrite(result, predModel);
                            }catch(Exception e){
                                log.error(e.getMessage(), e);
                                log.error("predictResult: {}", JSONObject.toJSONString(result));
                                log.error("predModel: {}", JSONObject.toJSONString(predModel));
                            }
                        }
                    }else{
                        PredictResultService.getInstance().updateStatus(result.getRecordId(), result.getDimHash(), requestId, ForecastConstants.Status.FAIL, resultData.getMessage(),result.getResultTag());
                    }
                }else if(resultModel.getStatus() && data.getInteger("status") == 30){
                    PredictResultService.getInstance().updateStatus(result.getRecordId(), result.getDimHash(), requestId, ForecastConstants.Status.FAIL, data.getString("failMsg"),result.getResultTag());
                }else if(!resultModel.getStatus()){
                    PredictResultService.getInstance().updateStatus(result.getRecordId(), result.getDimHash(), requestId, ForecastConstants.Status.FAIL, resultModel.getMessage(),result.getResultTag());
                }else{
                    // 重试不超过100次
                    if(retryTimes <= MAX_RETRY){
                        needRetry = true;
                    }else{
                        log.info("PredictResultConsumer queryResult id:{} retry times:{} over max, abort!", result.getId(), retryTimes);
                        String failReason = ResManager.loadKDString("查询预测结果超时。", "ForecastService_18", "epm-eb-bcs");
                        PredictResultService.getInstance().updateStatus(result.getRecordId(),
                                result.getDimHash(),
                                requestId,
                                ForecastConstants.Status.FAIL, failReason,result.getResultTag());
                    }
                }
                // The key must be removed before the retry offer; otherwise computeIfAbsent would
                // still find it and drop the retry.
                removeTask(result.getId());
                if(needRetry){
                    offer(retryTimes, result);
                }
            }catch(Exception e){
                // Any unexpected error, including an interrupted sleep, marks the result as
                // failed, and the key is cleared so that a later offer polls it again.
                log.error("PredictResultConsumer error: {}", e);
                // This overload passes no resultTag, unlike the other status updates in run.
                PredictResultService.getInstance().updateStatus(result.getRecordId(),
                        result.getDimHash(),
                        result.getRequestId(),
                        ForecastConstants.Status.FAIL, e.getMessage());
                removeTask(result.getId());
            }
        }

        /**
         * Returns null when no detail entry fits the target. Otherwise it fills sample,
         * prediction, fit, confidence, metric and correlation data, rounding every number to at
         * most four decimals. A missing fpred or ffitevaluation, an empty facttime, or an
         * unparseable date throws instead.
         */
        public PredModel refreshPredictResult(PredictResult result, ResultModel resultData, String targetName){
            // Created per call because SimpleDateFormat is not thread-safe and this code runs on
            // pool threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // "#.####" rounds half-even to four decimals and drops trailing zeros, e.g. 12.345678
            // becomes "12.3457" and 3.10 becomes "3.1".
            DecimalFormat decimalFormat = new DecimalFormat("#.####");
            int periodType = result.getPeriodType();
            // Maps factor numbers to display names for the correlation list; it may be null, in
            // which case ordinary factors get no name.
            JSONObject predFactorMap = JSONObject.parseObject(result.getFactorName());
            PredModel predModel = new PredModel();
            JSONObject data = resultData.getData();
            List<String> fActTime = JSONObject.parseArray(data.getString("facttime"), String.class);
            List<String> fPredTime = JSONObject.parseArray(data.getString("fpredtime"), String.class);
            List<JSONObject> fPredDetail = JSONObject.parseArray(data.getString("fpreddetail"), JSONObject.class);

            Optional<JSONObject> fPredDetailField;
            String resultTag = result.getResultTag();
            // With a tag that does not end in "_merge", the entry matching both target and
            // algorithm wins, then any entry for the target. Otherwise the first entry with an
            // empty target field or the target name is taken.
            if (StringUtils.isNotBlank(resultTag) && !resultTag.endsWith("_merge")) {
                fPredDetailField = fPredDetail.stream()
                        .filter(e -> targetName.equals(e.getString("ftargetfield")) && resultTag.equals(e.getString("falgorithm")))
                        .findFirst();

                if (!fPredDetailField.isPresent()) {
                    fPredDetailField = fPredDetail.stream().filter(e -> targetName.equals(e.getString("ftargetfield"))).findFirst();
                }
            }
            else {
                fPredDetailField = fPredDetail.stream()
                        .filter(e -> "".equals(e.getString("ftargetfield")) || targetName.equals(e.getString("ftargetfield")))
                        .findFirst();
            }
            if(fPredDetailField.isPresent()){
                JSONObject targetDetail = fPredDetailField.get();
                // Dates are parsed in the JVM default time zone into epoch milliseconds; a
                // ParseException is rethrown unchecked so run records it as the failure reason.
                List<Long> sampleIndexList = fActTime.stream().map(e->{
                    try{
                        return sdf.parse(e).getTime();
                    }catch(ParseException ex){
                        throw new RuntimeException(ex);
                    }
                }).collect(Collectors.toList());
                predModel.setSampleIndexList(sampleIndexList);
                // Actual sample values are optional; when absent the model has sample dates but no
                // sample data.
                JSONArray sampleDataJSON = targetDetail.getJSONArray("factpred");
                if(sampleDataJSON != null){
                    List<Double> sampleDataList = sampleDataJSON.stream().map(d -> Double.parseDouble(decimalFormat.format(d))).collect(Collectors.toList());
                    predModel.setSampleDataList(sampleDataList);
                }
                List<Long> predIndexList = fPredTime.stream().map(e -> {
                    try{
                        return sdf.parse(e).getTime();
                    }catch(ParseException ex){
                        throw new RuntimeException(ex);
                    }
                }).collect(Collectors.toList());
                predModel.setPredIndexList(predIndexList);

                // 设置评测指标结果
                JSONObject fEvaluation = targetDetail.getJSONObject("ffitevaluation");
                // Each missing metric is stored as the string "0"; ffitevaluation itself must be
                // present or getDouble throws.
                predModel.setMae(fEvaluation.getDouble("mae") != null ? decimalFormat.format(fEvaluation.getDouble("mae")) : "0");
                predModel.setMse(fEvaluation.getDouble("mse") != null ? decimalFormat.format(fEvaluation.getDouble("mse")) : "0");
                predModel.setRmse(fEvaluation.getDouble("rmse") != null ? decimalFormat.format(fEvaluation.getDouble("rmse")) : "0");
                predModel.setR2(fEvaluation.getDouble("r2") != null ? decimalFormat.format(fEvaluation.getDouble("r2")) : "0");

                JSONArray confidence = targetDetail.getJSONArray("fconfidence");
                // Each confidence entry is expected to be a [low, high] pair. Entries of any other
                // size are skipped, so the min and max lists can be shorter than the prediction
                // list.
                if(confidence != null && confidence.size() > 0){
                    List<Double> confidenceStartList = new ArrayList<>(confidence.size());
                    List<Double> confidenceEndList   = new ArrayList<>(confidence.size());
                    confidence.forEach(v->{
                        JSONArray sub = (JSONArray)v;
                        if(sub.size() != 2){
                            return;
                        }
                        Double s = sub.getDouble(0);
                        Double e = sub.getDouble(1);
                        confidenceStartList.add(Double.parseDouble(decimalFormat.format(s)));
                        confidenceEndList.add(Double.parseDouble(decimalFormat.format(e)));
                    });
                    predModel.setConfidenceMinList(confidenceStartList);
                    predModel.setConfidenceMaxList(confidenceEndList);
                }
                List<Double> predList = targetDetail.getJSONArray("fpred").stream().map(d-> Double.parseDouble(decimalFormat.format(d))).collect(Collectors.toList());
                predModel.setPredDataList(predList);

                // 预测拟合 日期为受预测值起始点起始，滞后一个时点
                long fitStartPoint = predModel.getSampleIndexList().get(0);
                List<Long> fitIndexList = PredictHelper.buildTimeList(fitStartPoint, predModel.getSampleIndexList().size(), periodType);
                fitIndexList.remove(0); // 移除首时点
                predModel.setFitIndexList(fitIndexList);
                JSONArray fitDataJSONArray = targetDetail.getJSONArray("ffitval");
                if(fitDataJSONArray != null){
                    List<Double> fitDataList = fitDataJSONArray.stream().map(d-> Double.parseDouble(decimalFormat.format(d))).collect(Collectors.toList());
                    fitDataList.remove(0); // 移除首值
                    predModel.setFitDataList(fitDataList);
                }
                // 相关因子信息
                JSONObject corr = targetDetail.getJSONObject("fcorr");
                // Keys are factor numbers, plus the two special keys for holiday and seasonal
                // effects, which get localised names instead of names from predFactorMap.
                if(corr != null && corr.size() > 0){
                    List<JSONObject> corrList = new ArrayList<>(corr.size());
                    for(Map.Entry<String, Object> entry: corr.entrySet()){
                        String num = entry.getKey();
                        JSONObject corrObj = new JSONObject();
                        if("__fholiday__".equals(num) || "__fseasonal__".equals(num)){
                            String name = "__fholiday__".equals(num) ? ResManager.loadKDString("节假日", "ForecastService_6", "epm-eb-bcs"): ResManager.loadKDString("季节性", "ForecastService_7", "epm-eb-bcs");
                            corrObj
                                .fluentPut("num", num)
                                .fluentPut("value", entry.getValue())
                                .fluentPut("name", name);
                        }else{
                            corrObj
                                .fluentPut("num", num)
                                .fluentPut("value", entry.getValue());
                            if(predFactorMap != null){
                                corrObj.put("name",predFactorMap.getString(num));
                            }
                        }
                        corrList.add(corrObj);
                    }
                    // Sorts by value in descending numeric order with blank values last. For
                    // example 0.2, blank and 0.8 become 0.8, 0.2, blank. A value that fails to
                    // parse makes the comparator return a fixed result, so the order among such
                    // entries is not consistent.
                    corrList.sort((o1, o2) -> {
                        if(StringUtils.isBlank(o1.getString("value")) && StringUtils.isBlank(o2.getString("value"))){
                            return 0;
                        }
                        if(StringUtils.isBlank(o1.getString("value"))){
                            return 1;
                        }
                        if(StringUtils.isBlank(o2.getString("value"))){
                            return -1;
                        }
                        Double value1;
                        try {
                            value1 = Double.valueOf(o1.getString("value"));
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            return -1;
                        }
                        Double value2;
                        try {
                            value2 = Double.valueOf(o2.getString("value"));
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            return 1;
                        }
                        return value2.compareTo(value1);
                    });
                    predModel.setCorrList(corrList);
                }
                return predModel;
            }
            return null;
        }

        /**
         * Fills the write-back context on the model, then passes it alone to WriteService, using
         * the target model, dataset, canvas and sandbox from the stored PredictRecord.
         */
        private void resultWrite(PredictResult result, PredModel predModel){
            PredictRecord record = getRecord(result.getRecordId());
            Map<String, Long> dimViewMap = PredictHelper.json2Map(result.getDimView());
            List<String> members = Collections.emptyList();
            if(StringUtils.isNotBlank(result.getMembers())){
                // Members are split on commas without trimming, so spaces around names stay part
                // of each member.
                members = Arrays.stream(result.getMembers().split(",")).collect(Collectors.toList());
            }
            int periodType = result.getPeriodType();
            predModel.setPeriodType(periodType);
            predModel.setDimViewMap(dimViewMap);
            predModel.setMembers(members);
            predModel.setDataUnit(result.getDataUnit());
            // Converts the prediction timestamps from refreshPredictResult into period numbers for
            // the period type, so this must run after the model has been filled.
            predModel.setPredIndexNumberList(PredictHelper.transTime2PeriodNumber(predModel.getPredIndexList(), periodType));
            // 开始回写
            WriteService.getInstance().write(
                    record.getModel(),
                    record.getDataset(),
                    record.getCanvasId(),
                    record.getSandboxId(),
                    Collections.singletonList(predModel)
            );
        }

        /**
         * Loads the record through PredictRecordService on each call; resultWrite uses it for the
         * write-back target.
         */
        public PredictRecord getRecord(Long recordId){
            return PredictRecordService.getInstance().load(recordId);
        }
    }
}
