// Stand-in for the budgeting app's forecast constants.
package kd.epm.eb.business.forecast;

public interface ForecastConstants {

    /**
     * The state of a forecast record or result: being sent, waiting for the prediction server,
     * done, or failed.
     */
    enum Status {
        DOING("1"),
        PREDICT("2"),
        SUCCESS("3"),
        FAIL("4");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
