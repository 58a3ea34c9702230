// Stand-in for the budgeting app's influence factor: a series read from a model and dataset.
// dimView is a JSON text of dimension to view id, dimConf of dimension to a list of MemberDto.
package kd.epm.eb.business.forecast.model;

public class PredFactor {

    private String hashId;

    private String name;

    private Long model;

    private Long dataset;

    private String dimView;

    private String dimConf;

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

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public String getDimConf() {
        return dimConf;
    }

    public void setDimConf(String dimConf) {
        this.dimConf = dimConf;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }
}
