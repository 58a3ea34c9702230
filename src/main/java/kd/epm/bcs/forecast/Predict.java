/*
 * Turns budget cells into forecasting requests and sends them to an external prediction service.
 * Each request covers a sample region of past periods and a forecast region, and can carry extra
 * influence-factor columns. The param-string constructor parses the front-end parameters and
 * builds the period lists. The no-argument doPredict then creates a record, fills factorDataMap,
 * marks the record DOING and predicts every target in a pooled task, writing one status row per
 * model tag. The map-returning doPredict overloads work without a record: they expand dimension
 * members into combinations, poll the service synchronously and return parsed results.
 */
package kd.epm.bcs.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.bcs.forecast.model.ResultModel;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.business.forecast.ForecastConstants;
import kd.epm.eb.business.forecast.PredictRecordService;
import kd.epm.eb.business.forecast.PredictResultService;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.business.forecast.model.PredParam;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One instance carries the state of one prediction request. The record path must run the
 * constructor before doPredict(), because the pooled task later reads fields that parseParam and
 * queryFactorData filled in.
 */
public class Predict {
    private static final Log log = LogFactory.getLog(Predict.class);
    private static final String LOG_PREFIX = "EB-PREDICT";
    private final long modelId;
    private final long datasetId;
    /**
     * These ids are passed unchanged into the prediction record. sandboxId also decides whether
     * factor data comes from a sandbox or from base data, and it is forwarded to the target data
     * query in buildRequestModel.
     */
    private final Long canvasId;
    private final Long sandboxId;
    private final Long schemeId;
    private final Long reportProcessId;

    /**
     * 指标模型
     */
    private IModelCacheHelper modelCache;
    /**
     * 指标维
     */
    private List<Dimension> dimensionList;
    /**
     * 指标维度编码列表(与维度列表顺序一致)
     */
    private List<String> sortedDimList;

    /**
     * seasonal, holiday and unusualFill are copied into the request scheme as fseasonal, fholiday
     * and fnanfill by buildScheme. useModel is the fallback algorithm in getConfigModels and the
     * default falgorithm entry in buildScheme.
     */
    private boolean seasonal;
    private boolean holiday;
    private String unusualFill;
    private String useModel;
    /**
     * 是否自动回写
     */
    private boolean autoWrite;
    /**
     * 模型训练的样本长度
     */
    private int sampleLen;
    /**
     * 需要被预测的时间区间,左边界
     */
    private String predStartNumber;
    /**
     * 需要被预测的时间区间,右边界
     */
    private String predEndNumber;
    /**
     * 预测目标列表(需包含单元格Number)
     */
    private List<PredTarget> predTargetList;
    /**
     * 影响因素列表
     */
    private List<PredFactor> predFactorList;
    /**
     * key=因素的hashId,value=数据列表(包含样本区和预测区)
     */
    private Map<String, List<Double>> factorDataMap;
    private String attach;
    private String reqType;
    /**
     * 预测长度
     */
    private int predLength;
    /**
     * 样本区和预测区期间列表,升序
     */
    private List<Member> periodList;
    /**
     * 样本区和预测区期间num
     */
    private Set<String> periodNumSet;
    /**
     * 期间类型
     */
    private BgPeriodHelper.PeriodType periodType;

    /**
     * 构造函数(用于直接触发预测)
     */
    public Predict(long modelId, long datasetId) {
        // Only the ids are set here: the parsed parameters, period lists and factorDataMap stay
        // unset. The map-returning doPredict overloads compute their own period data as locals, so
        // they can work with this constructor. Their only field read besides the ids is useModel,
        // through getConfigModels; it is null here, so the model list comes from the system
        // parameter or falls back to "prophet".
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.canvasId = 0L;
        this.sandboxId = 0L;
        this.schemeId = 0L;
        this.reportProcessId = 0L;
    }

