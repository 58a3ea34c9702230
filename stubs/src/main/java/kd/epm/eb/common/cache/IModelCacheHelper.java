// Stand-in for the budgeting app's model cache: a model's dimensions and members.
package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

public interface IModelCacheHelper {

    List<Dimension> getDimensionList(Long datasetId);

    Map<String, Dimension> getDimensionMap(Long datasetId);

    Dimension getDimension(String number);

    Member getMember(String dimNumber, Long viewId, String number);

    List<Member> getMember(String dimNumber, Long viewId, String number, int scope);

    List<Member> getMemberBetween(String dimNumber, String startNumber, String endNumber, boolean inclusive);

    Member getMemberOffset(String dimNumber, String number, int offset);
}
