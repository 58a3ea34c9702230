// Stand-in for the budgeting app's sandbox service. The sandbox's cells live in the model
// caches, so a sandbox is known by its id alone.
package kd.epm.eb.business.analysiscanvas;

import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

public class AnalysisCanvasBoxService {

    private static final AnalysisCanvasBoxService instance = new AnalysisCanvasBoxService();

    public static AnalysisCanvasBoxService getInstance() {
        return instance;
    }

    public AnalysisCanvasBox load(Long sandboxId) {
        return new AnalysisCanvasBox(sandboxId);
    }
}
