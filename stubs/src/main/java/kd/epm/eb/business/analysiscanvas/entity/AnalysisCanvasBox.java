// Stand-in for the budgeting app's canvas sandbox: a copy of a model's data that a forecast may
// read and write instead of the model's own cells.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasBox {

    private final Long id;

    public AnalysisCanvasBox(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
