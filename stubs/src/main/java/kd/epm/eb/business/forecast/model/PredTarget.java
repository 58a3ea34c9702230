// Stand-in for the budgeting app's forecast target: a cell to predict. number, sampleNumber,
// dimView and unPeriodNumber are JSON texts (dimension to member, dimension to view id, a list of
// periods to leave out).
package kd.epm.eb.business.forecast.model;

public class PredTarget {

    private String hashId;

    private String name;

    private String number;

    private String sampleNumber;

    private String dimView;

    private String unPeriodNumber;

    private String dataUnit;

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSampleNumber() {
        return sampleNumber;
    }

    public void setSampleNumber(String sampleNumber) {
        this.sampleNumber = sampleNumber;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public String getUnPeriodNumber() {
        return unPeriodNumber;
    }

    public void setUnPeriodNumber(String unPeriodNumber) {
        this.unPeriodNumber = unPeriodNumber;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }
}
