// Stand-in for the master-data module's operator-group helper: the operator-group isolation filter of a bill.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Operator groups are kept in bd_operatorgroup: grouptype (e.g. "CGZ" purchase groups), org and an
 * entry "entryentity" of member users ("user"). Isolation is on when the application parameter
 * appParamKey of appId (installation-wide, org 0) is true.
 */
public final class OperatorGroupFilterHelper {
    private OperatorGroupFilterHelper() {
    }

    /** As getQFilterForShare with the fields "operatorgroup" and "operator". */
    public static QFilter getQFilter(String appId, String entityKey, String appParamKey, String operGrpType,
            String viewType, Long userId, List<Long> orgIds) {
        return getQFilterForShare(appId, entityKey, appParamKey, operGrpType, viewType, userId, orgIds,
                "operatorgroup", "operator");
    }

    /**
     * Null (no condition) while isolation is off. Otherwise "operatorGroupKey in (the groups of that
     * type, of the given orgs when there are any, that have the user as a member)". viewType and
     * operatorKey are not modelled.
     */
    public static QFilter getQFilterForShare(String appId, String entityKey, String appParamKey, String operGrpType,
            String viewType, Long userId, List<Long> orgIds, String operatorGroupKey, String operatorKey) {
        Object isolate = SystemParamServiceHelper.loadAppParameters(appId, 0L).get(appParamKey);
        if (!Boolean.parseBoolean(String.valueOf(isolate))) {
            return null;
        }
        QFilter groups = new QFilter("grouptype", "=", operGrpType).and("entryentity.user", "=", userId);
        if (orgIds != null && !orgIds.isEmpty()) {
            groups.and("org", "in", orgIds);
        }
        List<Object> groupIds = new ArrayList<>();
        for (DynamicObject group : QueryServiceHelper.query("bd_operatorgroup", "id", groups.toArray())) {
            groupIds.add(group.get("id"));
        }
        return new QFilter(operatorGroupKey, "in", groupIds);
    }
}
