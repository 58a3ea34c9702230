// Stand-in for the budgeting app's forecast result: one target cell of a record under one result
// tag (a model, or the merged models), with its request to the prediction server, its status (a
// ForecastConstants.Status value) and, once done, its forecast. members holds the cell's members
// in dimension order without the period, comma separated; autoWrite is "true" or "false".
package kd.epm.eb.business.forecast.entity;

import kd.epm.eb.business.forecast.model.PredModel;

public class PredictResult {

    private Long id;

    private Long recordId;

    private Long dimHash;

    private String resultTag;

    private String requestId;

    private String status;

    private String reason;

    private PredModel predModel;

    private String account;

    private String autoWrite;

    private Integer periodType;

    private String factorName;

    private String dimView;

    private String members;

    private String dataUnit;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getDimHash() {
        return dimHash;
    }

    public void setDimHash(Long dimHash) {
        this.dimHash = dimHash;
    }

    public String getResultTag() {
        return resultTag;
    }

    public void setResultTag(String resultTag) {
        this.resultTag = resultTag;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public PredModel getPredModel() {
        return predModel;
    }

    public void setPredModel(PredModel predModel) {
        this.predModel = predModel;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAutoWrite() {
        return autoWrite;
    }

    public void setAutoWrite(String autoWrite) {
        this.autoWrite = autoWrite;
    }

    public Integer getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Integer periodType) {
        this.periodType = periodType;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }
}
