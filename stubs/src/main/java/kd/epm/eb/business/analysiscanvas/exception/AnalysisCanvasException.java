// Stand-in for the budgeting app's canvas exception.
package kd.epm.eb.business.analysiscanvas.exception;

public class AnalysisCanvasException extends RuntimeException {

    public AnalysisCanvasException(String message) {
        super(message);
    }
}
