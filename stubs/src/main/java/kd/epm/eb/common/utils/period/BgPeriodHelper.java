// Stand-in for the budgeting app's period helper: reads a period number such as FY2024 (year),
// FY2024.H1 (half-year), FY2024.Q1 (quarter), FY2024.M01 (month), FY2024.W01 (week, 7-day steps
// from 1 January) or FY2024.D0315 (day).
package kd.epm.eb.common.utils.period;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BgPeriodHelper {

    private static final Pattern PERIOD = Pattern.compile("FY(\\d{4})(?:\\.([HQMWD])(\\d{1,4}))?");

    /**
     * The period type of the number, or null when it is no period number.
     */
    public static PeriodType parse(String number) {
        Matcher matcher = number == null ? null : PERIOD.matcher(number);
        if (matcher == null || !matcher.matches()) {
            return null;
        }
        int year = Integer.parseInt(matcher.group(1));
        if (matcher.group(2) == null) {
            return new PeriodType(1, year, 1);
        }
        int index = Integer.parseInt(matcher.group(3));
        int type = "HQM".indexOf(matcher.group(2)) + 2;
        if (type < 2) {
            type = "W".equals(matcher.group(2)) ? 7 : 8;
        }
        return new PeriodType(type, year, index);
    }

    public static class PeriodType {

        private final int type;

        private final int year;

        private final int index;

        PeriodType(int type, int year, int index) {
            this.type = type;
            this.year = year;
            this.index = index;
        }

        /**
         * 1 year, 2 half-year, 3 quarter, 4 month, 7 week, 8 day.
         */
        public int getType() {
            return type;
        }

        public int getYear() {
            return year;
        }

        /**
         * The number after the letter: the half, quarter, month or week, or MMdd for a day.
         */
        public int getIndex() {
            return index;
        }
    }
}
