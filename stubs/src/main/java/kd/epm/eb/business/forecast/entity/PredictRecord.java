// Stand-in for the budgeting app's forecast record: one forecast run over a model's dataset,
// with its canvas, its sandbox and its status (a ForecastConstants.Status value).
package kd.epm.eb.business.forecast.entity;

public class PredictRecord {

    private Long id;

    private Long model;

    private Long dataset;

    private Long canvasId;

    private Long sandboxId;

    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(Long sandboxId) {
        this.sandboxId = sandboxId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
