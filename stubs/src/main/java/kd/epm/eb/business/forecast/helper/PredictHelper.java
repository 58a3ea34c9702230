// Stand-in for the budgeting app's forecast helper: JSON texts to maps, cell hashes, data units,
// and the conversions between period numbers and times (epoch millis at the period's first day,
// in the JVM's time zone).
package kd.epm.eb.business.forecast.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

import org.apache.commons.lang3.StringUtils;

public class PredictHelper {

    /**
     * The entries of a JSON object. Nested arrays and objects stay JSON texts and whole numbers
     * become Long. A blank text gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> json2Map(String json) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(json)) {
            JSON.parseObject(json).forEach((key, value) -> map.put(key, value instanceof JSON
                    ? ((JSON) value).toJSONString()
                    : value instanceof Integer ? Long.valueOf((Integer) value) : value));
        }
        return (Map<String, T>) map;
    }

    /**
     * Dimension number to view id.
     */
    public static Map<String, Long> getViewMap(String json) {
        Map<String, Long> viewMap = new LinkedHashMap<>();
        json2Map(json).forEach((dim, viewId) -> viewMap.put(dim, viewId == null ? null : IDUtils.toLong(viewId)));
        return viewMap;
    }

    /**
     * A stable hash of the cell's members, taken in the order of the dimensions.
     */
    public static Long calcDimHashId(List<Dimension> dimensions, Map<String, String> cell) {
        String members = dimensions.stream().map(dim -> dim.getNumber() + "=" + cell.get(dim.getNumber()))
                .collect(Collectors.joining(","));
        return UUID.nameUUIDFromBytes(members.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
    }

    public static BigDecimal getDataUnit(String dataUnit) {
        return StringUtils.isBlank(dataUnit) ? null : new BigDecimal(dataUnit.trim());
    }

    /**
     * The first day of the period.
     */
    public static Date periodNumberToDate(String number) {
        BgPeriodHelper.PeriodType period = BgPeriodHelper.parse(number);
        LocalDate date = period.getType() == 8
                ? LocalDate.of(period.getYear(), period.getIndex() / 100, period.getIndex() % 100)
                : step(LocalDate.of(period.getYear(), 1, 1), period.getType(), period.getIndex() - 1);
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * size times, one period apart, from the start.
     */
    public static List<Long> buildTimeList(long start, int size, int periodType) {
        LocalDate first = toLocalDate(start);
        List<Long> times = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            times.add(step(first, periodType, i).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        return times;
    }

    /**
     * The number of the period of that type each time falls in.
     */
    public static List<String> transTime2PeriodNumber(List<Long> times, int periodType) {
        return times.stream().map(time -> {
            LocalDate date = toLocalDate(time);
            String year = "FY" + date.getYear();
            int month = date.getMonthValue();
            switch (periodType) {
                case 1:
                    return year;
                case 2:
                    return year + ".H" + ((month - 1) / 6 + 1);
                case 3:
                    return year + ".Q" + ((month - 1) / 3 + 1);
                case 7:
                    return String.format("%s.W%02d", year, (date.getDayOfYear() - 1) / 7 + 1);
                case 8:
                    return String.format("%s.D%02d%02d", year, month, date.getDayOfMonth());
                default:
                    return String.format("%s.M%02d", year, month);
            }
        }).collect(Collectors.toList());
    }

    private static LocalDate toLocalDate(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDate step(LocalDate date, int periodType, int count) {
        switch (periodType) {
            case 1:
                return date.plusYears(count);
            case 2:
                return date.plusMonths(6L * count);
            case 3:
                return date.plusMonths(3L * count);
            case 7:
                return date.plusWeeks(count);
            case 8:
                return date.plusDays(count);
            default:
                return date.plusMonths(count);
        }
    }
}
