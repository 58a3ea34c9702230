// Stand-in for the budgeting app's model cache and cell storage: one model of the host data file,
// in memory. Cells are kept per dataset, for the model itself and for each of its sandboxes.
package kd.epm.eb.common.cache;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

public class ModelCache implements IModelCacheHelper {

    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();

    private final Map<Long, List<String>> datasets = new HashMap<>();

    /**
     * Sandbox id (0 for the model itself) to dataset id to the stored cells.
     */
    private final Map<Long, Map<Long, Map<MembersKey, BGCell>>> cells = new ConcurrentHashMap<>();

    ModelCache(JSONObject model) {
        for (JSONObject dim : model.getJSONArray("dimensions").toJavaList(JSONObject.class)) {
            List<Member> members = dim.getJSONArray("members").toJavaList(JSONObject.class).stream()
                    .map(m -> new Member(m.getString("number"), m.getString("parent")))
                    .collect(Collectors.toList());
            dimensions.put(dim.getString("number"), new Dimension(dim.getString("number"), dim.getString("name"),
                    dim.getString("noneNumber"), members));
        }
        for (JSONObject dataset : model.getJSONArray("datasets").toJavaList(JSONObject.class)) {
            datasets.put(dataset.getLong("id"), dataset.getJSONArray("dimensions").toJavaList(String.class));
        }
        loadCells(0L, model.getJSONArray("cells"));
        JSONArray sandboxes = model.getJSONArray("sandboxes");
        if (sandboxes != null) {
            sandboxes.toJavaList(JSONObject.class).forEach(box -> loadCells(box.getLong("id"), box.getJSONArray("cells")));
        }
    }

    private void loadCells(long sandboxId, JSONArray cellArray) {
        if (cellArray == null) {
            return;
        }
        for (JSONObject cell : cellArray.toJavaList(JSONObject.class)) {
            BigDecimal value = cell.getBigDecimal("value");
            // Whole numbers are stored as Long, others as BigDecimal, as the cells of the app are.
            Object stored = value.stripTrailingZeros().scale() <= 0 ? (Object) value.longValueExact() : value;
            long datasetId = cell.getLongValue("dataset");
            cellsOf(sandboxId, datasetId).put(keyOf(datasetId, cell.getJSONObject("members")), new BGCell(stored));
        }
    }

    private Map<MembersKey, BGCell> cellsOf(Long sandboxId, long datasetId) {
        return cells.computeIfAbsent(IDUtils.isNotEmptyLong(sandboxId) ? sandboxId : 0L, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(datasetId, k -> new ConcurrentHashMap<>());
    }

    /**
     * The key of the cell with these members (dimension number to member number).
     */
    private MembersKey keyOf(long datasetId, Map<String, ?> members) {
        return new MembersKey(datasets.get(datasetId).stream().map(dim -> (String) members.get(dim))
                .collect(Collectors.toList()));
    }

    /**
     * The dataset's cells whose members lie in every non-empty set of the query. With a sandbox,
     * its own cells stand in for the model's.
     */
    public Map<MembersKey, BGCell> query(long datasetId, Long sandboxId, Map<String, Set<String>> queryDim) {
        Map<MembersKey, BGCell> all = new HashMap<>(cellsOf(0L, datasetId));
        if (IDUtils.isNotEmptyLong(sandboxId)) {
            all.putAll(cellsOf(sandboxId, datasetId));
        }
        List<String> dims = datasets.get(datasetId);
        Map<MembersKey, BGCell> result = new HashMap<>();
        all.forEach((key, cell) -> {
            boolean match = IntStream.range(0, dims.size()).allMatch(i -> {
                Set<String> members = queryDim.get(dims.get(i));
                return members == null || members.isEmpty() || members.contains(key.get(i));
            });
            if (match) {
                result.put(key, cell);
            }
        });
        return result;
    }

    /**
     * Stores the value in the cell with these members, in the sandbox when its id is set.
     */
    public void write(long datasetId, Long sandboxId, Map<String, String> members, BigDecimal value) {
        cellsOf(sandboxId, datasetId).put(keyOf(datasetId, members), new BGCell(value));
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        return datasets.getOrDefault(datasetId, Collections.emptyList()).stream().map(dimensions::get)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        getDimensionList(datasetId).forEach(dim -> map.put(dim.getNumber(), dim));
        return map;
    }

    @Override
    public Dimension getDimension(String number) {
        return dimensions.get(number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        Dimension dim = dimensions.get(dimNumber);
        if (dim == null) {
            return null;
        }
        return dim.getMembers().stream().filter(m -> m.getNumber().equals(number)).findFirst().orElse(null);
    }

    /**
     * Scope 1 gives the member's children, scope 2 the member with all its descendants, any other
     * scope the member itself.
     */
    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int scope) {
        Member member = getMember(dimNumber, viewId, number);
        if (member == null) {
            return Collections.emptyList();
        }
        List<Member> result = new ArrayList<>();
        if (scope == RangeEnum.CHILDREN.getIndex()) {
            addChildren(dimensions.get(dimNumber), number, false, result);
        } else if (scope == RangeEnum.SELF_AND_DESCENDANTS.getIndex()) {
            result.add(member);
            addChildren(dimensions.get(dimNumber), number, true, result);
        } else {
            result.add(member);
        }
        return result;
    }

    private void addChildren(Dimension dim, String parentNumber, boolean deep, List<Member> result) {
        for (Member member : dim.getMembers()) {
            if (parentNumber.equals(member.getParentNumber())) {
                result.add(member);
                if (deep) {
                    addChildren(dim, member.getNumber(), true, result);
                }
            }
        }
    }

    /**
     * The periods of the start's period type from start to end, in file order.
     */
    @Override
    public List<Member> getMemberBetween(String dimNumber, String startNumber, String endNumber, boolean inclusive) {
        List<Member> periods = periodsLike(dimNumber, startNumber);
        int first = indexOf(periods, startNumber);
        int last = indexOf(periods, endNumber);
        if (first < 0 || last < 0) {
            return Collections.emptyList();
        }
        if (!inclusive) {
            first++;
            last--;
        }
        return first > last ? Collections.emptyList() : new ArrayList<>(periods.subList(first, last + 1));
    }

    /**
     * The period the offset away from the given one among the periods of its type, or null.
     */
    @Override
    public Member getMemberOffset(String dimNumber, String number, int offset) {
        List<Member> periods = periodsLike(dimNumber, number);
        int index = indexOf(periods, number);
        return index < 0 || index + offset < 0 || index + offset >= periods.size() ? null : periods.get(index + offset);
    }

    private List<Member> periodsLike(String dimNumber, String number) {
        int type = typeOf(number);
        return dimensions.get(dimNumber).getMembers().stream().filter(m -> typeOf(m.getNumber()) == type)
                .collect(Collectors.toList());
    }

    private static int typeOf(String number) {
        BgPeriodHelper.PeriodType periodType = BgPeriodHelper.parse(number);
        return periodType == null ? 0 : periodType.getType();
    }

    private static int indexOf(List<Member> members, String number) {
        return IntStream.range(0, members.size()).filter(i -> Objects.equals(members.get(i).getNumber(), number))
                .findFirst().orElse(-1);
    }
}