    /**
     * 构造函数(根据前端参数创建预测)
     *
     * @param param    前端参数
     * @param modelId  模型id
     * @param datasetId 数据集id
     */
    public Predict(String param, long modelId, long datasetId, Long schemeId, Long reportProcessId, Long canvasId,
                   Long sandboxId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.schemeId = schemeId;
        this.reportProcessId = reportProcessId;
        this.canvasId = canvasId;
        this.sandboxId = sandboxId;
        // Starts as an empty map so that buildReqModelData's containsKey checks work when
        // queryFactorData returns early. That happens when there are no factors or none can be
        // queried. Otherwise queryFactorData replaces the map with a filled HashMap.
        this.factorDataMap = Collections.emptyMap();

        // 解析参数
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Parsing happens in the constructor because everything it fills is needed by doPredict()
        // and its helpers: the targets, the factors, the model cache and the period lists.
        parseParam(param);
        log.info("{} parseParam cost:{}ms param:{}", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS), param);
        stopwatch.reset();
    }

    /**
     * 解析前端参数
     *
     * @param param 前端参数
     */
    private void parseParam(String param) {
        // The front-end JSON maps onto PredParam. The fields below are taken from it before the
        // cache lookups, because initSampleAndPredPeriod needs predStartNumber, predEndNumber and
        // sampleLen.
        PredParam predParam = JSON.parseObject(param, PredParam.class);
        // 设置样本区和预测区区间(前端传入的)
        this.predStartNumber = predParam.getBpStart().getNumber();
        this.predEndNumber = predParam.getBpEnd().getNumber();
        // sampleLen is the number of periods before predStartNumber that form the sample region.
        // initSampleAndPredPeriod uses it as a negative offset.
        this.sampleLen = predParam.getBpNum();

        this.seasonal = predParam.getSeasonal();
        this.holiday = predParam.getHoliday();
        this.unusualFill = predParam.getUnFill();
        this.useModel = predParam.getUseModel();
        this.autoWrite = predParam.getAutoWrite();
        this.reqType = predParam.getReqType();

        // 过滤掉hashId为空的数据
        this.predTargetList = predParam.getTargets().stream()
                .filter(target -> StringUtils.isNotBlank(target.getHashId()))
                .collect(Collectors.toList());
        this.predFactorList = predParam.getFactors().stream()
                .filter(factor -> StringUtils.isNotBlank(factor.getHashId()))
                .collect(Collectors.toList());

        // The dimension order of the model's dataset is kept in sortedDimList. getCellValue
        // receives it so cell keys are built in the dataset's own order.
        this.modelCache = ModelCacheContext.getOrCreate(this.modelId);
        this.dimensionList = modelCache.getDimensionList(this.datasetId);
        this.sortedDimList = dimensionList.stream().map(Dimension::getNumber).collect(Collectors.toList());

        // This must come after modelCache is set, because the period members are resolved through
        // it.
        initSampleAndPredPeriod();
    }

    /**
     * 初始化样本区和预测区
     */
    private void initSampleAndPredPeriod() {
        // 找到预测区期间
        List<Member> predBgList;
        // When start and end are the same period, a single getMember lookup gives a one-element
        // forecast region and getMemberBetween is not called.
        if (predStartNumber.equals(predEndNumber)) {
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, predStartNumber);
            predBgList = Collections.singletonList(member);
        } else {
            predBgList = modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(),
                    predStartNumber, predEndNumber, true);
        }

        // The period type is read from the first forecast period's number. It later selects the
        // time granularity in the scheme and the period type in parsed results.
        this.periodType = BgPeriodHelper.parse(predBgList.get(0).getNumber());
        // 预测区长度
        this.predLength = predBgList.size();

        // 找到样本区和预测区期间,按升序排列
        Member sampleStartMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(),
                predStartNumber, -this.sampleLen);
        // The list runs from sampleLen periods before predStartNumber up to predEndNumber.
        // Example: sampleLen 12 and predLength 3 give 15 members. The code treats the first 12 as
        // samples and the last 3 as forecast rows.
        this.periodList = modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(),
                sampleStartMember.getNumber(), predEndNumber, true);
        // The set of period numbers is used as the BudgetPeriod filter in every data query, so
        // targets and factors are read over the same span.
        this.periodNumSet = periodList.stream().map(Member::getNumber).collect(Collectors.toSet());
    }

    /**
     * 触发预测
     *
     * @return 预测记录id
     */
    public long doPredict() {
        // Only the steps before the pooled task run on the caller's thread. Their timings are
        // logged one by one, and the stopwatch is reset between steps.
        Stopwatch stopwatch = Stopwatch.createStarted();
        // 创建预测记录
        long predictRecordId = createPredictRecord();
        log.info("{} recordId: {} createRecord cost:{}ms", LOG_PREFIX, predictRecordId,
                stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.reset().start();

        // 查询因素数据
        queryFactorData();
        log.info("{} recordId: {} queryFactorData cost:{}ms", LOG_PREFIX, predictRecordId,
                stopwatch.elapsed(TimeUnit.MILLISECONDS));

        stopwatch.reset().start();
        // The record is set to DOING before the task starts, so a caller checking the returned id
        // sees it as running.
        updateDoingStatus(predictRecordId);

        // 异步批量处理(存在耗时：py的预测服务的预测时间 * 指标数)
        EpmThreadPools.CommPools.execute(() -> {
            // Targets are predicted one after another. Each call catches its own exceptions and
            // writes FAIL rows, so one bad target does not stop the rest.
            predTargetList.forEach(predTarget -> doPredict(predictRecordId, predTarget));
            // 更新预测记录状态，更新成功后查询预测结果
            if (PredictRecordService.getInstance().updatePredict(predictRecordId)) {
                PredictService.getInstance().queryPredictData(predictRecordId);
            }
        });

        log.info("{} recordId: {} commitTask cost:{}ms", LOG_PREFIX, predictRecordId,
                stopwatch.elapsed(TimeUnit.MILLISECONDS));

        // The id is returned at once, while the task may still be running. Callers follow progress
        // through the record.
        return predictRecordId;
    }

    /**
     * 创建预测记录
     *
     * @return 预测记录id
     */
    private long createPredictRecord() {
        // Target and factor names are joined with commas for display on the record.
        String targetName = predTargetList.stream().map(PredTarget::getName)
                .collect(Collectors.joining(","));
        String factorName = predFactorList.stream().map(PredFactor::getName)
                .collect(Collectors.joining(","));
        // Keys use the same "A"+hashId form as the factor columns in the request. If two factors
        // share a hashId, the merge function keeps the later name.
        Map<String, String> factorNameMap = predFactorList.stream().collect(Collectors.toMap(
                k -> "A" + k.getHashId(), PredFactor::getName, (o1, o2) -> o2));

        // One result tag per configured model, plus a merge tag when there are several. Example:
        // models m1 and m2 give tags "m1", "m2" and "m1,m2_merge". These tags must match the ones
        // doPredict and callPredictService write under.
        List<String> configModels = getConfigModels();
        List<String> resultTags = new ArrayList<>(configModels.size());
        // 各个单独模型的
        for (String model : configModels) {
            resultTags.add(model);
        }
        // 若多个，则加上融合模型
        if (configModels.size() > 1) {
            resultTags.add(String.join(",", configModels) + "_merge");
        }

        return PredictRecordService.getInstance().create(modelId, datasetId, schemeId, reportProcessId, canvasId,
                sandboxId, this.attach, targetName, factorName, this.useModel, this.predStartNumber,
                this.predEndNumber, this.sampleLen, predTargetList, this.autoWrite,
                JSONObject.toJSONString(factorNameMap), periodType.getType(), resultTags);
    }

    /**
     * 更新预测记录状态为【预测中】
     */
    private void updateDoingStatus(long predictRecordId) {
        PredictRecordService.getInstance().updateStatus(predictRecordId, ForecastConstants.Status.DOING);
    }

    /**
     * 预测单个目标,将调用py的结果及失败的信息更新到数据库中
     *
     * @param predictRecordId 预测记录id
     * @param predTarget      预测目标
     */
    private void doPredict(long predictRecordId, PredTarget predTarget) {
        // The cell map and its hash are computed before the try block, so the catch block can
        // still write FAIL rows keyed by dimHashId.
        Map<String, String> cellDimMap = PredictHelper.json2Map(predTarget.getNumber());
        // 维度组合的hash,用于标识单元格
        Long dimHashId = PredictHelper.calcDimHashId(this.dimensionList, cellDimMap);
        try {
            // The sample dimension map drives the data query. cellDimMap, the target cell's own
            // members, is used only to match factors in filterValidFactors.
            Map<String, String> sampleDimMap = PredictHelper.json2Map(predTarget.getSampleNumber());
            Map<String, Long> dimViewMap = PredictHelper.getViewMap(predTarget.getDimView());
            // Periods listed as unusual come from a JSON array of period numbers. getValue returns
            // null for them, so they appear as missing sample values.
            Set<String> unusualBgList = Collections.emptySet();
            if (StringUtils.isNotBlank(predTarget.getUnPeriodNumber())) {
                unusualBgList = new HashSet<>(JSON.parseArray(predTarget.getUnPeriodNumber(), String.class));
            }
            BigDecimal dataUnit = PredictHelper.getDataUnit(predTarget.getDataUnit());

            // 1.组装请求预测参数
            JSONObject pyReqModel = buildRequestModel(sampleDimMap, dimViewMap, unusualBgList, dataUnit, cellDimMap);
            if (pyReqModel == null) {
                // 预测数据不足，不请求py, 直接写失败状态
                String reason = ResManager.loadKDString("没有足够的样本数据进行训练，请检查预测参数和用户数据权限。",
                        "ForecastService_14", "epm-eb-bcs");
                // The FAIL rows are written with an empty request id, one per model tag and one
                // for the merge tag, matching the tags created with the record.
                List<String> configModels = getConfigModels();
                // 各个单独模型的
                for (String model : configModels) {
                    PredictResultService.getInstance().updateStatus(predictRecordId, dimHashId, "",
                            ForecastConstants.Status.FAIL, reason, model);
                }
                // 若多个，则加上融合模型
                if (configModels.size() > 1) {
                    String mergeTag = String.join(",", configModels) + "_merge";
                    PredictResultService.getInstance().updateStatus(predictRecordId, dimHashId, "",
                            ForecastConstants.Status.FAIL, reason, mergeTag);
                }
                return;
            }

            // 2.调用py的预测服务(主控),发送请求数据
            List<String> configModels = getConfigModels();
            // 各个单独模型的预测
            callPredictService(predictRecordId, dimHashId, pyReqModel, configModels, false);
            // 若配置了多个模型，则再开启一次融合预测
            if (configModels.size() > 1) {
                callPredictService(predictRecordId, dimHashId, pyReqModel, configModels, true);
            }

        } catch (Exception e) {
            // Any exception while building or sending the request is logged and turned into FAIL
            // rows for every tag of this target. The exception is not rethrown, so the next target
            // still runs.
            log.error(e.getMessage(), e);
            String reason = ResManager.loadKDString("查询预测结果失败。", "ForecastService_16", "epm-eb-bcs");
            List<String> configModels = getConfigModels();
            // 各个单独模型的
            for (String model : configModels) {
                PredictResultService.getInstance().updateStatus(predictRecordId, dimHashId, "",
                        ForecastConstants.Status.FAIL, reason, model);
            }
            // 若多个，则加上融合模型
            if (configModels.size() > 1) {
                String mergeTag = String.join(",", configModels) + "_merge";
                PredictResultService.getInstance().updateStatus(predictRecordId, dimHashId, "",
                        ForecastConstants.Status.FAIL, reason, mergeTag);
            }
        }
    }

    /**
     * 调用py预测服务
     *
     * @param predictRecordId 预测记录id
     * @param dimHashId       维度的hash
     * @param pyReqModel      请求体
     * @param models          要预测的模型列表
     * @param merge           是否融合预测
     */
    private void callPredictService(long predictRecordId, Long dimHashId, JSONObject pyReqModel,
                                    List<String> models, boolean merge) {
        // 确定关联的结果标签（回写用）
        List<String> relatedTags;
        // 融合：关联融合标签
        if (merge) {
            // The merge call updates only the single merge tag. A normal call updates one tag per
            // model.
            relatedTags = Collections.singletonList(String.join(",", models) + "_merge");
        } else {
            // 非融合：关联各个单独模型标签
            relatedTags = new ArrayList<>(models);
        }

        // Defaults for the status rows: FAIL with an empty reason and request id. They stay that
        // way if anything below throws before the service answers.
        String requestId = "";
        String reason = "";
        ForecastConstants.Status status = ForecastConstants.Status.FAIL;

        try {
            // 统一更新关联结果为“正在预测”
            for (String tag : relatedTags) {
                // All related rows are marked in progress before the request is sent.
                PredictResultService.getInstance().updateDoing(predictRecordId, dimHashId, tag);
            }

            // 1.push请求预测服务端,主控
            requestId = RequestContext.get().getTenantId() + GlobalIdUtil.genGlobalLongId();
            // 克隆请求JSON，避免污染原始数据
            JSONObject reqModel = JSON.parseObject(pyReqModel.toJSONString());
            JSONObject scheme = reqModel.getJSONObject("scheme");
            // This replaces the single-entry algorithm list set by buildScheme with the full list
            // for this call.
            scheme.put("falgorithm", models); // 更新算法列表(list)
            scheme.put("fmerge", merge); // 设置 fmerge 标志

            IPredictDataService instance = PredictDataServiceFactory.getInstance();
            ResultModel resultModel = instance.startPredictService(reqModel, requestId);
            // Success needs both a true status and the same request id echoed in the response
            // data. PREDICT marks the request as accepted; the results are fetched later through
            // the record.
            if (resultModel.getStatus() && requestId.equals(resultModel.getData().getString("requestId"))) {
                status = ForecastConstants.Status.PREDICT; // 返回“预测中”状态
            } else {
                reason = resultModel.getMessage();
                log.error(resultModel.toString(), reason);
            }
            log.info("{} predict result: {}", LOG_PREFIX, resultModel.toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            reason = ResManager.loadKDString("查询预测结果失败。", "ForecastService_16", "epm-eb-bcs");
        }

        // 统一更新关联结果状态
        for (String tag : relatedTags) {
            // Every related tag gets the same request id, status and reason. After an exception
            // thrown once the id was generated, the id is still written, together with FAIL.
            PredictResultService.getInstance().updateStatus(predictRecordId, dimHashId, requestId, status, reason, tag);
        }
    }

    /**
     * 获取配置的预测模型算法列表
     * 优先读取系统参数，若未配置则使用前端传递的useModel
     *
     * @return 算法列表
     */
    private List<String> getConfigModels() {
        // The system parameter takes priority. Example: "a, ,b" gives [a, b], while " , " gives an
        // empty list and falls through to useModel. With neither set, the list is ["prophet"].
        String configValue = BgParamUtils.loadStringParam("predict_models");
        if (StringUtils.isNotBlank(configValue)) {
            List<String> models = Arrays.stream(configValue.split(",")).map(String::trim).filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            if (!models.isEmpty()) {
                return models;
            }
        }

        // 兜底逻辑：使用 useModel，不做多选解析
        if (StringUtils.isNotBlank(useModel)) {
            return Collections.singletonList(useModel);
        }

        // 极端情况默认 prophet
        return Collections.singletonList("prophet");
    }

    /**
     * 查询影响因素数据(包含样本区和预测区),从分析画布或指标体系中查询
     */
    private void queryFactorData() {
        // With no factors, factorDataMap keeps the empty map set by the constructor.
        if (CollectionUtils.isEmpty(predFactorList)) {
            return;
        }
        // 影响因素的视图id存在性校验(分析画布上的配置有可能被删除)
        List<Long> viewIds = queryViewIdExisted();
        // 记录哪些因素被排除（周期无法对齐的）
        Set<String> excludeFactors = new HashSet<>(predFactorList.size());

        // 收集所有影响因素的配置信息,可能来自不同模型
        String firstPeriodNum = periodList.get(0).getNumber();
        String lastPeriodNum = periodList.get(periodList.size() - 1).getNumber();
        List<QueryDto> factorDtoList = new ArrayList<>(predFactorList.size());
        predFactorList.forEach(factor -> {
            long modelId = IDUtils.toLong(factor.getModel());
            long datasetId = IDUtils.toLong(factor.getDataset());
            // A factor may belong to a different model and dataset than the target, so each one
            // uses its own model cache.
            IModelCacheHelper factorModelCache = ModelCacheContext.getOrCreate(modelId);
            // 1.因素模型期间范围校验
            Member firstPeriodMember = factorModelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, firstPeriodNum);
            Member lastPeriodMember = factorModelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, lastPeriodNum);
            // Excluded factors are left out of the query, and the second loop skips them.
            if (firstPeriodMember == null || lastPeriodMember == null) {
                excludeFactors.add(factor.getHashId());
                return;
            }

            // 2.数据存在性校验， 维度视图为空& 维度成员为空的处理
            Map<String, Long> viewMap = PredictHelper.getViewMap(factor.getDimView());
            Map<String, String> memberInfo = PredictHelper.json2Map(factor.getDimConf());
            // Each configured dimension becomes a set of member numbers. A member whose scope
            // cannot be parsed counts as ONLY. A non-ONLY scope is expanded through the cache and
            // falls back to the member itself when expansion returns nothing. A dimension with an
            // empty member list maps to an empty set.
            Map<String, Set<String>> queryDim = memberInfo.entrySet().stream().collect(Collectors.toMap(
                    Map.Entry::getKey, v -> {
                        List<MemberDto> memberDtos = JSON.parseArray(v.getValue(), MemberDto.class);
                        if (CollectionUtils.isNotEmpty(memberDtos)) {
                            // 维度校验，视图校验，成员校验
                            String dimNumber = v.getKey();
                            Long viewId = viewMap.get(dimNumber);
                            Set<String> memberNumbers = new HashSet<>();
                            for (MemberDto memberDto : memberDtos) {
                                String number = memberDto.getNumber();
                                // This throws on a removed dimension, view or member. The
                                // exception ends queryFactorData and the calling doPredict before
                                // any prediction starts.
                                this.checkDimension(factorModelCache, datasetId, dimNumber, viewId, number,
                                        factor.getName(), viewIds);

                                int scope = RangeEnum.ONLY.getIndex();
                                try {
                                    scope = Integer.parseInt(memberDto.getScope());
                                } catch (Exception e) {
                                    // ignore
                                }

                                if (scope == RangeEnum.ONLY.getIndex()) {
                                    memberNumbers.add(number);
                                } else {
                                    List<Member> expandedMembers = factorModelCache.getMember(dimNumber, viewId, number, scope);
                                    if (CollectionUtils.isNotEmpty(expandedMembers)) {
                                        expandedMembers.forEach(m -> memberNumbers.add(m.getNumber()));
                                    } else {
                                        memberNumbers.add(number);
                                    }
                                }
                            }
                            return memberNumbers;
                        }
                        return Collections.emptySet();
                    }, (o1, o2) -> {
                        o2.addAll(o1);
                        return o2;
                    }));
            // 期间维度
            queryDim.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumSet);
            // 合并查询
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, factorDtoList);
            QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
        });

        // If no DTO was collected, nothing is queried and factorDataMap stays empty.
        if (CollectionUtils.isEmpty(factorDtoList)) {
            return;
        }

        // 查询影响因素数据
        QueryService queryService = QueryService.getInstance();
        // With a sandbox id, factor data comes from that sandbox's canvas box. Otherwise it comes
        // from base model data. Either way the results are read back through the DTOs.
        if (IDUtils.isNotEmptyLong(this.sandboxId)) {
            // 查询影响因素(基于沙盘)
            AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(this.sandboxId);
            queryService.querySandboxData(canvasBox, factorDtoList, null);
        } else {
            // 查询影响因素(基于模型)
            queryService.queryBaseData(factorDtoList, null);
        }

        // A fresh map replaces the constructor's empty one. Only factors with at least one sample
        // value are added to it.
        this.factorDataMap = new HashMap<>(predFactorList.size());
        predFactorList.forEach(factor -> {
            if (excludeFactors.contains(factor.getHashId())) {
                return;
            }

            long modelId = IDUtils.toLong(factor.getModel());
            long datasetId = IDUtils.toLong(factor.getDataset());
            Map<String, Long> viewMap = PredictHelper.json2Map(factor.getDimView());
            Map<String, String> memberInfo = PredictHelper.json2Map(factor.getDimConf());
            // The factor's own data unit is used when reading its cells, separate from the
            // target's unit.
            BigDecimal dataUnit = PredictHelper.getDataUnit(factor.getDataUnit());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            // These locals hide the target's fields: the factor's cells are keyed by its own
            // model's dimensions, in that model's order.
            List<String> sortedDimList = dimensionList.stream().map(Dimension::getNumber).collect(Collectors.toList());
            // 展开维度成员为成员编码集合
            Map<String, Set<String>> expandedDimMembers = new HashMap<>();
            // Members are expanded again, as in the query loop but without the existence checks,
            // which already passed there.
            memberInfo.forEach((dimNumber, memberJson) -> {
                List<MemberDto> memberDtos = JSON.parseArray(memberJson, MemberDto.class);
                Set<String> memberNumbers = new HashSet<>();
                if (CollectionUtils.isNotEmpty(memberDtos)) {
                    for (MemberDto memberDto : memberDtos) {
                        int scope = RangeEnum.ONLY.getIndex();
                        try {
                            scope = Integer.parseInt(memberDto.getScope());
                        } catch (Exception e) {
                            // ignore
                        }
                        if (scope == RangeEnum.ONLY.getIndex()) {
                            memberNumbers.add(memberDto.getNumber());
                        } else {
                            Long viewId = viewMap.get(dimNumber);
                            List<Member> expandedMembers = modelCache.getMember(dimNumber, viewId, memberDto.getNumber(), scope);
                            if (CollectionUtils.isNotEmpty(expandedMembers)) {
                                expandedMembers.forEach(m -> memberNumbers.add(m.getNumber()));
                            } else {
                                memberNumbers.add(memberDto.getNumber());
                            }
                        }
                    }
                }
                // 为空时补填空白成员(表示无此维度属性)
                if (memberNumbers.isEmpty()) {
                    memberNumbers.add(modelCache.getDimension(dimNumber).getNoneNumber());
                }
                expandedDimMembers.put(dimNumber, memberNumbers);
            });

            // 找到该因素对应的查询结果
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, factorDtoList);
            Map<MembersKey, BGCell> bgCellMap = queryDto.getQueryResult();

            // Example: 15 periods with predLength 3 give sampleLength 12. Indexes 1 to 12 are
            // sample periods and 13 to 15 are forecast periods.
            int periodLen = periodList.size();
            int sampleLength = periodLen - this.predLength;
            List<Double> dataList = new ArrayList<>(20);
            AtomicBoolean emptyFlag = new AtomicBoolean(true);
            AtomicInteger indexCount = new AtomicInteger(0);
            // Each period's value is the sum of all member combinations. Example: 2 entity members
            // × 3 product members gives 6 cells; missing cells are skipped, and the result is null
            // only when all 6 are missing. dataList therefore always has one entry per period.
            periodList.forEach(mem -> {
                int index = indexCount.incrementAndGet();
                String bpNumber = mem.getNumber();
                BigDecimal sumValue = null;
                // 维度组合笛卡尔积，对每个组合求和
                List<Map<String, String>> dimCombinations = buildDimCombinations(expandedDimMembers, sortedDimList);
                for (Map<String, String> combination : dimCombinations) {
                    // Factors pass no unusual-period list, so no period is blanked for them.
                    BigDecimal xValueObj = getValue(bpNumber, combination, null, bgCellMap, modelCache, sortedDimList, dataUnit);
                    if (xValueObj != null) {
                        sumValue = sumValue == null ? xValueObj : sumValue.add(xValueObj);
                    }
                }
                if (sumValue != null) {
                    dataList.add(sumValue.doubleValue());
                    // 1.一旦样本区期间中有一个值就不为空
                    if (index <= sampleLength) {
                        emptyFlag.set(false);
                    }
                } else {
                    // 缺失时用null填充
                    dataList.add(null);
                }
            });
            // A factor with no sample value is left out of the map. buildReqModelData then drops
            // its column.
            if (!emptyFlag.get()) {
                factorDataMap.put(factor.getHashId(), dataList);
            }
        });
        log.info("{} factorDataMap size:{}, keys:{}", LOG_PREFIX, factorDataMap.size(), factorDataMap.keySet());
    }

    /**
     * 构建py请求数据
     *
     * @param sampleDimMap  指标的样本区维度集
     * @param viewMap       指标的样本区视图集
     * @param unusualBgList 指标的异常期间列表
     * @param dataUnit      指标的数据单位
     * @param targetDimMap  目标指标的维度成员
     * @return 组装好的请求体, 无样本数据时为null
     */
    public JSONObject buildRequestModel(Map<String, String> sampleDimMap, Map<String, Long> viewMap,
                                        Set<String> unusualBgList, BigDecimal dataUnit, Map<String, String> targetDimMap) {
        // 【1】查询指标数据(含样本区和预测区)
        Map<String, Set<String>> queryDim = new HashMap<>(sampleDimMap.size());
        // Each dimension is queried with exactly one member, the sample cell's own.
        sampleDimMap.forEach((dim, mem) -> queryDim.put(dim, Sets.newHashSet(mem)));
        // 期间维度
        queryDim.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumSet);
        // The sandbox id and the target's view map go into the query, so target data follows the
        // same sandbox as the factor data.
        Map<MembersKey, BGCell> bgCellMap = kd.epm.eb.business.forecast.QueryService.getInstance()
                .queryCurrData(this.modelId, this.datasetId, this.sandboxId, queryDim, viewMap);
        // An empty result is reported as null, which the caller turns into the
        // too-little-sample-data failure.
        if (MapUtils.isEmpty(bgCellMap)) {
            return null;
        }
        return buildReqModelData(sampleDimMap, unusualBgList, bgCellMap, dataUnit, targetDimMap);
    }

    /**
     * 构建请求体
     *
     * @param sampleDimMap  指标的样本区维度集
     * @param unusualBgList 指标的异常期间列表
     * @param bgCellMap     指标的查询数据
     * @param dataUnit      指标的数据单位
     * @param targetDimMap  目标指标的维度成员
     * @return 组装好的请求数据, 样本区无数据时为null
     */
    private JSONObject buildReqModelData(Map<String, String> sampleDimMap, Set<String> unusualBgList,
                                         Map<MembersKey, BGCell> bgCellMap, BigDecimal dataUnit, Map<String, String> targetDimMap) {
        // 【0】过滤掉不匹配的因素（因素维度成员和指标维度成员不匹配时，不使用该因素）
        List<PredFactor> validFactorList = this.filterValidFactors(targetDimMap);

        // 【1】组装请求数据
        JSONObject bizParamsJo = new JSONObject();
        // 【1.1】设置metadata
        String targetCol = "A" + sampleDimMap.get(SysDimensionEnum.Account.getNumber());
        List<String> columns = Lists.newArrayList("index", targetCol);
        // A factor column needs both a valid factor and data in factorDataMap. The filter matters
        // when filterValidFactors returns its input unfiltered because targetDimMap is empty.
        List<String> factorNumberList = CollectionUtils.isNotEmpty(validFactorList)
                ? validFactorList.stream()
                .filter(f -> factorDataMap.containsKey(f.getHashId()))
                .map(k -> "A" + k.getHashId())
                .collect(Collectors.toList())
                : Collections.emptyList();
        log.info("{} factorNumberList size:{}", LOG_PREFIX, factorNumberList.size());
        if (CollectionUtils.isNotEmpty(factorNumberList)) {
            columns.addAll(factorNumberList);
        }
        log.info("{} columns size:{}", LOG_PREFIX, columns.size());

        // Every column gets a fieldKey. A column also gets a fieldName when its suffix after "A"
        // matches the hashId of a valid factor.
        List<JSONObject> fieldList = columns.stream().map(e -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fieldKey", e);
            if (e.startsWith("A")) {
                String hashId = e.substring("A".length());
                validFactorList.stream()
                        .filter(f -> f.getHashId().equals(hashId))
                        .findFirst()
                        .ifPresent(f -> jsonObject.put("fieldName", f.getName()));
            }
            return jsonObject;
        }).collect(Collectors.toList());
        JSONObject field =  new JSONObject();
        field.put("fieldList", fieldList);
        bizParamsJo.put("metadata", field);

        int periodLen = periodList.size();
        int sampleLength = periodLen - this.predLength;
        // 样本区数据
        List<List<Object>> dataset = new ArrayList<>(periodLen);
        // 预测区数据
        List<List<Object>> futureDataset = new ArrayList<>(periodLen);
        // The flag clears only when a sample row gets a target value. Factor values alone do not
        // count.
        AtomicBoolean emptyFlag = new AtomicBoolean(true);
        AtomicInteger indexCount = new AtomicInteger(0);
        periodList.forEach(mem -> {
            int index = indexCount.incrementAndGet();
            List<Object> rowList = new ArrayList<>(20);
            String bpNumber = mem.getNumber();
            Date date = PredictHelper.periodNumberToDate(bpNumber);
            // 第1列:索引
            rowList.add(DateFormatUtils.ISO_DATE_FORMAT.format(date));
            // 获取影响因素数据列表
            List<Object> factorList = new ArrayList<>(validFactorList.size());
            if (CollectionUtils.isNotEmpty(validFactorList)) {
                validFactorList.forEach(factor -> {
                    Double factorVal = null;
                    List<Double> factorDataList = factorDataMap.get(factor.getHashId());
                    // A factor with no data adds no cell to the row. That keeps the row width
                    // equal to the header, since factorNumberList drops the same factors.
                    if (CollectionUtils.isEmpty(factorDataList)) {
                        return;
                    }

                    // Factor lists hold one entry per period, so with data from queryFactorData
                    // the index is always in range. The guard keeps shorter lists from failing.
                    if (index <= factorDataList.size()) {
                        factorVal = factorDataList.get(index - 1);
                    }

                    factorList.add(factorVal);
                });
            }
            // 2.获取数据:第2列:被影响指标 + 第3列~: 影响因素
            if (index > sampleLength) {
                // 预测部分
                rowList.add(null);
                rowList.addAll(factorList);
                futureDataset.add(rowList);
            } else {
                // 样本部分
                BigDecimal valueObj = getValue(bpNumber, sampleDimMap, unusualBgList, bgCellMap, modelCache, sortedDimList, dataUnit);
                if (valueObj != null) {
                    rowList.add(valueObj.doubleValue());
                    emptyFlag.set(false);
                } else {
                    // 缺失时用null填充
                    rowList.add(null);
                }
                rowList.addAll(factorList);
                dataset.add(rowList);
            }
        });

        // If no sample period has a value, the method returns null and no request is sent.
        if (emptyFlag.get()) {
            return null;
        }

        // 【1.2】设置scheme信息
        JSONObject scheme = buildScheme(targetCol, factorNumberList);
        bizParamsJo.put("dataset", dataset);
        bizParamsJo.put("futureDataset", futureDataset);
        bizParamsJo.put("scheme", scheme);

        return bizParamsJo;
    }

    /**
     * Builds the forecast settings the service reads. The falgorithm list set here holds only
     * useModel or "prophet"; callPredictService replaces it with the configured list. The predict
     * start date is the date of predStartNumber, in ISO format.
     */
    private JSONObject buildScheme(String targetCol, List<String> columns) {
        JSONObject json = new JSONObject();
        json.put("ftimefield", "index");
        json.put("ftargetfield", Lists.newArrayList(targetCol));
        json.put("ftimegranularity", getTimeGranularity());
        json.put("fpredictlength", predLength);
        json.put("falgorithm", Lists.newArrayList(
                StringUtils.isNotBlank(this.useModel) ? this.useModel : "prophet"));
        json.put("fpredictstartdate", DateFormatUtils.ISO_DATE_FORMAT.format(PredictHelper.periodNumberToDate(this.predStartNumber)));
        json.put("ffeaturefield", columns);
        json.put("fnanfill", this.unusualFill);
        json.put("fseasonal", this.seasonal);
        json.put("fholiday", this.holiday);
        // Asks the service to return evaluation metrics, confidence bounds, correlations, fitted
        // values, predictions, actual-versus-predicted data and the selected factors.
        json.put("freturndata", Lists.newArrayList("evaluation", "confidence", "corr", "fitval", "pred", "actpred", "selectedfactors"));
        return json;
    }

    private String getTimeGranularity() {
        // Uses the period type resolved by initSampleAndPredPeriod.
        return getTimeGranularity(this.periodType);
    }

    /**
     * 维度笛卡尔积(跳过期间维度)，无可组合的维度时返回只含一个空Map的列表
     */
    private List<Map<String, String>> buildDimCombinations(Map<String, Set<String>> expandedDimMembers, List<String> sortedDimList) {
        // Builds combinations iteratively, in sortedDimList order. Periods and dimensions with no
        // members are skipped, and dimensions absent from sortedDimList are ignored. Example:
        // {E:{e1,e2}, C:{c1}} gives [{E:e1,C:c1}, {E:e2,C:c1}]. With no usable dimension the
        // result is one empty map, so getValue then queries with only the period set.
        List<Map<String, String>> combinations = new ArrayList<>();
        combinations.add(new HashMap<>());
        for (String dimNumber : sortedDimList) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                continue;
            }
            Set<String> memberNumbers = expandedDimMembers.get(dimNumber);
            if (memberNumbers == null || memberNumbers.isEmpty()) {
                continue;
            }
            List<Map<String, String>> newCombinations = new ArrayList<>();
            for (Map<String, String> existing : combinations) {
                for (String memberNumber : memberNumbers) {
                    Map<String, String> newMap = new HashMap<>(existing);
                    newMap.put(dimNumber, memberNumber);
                    newCombinations.add(newMap);
                }
            }
            combinations = newCombinations;
        }
        return combinations;
    }

    private List<PredFactor> filterValidFactors(Map<String, String> targetDimMap) {
        // Matches the instance's factors against the instance's factor data.
        return filterValidFactors(this.predFactorList, this.factorDataMap, targetDimMap);
    }

    /**
     * 过滤不匹配的因素
     * 对目标指标与因素都配置了的维度(期间、科目除外)，目标成员不在因素展开后的成员中则排除该因素；
     * 无共享维度或因素来自其他模型时，因素始终有效
     *
     * @param factorList    预测因素列表（为空时原样返回）
     * @param factorDataMap 因素数据Map（key = 因素hashId，value = 数据列表）
     * @param targetDimMap  目标指标的维度配置（key = 维度number，value = 成员number）
     * @return 有效的因素列表（不修改原列表）
     */
    private List<PredFactor> filterValidFactors(List<PredFactor> factorList, Map<String, List<Double>> factorDataMap,
                                                Map<String, String> targetDimMap) {
        // On empty input or an empty target map, the input list itself is returned, including any
        // factors without data.
        if (CollectionUtils.isEmpty(factorList) || targetDimMap == null || targetDimMap.isEmpty()) {
            return factorList;
        }

        List<PredFactor> validFactors = new ArrayList<>(factorList.size());

        for (PredFactor factor : factorList) {
            // A factor without collected data is never valid here.
            if (!factorDataMap.containsKey(factor.getHashId())) {
                continue;
            }

            long factorModelId = IDUtils.toLong(factor.getModel());

            // 外部模型因素：无法校验维度，直接保留
            if (factorModelId != this.modelId) {
                validFactors.add(factor);
                continue;
            }

            // 解析因素维度配置和视图映射
            Map<String, String> factorMemberInfo = PredictHelper.json2Map(factor.getDimConf());
            Map<String, Long> factorViewMap = PredictHelper.getViewMap(factor.getDimView());

            IModelCacheHelper factorModelCache = ModelCacheContext.getOrCreate(factorModelId);

            boolean hasSharedDim = false;
            boolean allSharedDimMatch = true;

            // 遍历预测目标维度：仅检查共享维度（排除期间维和科目维）
            // forEach 无法提前终止，改用 entrySet 循环以获得 break 能力
            for (Map.Entry<String, String> targetEntry : targetDimMap.entrySet()) {
                String dimNumber = targetEntry.getKey();
                String targetMemberNumber = targetEntry.getValue();

                // 跳过期间维和科目维
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                        || SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    continue;
                }

                // Only dimensions that the target and the factor both configure are compared.
                String factorMemberJson = factorMemberInfo.get(dimNumber);
                if (factorMemberJson == null) {
                    // 因素未配置此维度，不作比对
                    continue;
                }

                hasSharedDim = true;
                // An empty member list leaves expandedNumbers empty, which always counts as a
                // mismatch. Example: target Entity e1 matches a factor whose Entity scope expands
                // to {e0, e1, e2}; a factor with Entity e3 at ONLY scope does not.
                List<MemberDto> memberDtos = JSON.parseArray(factorMemberJson, MemberDto.class);

                Set<String> expandedNumbers = new HashSet<>();
                if (CollectionUtils.isNotEmpty(memberDtos)) {
                    Long viewId = factorViewMap.get(dimNumber);
                    for (MemberDto memberDto : memberDtos) {
                        int scope = RangeEnum.ONLY.getIndex();
                        try {
                            scope = Integer.parseInt(memberDto.getScope());
                        } catch (Exception e) {
                            // ignore parse error
                        }

                        if (scope == RangeEnum.ONLY.getIndex()) {
                            expandedNumbers.add(memberDto.getNumber());
                        } else {
                            List<Member> expanded = factorModelCache.getMember(dimNumber, viewId,
                                    memberDto.getNumber(), scope);
                            if (CollectionUtils.isNotEmpty(expanded)) {
                                expanded.forEach(m -> expandedNumbers.add(m.getNumber()));
                            } else {
                                expandedNumbers.add(memberDto.getNumber());
                            }
                            // This only logs a mismatch for the member being expanded. The
                            // decision to exclude the factor is made after the loop over members.
                            if (!expandedNumbers.contains(targetMemberNumber)) {
                                log.info("{} factor:{} dim:{} targetMember:{} expandedNumbers:{} not match, filter out", LOG_PREFIX, factor.getName(), dimNumber, targetMemberNumber, expandedNumbers);
                            }
                        }
                    }
                }

                // 共享维度不匹配时设标志并跳出
                if (!expandedNumbers.contains(targetMemberNumber)) {
                    allSharedDimMatch = false;
                    break;
                }
            }

            // 无共享维度的因素视为维度无关因素，保留
            if (!hasSharedDim || allSharedDimMatch) {
                validFactors.add(factor);
            }
        }

        log.info("{} filterValidFactors factorList size:{}, validFactors size:{}", LOG_PREFIX, factorList.size(), validFactors.size());
        // Each factor's validity is logged, using list membership, which relies on PredFactor
        // equality.
        for (PredFactor factor : factorList) {
            boolean isValid = validFactors.contains(factor);
            log.info("{} factor:{} hashId:{} isValid:{}", LOG_PREFIX, factor.getName(), factor.getHashId(), isValid);
        }

        return validFactors;
    }

    /**
     * 获取查询结果,获取不到时为null
     *
     * @param bpNumber      期间成员编码
     * @param dimNum        单元格的维度成员
     * @param unusualBgList 异常期间列表,命中时忽略该期间
     * @param bgCellMap     查询得到的数据集
     * @param modelCache    模型缓存
     * @param sortedDimList 维度编码列表,查询cell数据时按此顺序
     * @param dataUnit      数据单位
     * @return 单元格值, 无数据时为null
     */
    private BigDecimal getValue(String bpNumber, Map<String, String> dimNum, Set<String> unusualBgList,
                                Map<MembersKey, BGCell> bgCellMap, IModelCacheHelper modelCache,
                                List<String> sortedDimList, BigDecimal dataUnit) {
        // 指标和因素都存在此过滤
        if (CollectionUtils.isNotEmpty(unusualBgList) && unusualBgList.contains(bpNumber)) {
            return null;
        }

        // 覆盖或新增期间维度的成员编码
        Map<String, String> queryCellMap = Maps.newHashMap(dimNum);
        queryCellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpNumber);

        Object cellValue = kd.epm.eb.business.forecast.QueryService.getInstance()
                .getCellValue(modelCache, queryCellMap, sortedDimList, bgCellMap, dataUnit);
        // 可能是long,可能是BigDecimal
        BigDecimal valueObj = null;
        if (cellValue != null) {
            // getCellValue may return a Long or a BigDecimal; both become BigDecimal. Any other
            // non-null type would fail the cast.
            if (cellValue instanceof Long) {
                valueObj = BigDecimal.valueOf((Long) cellValue);
            } else {
                valueObj = (BigDecimal) cellValue;
            }
        }

        return valueObj;
    }

    /**
     * 获取影响因素中仍存在的视图id
     *
     * @return 视图id集合
     */
    private List<Long> queryViewIdExisted() {
        // Gathers the non-null view ids of all factors and keeps the ones that still exist in
        // eb_dimensionview. checkDimension treats any other referenced view as deleted.
        Set<Long> viewIds = predFactorList.stream()
                .flatMap(e -> PredictHelper.getViewMap(e.getDimView()).values().stream())
                .filter(IDUtils::isNotNull)
                .collect(Collectors.toSet());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id", new QFilter[]{
                new QFilter("id", "in", viewIds)
        });
        return query.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }

    private void checkDimension(IModelCacheHelper modelCache, Long datasetId, String dimNumber, Long viewId,
                                String memNumber, String factorName, List<Long> viewIds) {
        // Three checks run in order, and each throws on failure: the dimension exists in the
        // factor's dataset, the view still exists (only when a view id is set), and the member
        // exists in that dimension and view.
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Dimension dimension = dimensionMap.get(dimNumber);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadResFormat(
                    "影响因素：%1的维度“%2”已不存在，请重新配置。", "Predict_0",
                    "epm-eb-bcs", factorName, dimNumber));
        }
        if (IDUtils.isNotNull(viewId) && !viewIds.contains(viewId)) {
            throw new AnalysisCanvasException(ResManager.loadResFormat(
                    "影响因素：%1的维度“%2”的视图已不存在，视图id为“%3”，请重新配置。", "Predict_1",
                    "epm-eb-bcs", factorName, dimNumber, viewId));
        }
        Member member = modelCache.getMember(dimNumber, viewId, memNumber);
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat(
                    "影响因素：%1的维度“%2”的成员“%3”已不存在，请重新配置。", "Predict_2",
                    "epm-eb-bcs", factorName, dimension.getName(), memNumber));
        }
    }

    /**
     * 直接触发预测（用于前端主动预测分析）
     * 不依赖预测记录和预测因素的数据库配置，适用于指标级预测分析场景
     *
     * @param dimMembers      维度成员，key=维度number，value=成员number列表（按各维度成员做笛卡尔积）
     * @param predStartNumber 预测区起始期间number
     * @param predEndNumber   预测区结束期间number
     * @param sampleLen       样本期长度
     * @return 预测结果Map
     * @throws Exception 预测异常
     */
    public Map<String, Object> doPredict(Map<String, List<String>> dimMembers, String predStartNumber,
                                         String predEndNumber, int sampleLen) throws Exception {
        // Same as the five-argument version, with no factors.
        return doPredict(dimMembers, predStartNumber, predEndNumber, sampleLen, null);
    }

    /**
     * 直接触发预测（用于前端主动预测分析），支持传入预测因素进行多因素预测
     *
     * @param dimMembers      维度成员，key=维度number，value=成员number列表（按各维度成员做笛卡尔积）
     * @param predStartNumber 预测区起始期间number
     * @param predEndNumber   预测区结束期间number
     * @param sampleLen       样本期长度
     * @param factors         预测因素列表
     * @return 预测结果Map
     * @throws Exception 预测异常
     */
    public Map<String, Object> doPredict(Map<String, List<String>> dimMembers, String predStartNumber,
                                         String predEndNumber, int sampleLen, List<PredFactor> factors) throws Exception {
        // 校验datasetId
        if (IDUtils.isEmptyLong(this.datasetId)) {
            throw new RuntimeException(ResManager.loadKDString("未找到模型对应的默认数据集",
                    "ForecastService_22", "epm-eb-bcs"));
        }
        // 获取模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.modelId);
        // 获取维度列表
        List<Dimension> dimensionList = modelCache.getDimensionList(this.datasetId);
        // 构建维度编码列表
        List<String> sortedDimList = dimensionList.stream()
                .map(Dimension::getNumber).collect(Collectors.toList());

        // Both forecast bounds are required. Without them the forecast region cannot be resolved.
        if (StringUtils.isBlank(predStartNumber) || StringUtils.isBlank(predEndNumber)) {
            throw new RuntimeException(ResManager.loadKDString("predStartNumber和predEndNumber不能为空",
                    "ForecastService_23", "epm-eb-bcs"));
        }

        // 找到预测区期间
        List<Member> predBgList;
        // Works out the forecast region, period type and sample span the same way as
        // initSampleAndPredPeriod. The results stay local, so the instance's fields are not
        // changed by this call.
        if (predStartNumber.equals(predEndNumber)) {
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, predStartNumber);
            predBgList = Collections.singletonList(member);
        } else {
            predBgList = modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(),
                    predStartNumber, predEndNumber, true);
        }

        BgPeriodHelper.PeriodType periodType = BgPeriodHelper.parse(predBgList.get(0).getNumber());
        int predLength = predBgList.size();

        // 找到样本区和预测区期间
        Member sampleStartMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(),
                predStartNumber, -sampleLen);
        List<Member> periodList = modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(),
                sampleStartMember.getNumber(), predEndNumber, true);
        Set<String> periodNumSet = periodList.stream().map(Member::getNumber).collect(Collectors.toSet());

        // 过滤掉BudgetPeriod维度，仅使用普通维度的成员进行笛卡尔积
        Map<String, List<String>> filteredDimMembers = new HashMap<>();
        // Period members are dropped, because each period is set per row, and so are dimensions
        // with null or empty member lists.
        for (Map.Entry<String, List<String>> entry : dimMembers.entrySet()) {
            String dimNumber = entry.getKey();
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                continue;
            }
            List<String> memberNumbers = entry.getValue();
            if (memberNumbers != null && !memberNumbers.isEmpty()) {
                filteredDimMembers.put(dimNumber, memberNumbers);
            }
        }

        // 构建所有维度的笛卡尔积
        List<Map<String, String>> allCombinations = buildCartesianProduct(filteredDimMembers);
        log.info("{} doPredict API total combinations:{}", LOG_PREFIX, allCombinations.size());

        // 对每个组合触发预测
        List<Map<String, Object>> allResults = new ArrayList<>();
        // Combinations run one after another, and each blocks while polling. Example: the first 4
        // s wait plus up to 60 polls at 2 s means about two minutes per combination before the
        // timeout.
        for (int i = 0; i < allCombinations.size(); i++) {
            Map<String, String> sampleDimMap = allCombinations.get(i);
            log.info("{} doPredict API processing combination {}/{}: {}", LOG_PREFIX,
                    i + 1, allCombinations.size(), sampleDimMap);

            try {
                // 对单个维度组合触发预测
                Map<String, Object> singleResult = doPredictSingleCombination(sampleDimMap, predStartNumber, predEndNumber,
                        sampleLen, modelCache, dimensionList, sortedDimList, periodType, predLength, periodList,
                        periodNumSet, factors);
                // 添加组合标识
                singleResult.put("combinationIndex", i + 1);
                singleResult.put("dimMembers", sampleDimMap);
                singleResult.put("combinationLabel", buildCombinationLabel(sampleDimMap));
                allResults.add(singleResult);
            } catch (Exception e) {
                // A failed combination becomes an entry with its error message, and the remaining
                // combinations still run.
                log.error("{} doPredict API combination {}/{} failed: {}", LOG_PREFIX,
                        i + 1, allCombinations.size(), sampleDimMap, e);
                // 添加错误结果
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("combinationIndex", i + 1);
                errorResult.put("dimMembers", sampleDimMap);
                errorResult.put("combinationLabel", buildCombinationLabel(sampleDimMap));
                errorResult.put("error", e.getMessage());
                allResults.add(errorResult);
            }
        }

        // 返回所有结果
        Map<String, Object> finalResult = new HashMap<>();
        finalResult.put("totalCombinations", allCombinations.size());
        // Successes and failures are counted by whether an entry carries an error key.
        finalResult.put("successCount", allResults.stream().filter(r -> !r.containsKey("error")).count());
        finalResult.put("failCount", allResults.stream().filter(r -> r.containsKey("error")).count());
        finalResult.put("results", allResults);

        // 如果只有一个成功结果，直接返回该结果
        if (allResults.size() == 1) {
            Map<String, Object> singleResult = allResults.get(0);
            if (!singleResult.containsKey("error")) {
                return singleResult;
            }
        }

        return finalResult;
    }

    /**
     * 构建组合标签（用于标识不同的维度组合）
     */
    private String buildCombinationLabel(Map<String, String> dimMembers) {
        // Members are joined in sorted dimension order so equal maps give equal labels. Example:
        // {B:b1, A:a1} gives "A:a1#B:b1".
        if (dimMembers == null || dimMembers.isEmpty()) {
            return "";
        }
        StringBuilder label = new StringBuilder();
        boolean first = true;
        // 按维度number排序以确保一致性
        List<String> sortedDims = new ArrayList<>(dimMembers.keySet());
        Collections.sort(sortedDims);
        for (String dim : sortedDims) {
            if (!first) {
                label.append("#");
            }
            label.append(dim).append(":").append(dimMembers.get(dim));
            first = false;
        }
        return label.toString();
    }

    /**
     * 构建维度笛卡尔积
     *
     * @param dimMembers 维度成员映射，key=维度number，value=成员number列表
     * @return 所有维度组合的列表，每个组合是一个Map
     */
    private List<Map<String, String>> buildCartesianProduct(Map<String, List<String>> dimMembers) {
        // With no dimensions the result is one empty combination, so a single prediction still
        // runs.
        List<Map<String, String>> result = new ArrayList<>();
        if (dimMembers == null || dimMembers.isEmpty()) {
            // 如果没有维度成员，返回一个空的组合（用于无维度的情况）
            result.add(new HashMap<>());
            return result;
        }

        // 获取所有维度
        List<String> dimensions = new ArrayList<>(dimMembers.keySet());
        // 使用递归方法构建笛卡尔积
        buildCartesianProductRecursive(dimensions, dimMembers, 0, new HashMap<>(), result);
        return result;
    }

    /**
     * 递归构建笛卡尔积
     *
     * @param dimensions 维度列表
     * @param dimMembers 维度成员映射
     * @param dimIndex   当前处理的维度索引
     * @param current    当前构建的组合
     * @param result     结果列表
     */
    private void buildCartesianProductRecursive(List<String> dimensions, Map<String, List<String>> dimMembers,
                                                int dimIndex, Map<String, String> current,
                                                List<Map<String, String>> result) {
        // At the end of the dimension list, a copy is stored, because current keeps being changed
        // as the recursion unwinds.
        if (dimIndex == dimensions.size()) {
            // 到达最后一个维度，添加当前组合到结果
            result.add(new HashMap<>(current));
            return;
        }

        String dimNumber = dimensions.get(dimIndex);
        List<String> memberNumbers = dimMembers.get(dimNumber);
        // A dimension with no members adds nothing to the combination, and recursion moves on to
        // the next one.
        if (memberNumbers == null || memberNumbers.isEmpty()) {
            // 如果当前维度没有成员，跳过该维度
            buildCartesianProductRecursive(dimensions, dimMembers, dimIndex + 1, current, result);
            return;
        }

        // 遍历当前维度的所有成员
        for (String memberNumber : memberNumbers) {
            // Sets one member, recurses, then removes it, so the next member starts from the same
            // partial combination.
            current.put(dimNumber, memberNumber);
            buildCartesianProductRecursive(dimensions, dimMembers, dimIndex + 1, current, result);
            current.remove(dimNumber);
        }
    }

    /**
     * 对单个维度组合执行预测
     *
     * @param sampleDimMap 样本维度成员映射
     * @param predStartNumber 预测起始期间
     * @param predEndNumber 预测结束期间
     * @param sampleLen 样本长度
     * @param modelCache 模型缓存
     * @param dimensionList 维度列表
     * @param sortedDimList 维度编码列表
     * @param periodType 期间类型
     * @param predLength 预测长度
     * @param periodList 期间列表
     * @param periodNumSet 期间编号集合
     * @param factors 预测因素列表
     * @return 预测结果Map
     * @throws Exception 预测异常
     */
    private Map<String, Object> doPredictSingleCombination(Map<String, String> sampleDimMap, String predStartNumber,
            String predEndNumber, int sampleLen, IModelCacheHelper modelCache,
            List<Dimension> dimensionList, List<String> sortedDimList, BgPeriodHelper.PeriodType periodType,
            int predLength, List<Member> periodList, Set<String> periodNumSet, List<PredFactor> factors)
            throws Exception {
        // 查询指标数据(含样本区和预测区)
        Map<String, Set<String>> queryDim = new HashMap<>(sampleDimMap.size());
        // Each dimension is queried with its one member over the shared period set, with no
        // sandbox and no views.
        sampleDimMap.forEach((dim, memberObj) -> queryDim.put(dim, Sets.newHashSet(memberObj)));
        // 期间维度
        queryDim.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumSet);
        Map<MembersKey, BGCell> bgCellMap = kd.epm.eb.business.forecast.QueryService.getInstance()
                .queryCurrData(this.modelId, this.datasetId, null, queryDim, Collections.emptyMap());
        // An empty query result stops this combination with the same message the record path
        // writes as a failure reason.
        if (MapUtils.isEmpty(bgCellMap)) {
            throw new KDBizException(ResManager.loadKDString("没有足够的样本数据进行训练，请检查预测参数和用户数据权限。",
                    "ForecastService_14", "epm-eb-bcs"));
        }

        // 查询预测因素数据（用于多因素预测）
        Map<String, List<Double>> localFactorDataMap = Collections.emptyMap();
        List<PredFactor> validFactorList = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(factors)) {
            // Factor data is read fresh for each combination and only factors with sample data are
            // kept. Unlike the record path, factors are not compared with the combination's
            // members.
            localFactorDataMap = queryFactorDataForApi(factors, periodList, periodNumSet, predLength);
            // 过滤掉没有数据的因素
            final Map<String, List<Double>> _localFactorDataMap = localFactorDataMap;
            validFactorList = factors.stream()
                    .filter(f -> _localFactorDataMap.containsKey(f.getHashId()))
                    .collect(Collectors.toList());
        }

        // 构建请求数据
        String targetCol = "A" + sampleDimMap.get(SysDimensionEnum.Account.getNumber());
        List<String> columns = Lists.newArrayList("index", targetCol);
        // 使用 validFactorList 中的因素（只包含有数据的因素）
        List<String> factorNumberList = validFactorList.stream()
                .map(k -> "A" + k.getHashId())
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(factorNumberList)) {
            columns.addAll(factorNumberList);
        }
        // 构建 metadata（使用 validFactorList 和 factorNumberList）
        final List<PredFactor> _validFactorList = validFactorList;
        List<JSONObject> fieldList = columns.stream().map(e -> {
            JSONObject jo = new JSONObject();
            jo.put("fieldKey", e);
            if (e.startsWith("A")) {
                String hashId = e.substring("A".length());
                _validFactorList.stream()
                        .filter(f -> f.getHashId().equals(hashId))
                        .findFirst()
                        .ifPresent(f -> jo.put("fieldName", f.getName()));
            }
            return jo;
        }).collect(Collectors.toList());
        JSONObject field = new JSONObject();
        field.put("fieldList", fieldList);
        JSONObject bizParamsJo = new JSONObject();
        bizParamsJo.put("metadata", field);

        // 构建数据集
        int periodLen = periodList.size();
        int sampleLength = periodLen - predLength;
        List<List<Object>> dataset = new ArrayList<>(periodLen);
        List<List<Object>> futureDataset = new ArrayList<>(periodLen);
        boolean hasData = false;
        int indexCount = 0;

        for (Member mem : periodList) {
            indexCount++;
            // 使用 validFactorList 的大小
            List<Object> rowList = new ArrayList<>(3 + _validFactorList.size());
            String bpNumber = mem.getNumber();
            Date date = PredictHelper.periodNumberToDate(bpNumber);
            // 第1列:索引
            rowList.add(DateFormatUtils.ISO_DATE_FORMAT.format(date));

            // 构建因素值列表（行）
            List<Object> factorValues = new ArrayList<>(_validFactorList.size());
            for (PredFactor factor : _validFactorList) {
                List<Double> factorDataList = localFactorDataMap.get(factor.getHashId());
                Double factorVal = null;
                // Factor values line up with periods by 1-based index, and a short or empty list
                // gives null.
                if (CollectionUtils.isNotEmpty(factorDataList) && indexCount <= factorDataList.size()) {
                    factorVal = factorDataList.get(indexCount - 1);
                }
                factorValues.add(factorVal);
            }

            if (indexCount > sampleLength) {
                // 预测部分
                rowList.add(null);
                rowList.addAll(factorValues);
                futureDataset.add(rowList);
            } else {
                // 样本部分
                Map<String, String> queryCellMap = new HashMap<>(sampleDimMap);
                queryCellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpNumber);
                // The target cell is read with null as the data unit and no unusual-period filter.
                // The record path passes the target's unit and unusual list.
                Object cellValue = kd.epm.eb.business.forecast.QueryService.getInstance().getCellValue(modelCache,
                        queryCellMap, sortedDimList, bgCellMap, null);
                if (cellValue != null) {
                    BigDecimal valueObj;
                    if (cellValue instanceof Long) {
                        valueObj = BigDecimal.valueOf((Long) cellValue);
                    } else {
                        valueObj = (BigDecimal) cellValue;
                    }
                    rowList.add(valueObj.doubleValue());
                    hasData = true;
                } else {
                    rowList.add(null);
                }
                // 添加因素值（与样本数据同一行）
                rowList.addAll(factorValues);
                dataset.add(rowList);
            }
        }

        // At least one sample value is required before a request is sent.
        if (!hasData) {
            throw new KDBizException(ResManager.loadKDString("没有足够的样本数据进行训练，请检查预测参数和用户数据权限。",
                    "ForecastService_14", "epm-eb-bcs"));
        }

        // 构建scheme
        JSONObject scheme = new JSONObject();
        scheme.put("ftimefield", "index");
        scheme.put("ftargetfield", Lists.newArrayList(targetCol));
        scheme.put("ftimegranularity", getTimeGranularity(periodType));
        scheme.put("fpredictlength", predLength);
        // 使用 factorNumberList（只包含有数据的因素）而非原始 columns
        scheme.put("ffeaturefield", factorNumberList);
        // This scheme uses fixed settings: mean filling, no seasonality or holiday features, and
        // all configured models in a single merged request, even when only one model is
        // configured.
        scheme.put("fnanfill", "mean");
        scheme.put("fseasonal", false);
        scheme.put("fholiday", false);
        scheme.put("freturndata",
                Lists.newArrayList("evaluation", "confidence", "corr", "fitval", "pred", "actpred", "selectedfactors"));
        // 设置多模型融合预测参数
        List<String> configModels = getConfigModels();
        scheme.put("falgorithm", configModels);
        scheme.put("fmerge", true);

        // 构建请求体
        bizParamsJo.put("dataset", dataset);
        bizParamsJo.put("futureDataset", futureDataset);
        bizParamsJo.put("scheme", scheme);

        // 发起预测请求（多模型融合预测）
        String requestId = RequestContext.get().getTenantId() + GlobalIdUtil.genGlobalLongId();
        IPredictDataService predictService = PredictDataServiceFactory.getInstance();
        ResultModel startResult = predictService.startPredictService(bizParamsJo, requestId);
        // The call fails if the status is false or the echoed id differs, and the service's
        // message is included.
        if (!startResult.getStatus() || !requestId.equals(startResult.getData().getString("requestId"))) {
            throw new KDBizException(ResManager.loadResFormat("调用预测服务失败:%1$s",
                    "ForecastService_19", "epm-eb-bcs", startResult.getMessage()));
        }

        // 等待预测结果
        int maxRetry = 60;
        int retryCount = 0;
        // 首次轮询前等待4s
        Thread.sleep(4000);
        while (retryCount < maxRetry) {
            // 查询状态
            ResultModel statusResult = predictService.queryPredictServiceStatus(requestId);
            JSONObject statusData = statusResult.getData();
            if (statusResult.getStatus() && statusData.getInteger("status") == 20) {
                // 预测完成，获取结果
                ResultModel resultData = predictService.queryPredictServiceData(requestId);
                if (resultData.getStatus() != null && resultData.getStatus() && resultData.getData() != null) {
                    return parsePredictResult(resultData, periodType);
                }
                throw new KDBizException(ResManager.loadKDString("查询预测结果失败。",
                        "ForecastService_16", "epm-eb-bcs"));
            } else if (statusResult.getStatus() && statusData.getInteger("status") == 30) {
                throw new KDBizException(ResManager.loadResFormat("预测失败: %1$s",
                        "ForecastService_17", "epm-eb-bcs", statusData.getString("failMsg")));
            } else if (statusResult.getStatus()) {
                // 继续等待
                retryCount++;
                Thread.sleep(2000); // 每2s轮询一次
            } else {
                // A failed status query ends the wait at once instead of retrying.
                throw new KDBizException(ResManager.loadResFormat("查询预测状态失败: %1$s",
                        "ForecastService_24", "epm-eb-bcs", statusResult.getMessage()));
            }
        }

        // After the last retry the call gives up with a timeout error.
        throw new RuntimeException(ResManager.loadKDString("预测超时", "ForecastService_20", "epm-eb-bcs"));
    }

    /**
     * 查询预测因素数据（用于API doPredict的多因素预测）
     *
     * @param factors      预测因素列表
     * @param periodList   期间列表（样本区+预测区）
     * @param periodNumSet 期间编号集合
     * @param predLength   预测长度
     * @return key=因素hashId，value=数据列表
     */
    private Map<String, List<Double>> queryFactorDataForApi(List<PredFactor> factors, List<Member> periodList,
                                                            Set<String> periodNumSet, int predLength) {
        // Works like queryFactorData but writes nothing to the instance. It always reads base
        // data, skips the dimension and view checks, uses a data unit of one and applies no
        // unusual periods.
        Map<String, List<Double>> resultMap = new HashMap<>(factors.size());
        // 记录哪些因素被排除（周期无法对齐的）
        Set<String> excludeFactors = new HashSet<>(factors.size());
        String firstPeriodNum = periodList.get(0).getNumber();
        String lastPeriodNum = periodList.get(periodList.size() - 1).getNumber();

        log.info("{} queryFactorDataForApi factors:{} periodRange:[{},{}]",
                LOG_PREFIX, factors.size(), firstPeriodNum, lastPeriodNum);

        // 构建查询DTO
        List<QueryDto> factorDtoList = new ArrayList<>(factors.size());
        for (PredFactor factor : factors) {
            long fModelId = IDUtils.toLong(factor.getModel());
            long fDatasetId = IDUtils.toLong(factor.getDataset());

            IModelCacheHelper factorModelCache = ModelCacheContext.getOrCreate(fModelId);
            // 期间范围校验
            Member firstPeriodMember = factorModelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, firstPeriodNum);
            Member lastPeriodMember = factorModelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, lastPeriodNum);
            // A factor whose model lacks the first or last period is logged and excluded, as in
            // the record path.
            if (firstPeriodMember == null || lastPeriodMember == null) {
                log.warn("{} factor:{} hashId:{} modelId:{} datasetId:{} period not found: first={} last={}, excluded",
                        LOG_PREFIX, factor.getName(), factor.getHashId(), fModelId, fDatasetId,
                        firstPeriodMember == null ? "null" : firstPeriodMember.getNumber(),
                        lastPeriodMember == null ? "null" : lastPeriodMember.getNumber());
                excludeFactors.add(factor.getHashId());
                continue;
            }

            // 解析维度视图和成员配置
            Map<String, Long> viewMap = PredictHelper.getViewMap(factor.getDimView());
            Map<String, String> memberInfo = PredictHelper.json2Map(factor.getDimConf());
            // Configured members are expanded by scope the same way as in queryFactorData, into
            // one set per dimension.
            Map<String, Set<String>> queryDim = memberInfo.entrySet().stream().collect(Collectors.toMap(
                    Map.Entry::getKey, v -> {
                        List<MemberDto> memberDtos = JSON.parseArray(v.getValue(), MemberDto.class);
                        if (CollectionUtils.isNotEmpty(memberDtos)) {
                            String dimNumber = v.getKey();
                            Long viewId = viewMap.get(dimNumber);
                            Set<String> memberNumbers = new HashSet<>();
                            for (MemberDto memberDto : memberDtos) {
                                int scope = RangeEnum.ONLY.getIndex();
                                try {
                                    scope = Integer.parseInt(memberDto.getScope());
                                } catch (Exception e) {
                                    // ignore
                                }
                                if (scope == RangeEnum.ONLY.getIndex()) {
                                    memberNumbers.add(memberDto.getNumber());
                                } else {
                                    List<Member> expanded = factorModelCache.getMember(dimNumber, viewId, memberDto.getNumber(), scope);
                                    if (CollectionUtils.isNotEmpty(expanded)) {
                                        expanded.forEach(m -> memberNumbers.add(m.getNumber()));
                                    } else {
                                        memberNumbers.add(memberDto.getNumber());
                                    }
                                }
                            }
                            return memberNumbers;
                        }
                        return Collections.emptySet();
                    }, (o1, o2) -> {
                        o2.addAll(o1);
                        return o2;
                    }));
            // The period filter is replaced by the shared period set, so every factor covers the
            // same span.
            queryDim.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumSet);

            // 打印查询维度，便于定位问题
            log.info("{} queryFactorDataForApi factor:{} hashId:{} modelId:{} datasetId:{} queryDim:{}",
                    LOG_PREFIX, factor.getName(), factor.getHashId(), fModelId, fDatasetId, queryDim);

            // The shared DTO list goes to getQueryDto here. The same call after the query finds
            // this factor's results.
            QueryDto queryDto = QueryDtoHelper.getQueryDto(fModelId, fDatasetId, viewMap, factorDtoList);
            QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
        }

        // If every factor was excluded, nothing is queried and an empty map is returned.
        if (CollectionUtils.isEmpty(factorDtoList)) {
            log.warn("{} queryFactorDataForApi factorDtoList is empty, all factors excluded:{}", LOG_PREFIX, excludeFactors);
            return resultMap;
        }

        // 查询因素数据
        log.info("{} queryFactorDataForApi start queryBaseData, factorDtoList size:{}", LOG_PREFIX, factorDtoList.size());
        QueryService.getInstance().queryBaseData(factorDtoList, null);

        // 构建每个因素的数据列表
        int periodLen = periodList.size();
        int sampleLength = periodLen - predLength;

        for (PredFactor factor : factors) {
            if (excludeFactors.contains(factor.getHashId())) {
                continue;
            }

            long fModelId = IDUtils.toLong(factor.getModel());
            long fDatasetId = IDUtils.toLong(factor.getDataset());
            Map<String, Long> viewMap = PredictHelper.getViewMap(factor.getDimView());
            Map<String, String> memberInfo = PredictHelper.json2Map(factor.getDimConf());

            IModelCacheHelper fModelCache = ModelCacheContext.getOrCreate(fModelId);
            List<Dimension> fDimList = fModelCache.getDimensionList(fDatasetId);
            List<String> fSortedDimList = fDimList.stream().map(Dimension::getNumber).collect(Collectors.toList());

            // 展开维度成员
            Map<String, Set<String>> expandedDimMembers = new HashMap<>();
            memberInfo.forEach((dimNumber, memberJson) -> {
                List<MemberDto> memberDtos = JSON.parseArray(memberJson, MemberDto.class);
                Set<String> memberNumbers = new HashSet<>();
                if (CollectionUtils.isNotEmpty(memberDtos)) {
                    for (MemberDto memberDto : memberDtos) {
                        int scope = RangeEnum.ONLY.getIndex();
                        try {
                            scope = Integer.parseInt(memberDto.getScope());
                        } catch (Exception e) {
                            // ignore
                        }
                        if (scope == RangeEnum.ONLY.getIndex()) {
                            memberNumbers.add(memberDto.getNumber());
                        } else {
                            Long viewId = viewMap.get(dimNumber);
                            List<Member> expanded = fModelCache.getMember(dimNumber, viewId, memberDto.getNumber(), scope);
                            if (CollectionUtils.isNotEmpty(expanded)) {
                                expanded.forEach(m -> memberNumbers.add(m.getNumber()));
                            } else {
                                memberNumbers.add(memberDto.getNumber());
                            }
                        }
                    }
                }
                if (memberNumbers.isEmpty()) {
                    // A dimension with no members is fixed to its none member, so combinations
                    // still name it.
                    memberNumbers.add(fModelCache.getDimension(dimNumber).getNoneNumber());
                }
                expandedDimMembers.put(dimNumber, memberNumbers);
            });

            // 获取查询结果
            QueryDto queryDto = QueryDtoHelper.getQueryDto(fModelId, fDatasetId, viewMap, factorDtoList);
            Map<MembersKey, BGCell> bgCellMap = queryDto.getQueryResult();
            log.info("{} queryFactorDataForApi factor:{} hashId:{} bgCellMap size:{} expandedDimMembers:{}",
                    LOG_PREFIX, factor.getName(), factor.getHashId(), bgCellMap == null ? 0 : bgCellMap.size(), expandedDimMembers);

            List<Double> dataList = new ArrayList<>(periodLen);
            boolean hasFactorData = false;
            int idx = 0;
            for (Member mem : periodList) {
                idx++;
                String bpNumber = mem.getNumber();
                BigDecimal sumValue = null;
                List<Map<String, String>> dimCombinations = buildDimCombinations(expandedDimMembers, fSortedDimList);
                for (Map<String, String> combination : dimCombinations) {
                    // An empty unusual set and a unit of one: factor cells are summed as
                    // getCellValue returns them with that unit.
                    BigDecimal val = getValue(bpNumber, combination, Collections.emptySet(), bgCellMap,
                            fModelCache, fSortedDimList, BigDecimal.ONE);
                    if (val != null) {
                        sumValue = sumValue == null ? val : sumValue.add(val);
                    }
                }
                if (sumValue != null) {
                    dataList.add(sumValue.doubleValue());
                    if (idx <= sampleLength) {
                        hasFactorData = true;
                    }
                } else {
                    dataList.add(null);
                }
            }

            // 只有因素在样本区有数据时才添加到结果中
            if (hasFactorData) {
                resultMap.put(factor.getHashId(), dataList);
                log.info("{} factor:{} hashId:{} hasData:true dataSize:{}",
                        LOG_PREFIX, factor.getName(), factor.getHashId(), dataList.size());
            } else {
                log.warn("{} factor:{} hashId:{} hasData:false, sampleLength:{}, dataList:{}",
                        LOG_PREFIX, factor.getName(), factor.getHashId(), sampleLength, dataList);
            }
        }

        return resultMap;
    }

    /**
     * 解析预测结果（转换为PredModel对象）
     *
     * @param resultData 预测结果数据
     * @param periodType 时间粒度类型
     * @return 解析后的预测结果对象（PredModel）
     */
    private PredModel parsePredictResultModel(ResultModel resultData, BgPeriodHelper.PeriodType periodType) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Values are rounded to at most four decimals. Example: 1.234567 formats as "1.2346" and
        // parses back as 1.2346.
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        // A missing period type falls back to 4, which getTimeGranularity also maps to "fmonth".
        int periodTypeInt = periodType != null ? periodType.getType() : 4;
        // 解析 py 返回的 data
        JSONObject data = resultData.getData();
        // 1.获取facttime
        List<String> fActTime = JSONArray.parseArray(data.getString("facttime"), String.class);
        // 2.获取fpredtime
        List<String> fPredTime = JSONArray.parseArray(data.getString("fpredtime"), String.class);
        // 3.获取fpreddetail
        List<JSONObject> fPredDetail = JSONArray.parseArray(data.getString("fpreddetail"), JSONObject.class);
        // 4.从fpreddetail中获取ftargetfield
        Optional<JSONObject> fPredDetailField = fPredDetail.stream()
                .filter(e -> "".equals(e.getString("ftargetfield")) ||
                        "value".equals(e.getString("ftargetfield")) || e.getString("ftargetfield") != null)
                .findFirst();

        if (!fPredDetailField.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("未找到融合模型预测结果", "ForecastService_21",
                    "epm-eb-bcs"));
        }

        JSONObject targetDetail = fPredDetailField.get();
        PredModel predModel = new PredModel();
        predModel.setPeriodType(periodTypeInt);
        predModel.setStatus(ForecastConstants.Status.SUCCESS.getValue());

        // 1.样本日期
        List<Long> sampleIndexList = fActTime.stream().map(e -> {
            try {
                return sdf.parse(e).getTime();
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            }
        }).collect(Collectors.toList());
        predModel.setSampleIndexList(sampleIndexList);

        // 2.样本实际值
        JSONArray sampleDataJSON = targetDetail.getJSONArray("factpred");
        if (sampleDataJSON != null) {
            List<Double> sampleDataList = sampleDataJSON.stream()
                    .map(d -> Double.parseDouble(decimalFormat.format(d)))
                    .collect(Collectors.toList());
            predModel.setSampleDataList(sampleDataList);
        }

        // 3.预测日期
        List<Long> predIndexList = fPredTime.stream().map(e -> {
            try {
                return sdf.parse(e).getTime();
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            }
        }).collect(Collectors.toList());
        predModel.setPredIndexList(predIndexList);

        // 4.预测值
        List<Double> predList = targetDetail.getJSONArray("fpred")
                .stream().map(d -> Double.parseDouble(decimalFormat.format(d))).collect(Collectors.toList());
        predModel.setPredDataList(predList);

        // Each metric left empty by the service becomes the string "0".
        JSONObject fEvaluation = targetDetail.getJSONObject("ffitevaluation");
        if (fEvaluation != null) {
            predModel.setMae(fEvaluation.getDouble("mae") != null
                    ? decimalFormat.format(fEvaluation.getDouble("mae")) : "0");
            predModel.setMse(fEvaluation.getDouble("mse") != null
                    ? decimalFormat.format(fEvaluation.getDouble("mse")) : "0");
            predModel.setRmse(fEvaluation.getDouble("rmse") != null
                    ? decimalFormat.format(fEvaluation.getDouble("rmse")) : "0");
            predModel.setR2(fEvaluation.getDouble("r2") != null
                    ? decimalFormat.format(fEvaluation.getDouble("r2")) : "0");
        }

        // fconfidence: [[0.9, 1], [1.1, 1.2]] 有多少期数据就包含多长数据
        JSONArray confidence = targetDetail.getJSONArray("fconfidence");
        // Each confidence entry is a [low, high] pair. Entries without exactly two values are
        // skipped, so the bound lists may be shorter than the prediction list.
        if (confidence != null && confidence.size() > 0) {
            List<Double> confidenceStartList = new ArrayList<>(confidence.size());
            List<Double> confidenceEndList = new ArrayList<>(confidence.size());
            confidence.forEach(v -> {
                // [0.9, 1]
                JSONArray sub = ((JSONArray) v);
                if (sub.size() == 2) {
                    confidenceStartList.add(Double.parseDouble(decimalFormat.format(sub.getDouble(0))));
                    confidenceEndList.add(Double.parseDouble(decimalFormat.format(sub.getDouble(1))));
                }
            });
            predModel.setConfidenceMinList(confidenceStartList);
            predModel.setConfidenceMaxList(confidenceEndList);
        }

        // 7.生成拟合日期时间戳（基于样本日期，去掉第一期）
        if (CollectionUtils.isNotEmpty(sampleIndexList)) {
            // Fit dates are generated from the first sample date, one per sample period, and the
            // first is dropped. Example: 12 sample dates give 11 fit dates, starting at the second
            // period.
            long fitStartPoint = sampleIndexList.get(0);
            List<Long> fitIndexList = PredictHelper.buildTimeList(fitStartPoint, sampleIndexList.size(), periodTypeInt);
            fitIndexList.remove(0);
            predModel.setFitIndexList(fitIndexList);
        }

        // 8.拟合数据
        JSONArray fitDataJSONArray = targetDetail.getJSONArray("ffitval");
        if (fitDataJSONArray != null) {
            List<Double> fitDataList = fitDataJSONArray.stream()
                    .map(d -> Double.parseDouble(decimalFormat.format(d)))
                    .collect(Collectors.toList());
            // The first fitted value is dropped too, so fit values stay aligned with the fit
            // dates.
            fitDataList.remove(0);
            predModel.setFitDataList(fitDataList);
        }

        // 9.相关性结果
        JSONObject corr = targetDetail.getJSONObject("fcorr");
        if (corr != null && corr.size() > 0) {
            List<JSONObject> corrList = new ArrayList<>(corr.size());
            // Each correlation entry becomes {num, value}, in the JSON object's key order.
            Iterator<Map.Entry<String, Object>> iterator = corr.entrySet().iterator();
            while (iterator.hasNext()) {
                JSONObject corrObj = new JSONObject();
                Map.Entry<String, Object> entry = iterator.next();
                corrObj.fluentPut("num", entry.getKey())
                        .fluentPut("value", entry.getValue());
                corrList.add(corrObj);
            }
            predModel.setCorrList(corrList);
        }

        // 10.影响因素
        JSONArray fselectedfactors = targetDetail.getJSONArray("fselectedfactors");
        if (fselectedfactors != null && fselectedfactors.size() > 0) {
            List<Map<String, Object>> selectedfactorsList = new ArrayList<>(fselectedfactors.size());
            for (int i = 0; i < fselectedfactors.size(); i++) {
                JSONObject factorObj = fselectedfactors.getJSONObject(i);
                Map<String, Object> factorMap = new LinkedHashMap<>();
                factorMap.put("feature_name", factorObj.getString("feature_name"));
                factorMap.put("importance", factorObj.getDouble("importance"));
                // period和value是JSON字符串，需要解析
                factorMap.put("period", JSONArray.parseArray(factorObj.getString("period"), String.class));
                factorMap.put("value", JSONArray.parseArray(factorObj.getString("value"), Double.class));
                selectedfactorsList.add(factorMap);
            }
            predModel.setFselectedfactors(selectedfactorsList);
        }

        return predModel;
    }

    /**
     * 解析预测结果（基于py服务返回结果，用于API doPredict）
     *
     * @param resultData      预测结果数据
     * @param periodType      时间粒度类型
     * @return 解析后的预测结果Map
     */
    private Map<String, Object> parsePredictResult(ResultModel resultData, BgPeriodHelper.PeriodType periodType) {
        // The parsed model is wrapped under the key "predModel". The caller adds the combination
        // keys to the same map.
        PredModel predModel = parsePredictResultModel(resultData, periodType);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("predModel", predModel);
        return result;
    }

    private String getTimeGranularity(BgPeriodHelper.PeriodType periodType) {
        // Maps the period type to the service's granularity names: 1 is year, 2 half-year, 3
        // quarter, 7 week, 8 date. Type 4, null and any other type give month.
        if (periodType == null || periodType.getType() == 4) {
            return "fmonth";
        } else if (periodType.getType() == 1) {
            return "fyear";
        } else if (periodType.getType() == 2) {
            return "fhalf_year";
        } else if (periodType.getType() == 3) {
            return "fquarter";
        } else if (periodType.getType() == 7) {
            return "fweek";
        } else if (periodType.getType() == 8) {
            return "fdate";
        } else {
            return "fmonth";
        }
    }

}
