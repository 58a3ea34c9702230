// Stand-in for the budgeting app's forecast of one cell series: samples, fit, predicted values
// (with their times in epoch millis), evaluation, confidence and correlations, and for write-back
// the cell's members, views, data unit and predicted period numbers.
package kd.epm.eb.business.forecast.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class PredModel {

    private List<Long> sampleIndexList;

    private List<Double> sampleDataList;

    private List<Long> fitIndexList;

    private List<Double> fitDataList;

    private List<Long> predIndexList;

    private List<String> predIndexNumberList;

    private List<Double> predDataList;

    private List<Double> confidenceMinList;

    private List<Double> confidenceMaxList;

    private String mae;

    private String mse;

    private String rmse;

    private String r2;

    private List<JSONObject> corrList;

    private List<Map<String, Object>> fselectedfactors;

    private int periodType;

    private Map<String, Long> dimViewMap;

    private List<String> members;

    private String dataUnit;

    private String status;

    public List<Long> getSampleIndexList() {
        return sampleIndexList;
    }

    public void setSampleIndexList(List<Long> sampleIndexList) {
        this.sampleIndexList = sampleIndexList;
    }

    public List<Double> getSampleDataList() {
        return sampleDataList;
    }

    public void setSampleDataList(List<Double> sampleDataList) {
        this.sampleDataList = sampleDataList;
    }

    public List<Long> getFitIndexList() {
        return fitIndexList;
    }

    public void setFitIndexList(List<Long> fitIndexList) {
        this.fitIndexList = fitIndexList;
    }

    public List<Double> getFitDataList() {
        return fitDataList;
    }

    public void setFitDataList(List<Double> fitDataList) {
        this.fitDataList = fitDataList;
    }

    public List<Long> getPredIndexList() {
        return predIndexList;
    }

    public void setPredIndexList(List<Long> predIndexList) {
        this.predIndexList = predIndexList;
    }

    public List<String> getPredIndexNumberList() {
        return predIndexNumberList;
    }

    public void setPredIndexNumberList(List<String> predIndexNumberList) {
        this.predIndexNumberList = predIndexNumberList;
    }

    public List<Double> getPredDataList() {
        return predDataList;
    }

    public void setPredDataList(List<Double> predDataList) {
        this.predDataList = predDataList;
    }

    public List<Double> getConfidenceMinList() {
        return confidenceMinList;
    }

    public void setConfidenceMinList(List<Double> confidenceMinList) {
        this.confidenceMinList = confidenceMinList;
    }

    public List<Double> getConfidenceMaxList() {
        return confidenceMaxList;
    }

    public void setConfidenceMaxList(List<Double> confidenceMaxList) {
        this.confidenceMaxList = confidenceMaxList;
    }

    public String getMae() {
        return mae;
    }

    public void setMae(String mae) {
        this.mae = mae;
    }

    public String getMse() {
        return mse;
    }

    public void setMse(String mse) {
        this.mse = mse;
    }

    public String getRmse() {
        return rmse;
    }

    public void setRmse(String rmse) {
        this.rmse = rmse;
    }

    public String getR2() {
        return r2;
    }

    public void setR2(String r2) {
        this.r2 = r2;
    }

    public List<JSONObject> getCorrList() {
        return corrList;
    }

    public void setCorrList(List<JSONObject> corrList) {
        this.corrList = corrList;
    }

    public List<Map<String, Object>> getFselectedfactors() {
        return fselectedfactors;
    }

    public void setFselectedfactors(List<Map<String, Object>> fselectedfactors) {
        this.fselectedfactors = fselectedfactors;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public Map<String, Long> getDimViewMap() {
        return dimViewMap;
    }

    public void setDimViewMap(Map<String, Long> dimViewMap) {
        this.dimViewMap = dimViewMap;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
