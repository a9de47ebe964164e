/*
 * Resolves links between business partners, their users and suppliers through queries on the
 * partner-user table. One method goes from the current user to that user's partners, then to the
 * suppliers bound to them. The other groups each partner's enabled admin users.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴工具类：商务伙伴用户 bos_bizpartneruser（bizpartner 商务伙伴，user 用户，isadmin 管理员，enable 启用）
 */
public class BizPartnerUtil {

    /**
     * 当前用户所属商务伙伴的供应商：the suppliers (bd_supplier, by their bizpartner) of the partners
     * where the current user is an enabled partner user; empty when there are none.
     */
    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Object> bizPartnerIds = new ArrayList<>(2);
        // Only enabled partner-user rows count, and a user in two partners yields both partners.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner", filter.toArray())) {
            bizPartnerIds.add(row.get("bizpartner"));
        }
        List<Long> supplierIds = new ArrayList<>(4);
        // Returning early avoids an in-query with an empty list.
        if (bizPartnerIds.isEmpty()) {
            return supplierIds;
        }
        // A partner bound to several suppliers contributes each of them, and duplicates are not
        // removed.
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "id",
                new QFilter("bizpartner", "in", bizPartnerIds).toArray())) {
            supplierIds.add(supplier.getLong("id"));
        }
        return supplierIds;
    }

    /**
     * The enabled admin users of each partner, in the order the partner users were made; partners
     * without one are left out.
     */
    public static Map<Long, List<Long>> getEnableAdminSupplierUserIdsMapByBizPartner(Set<Long> bizPartnerIds) {
        // bizPartnerIds must not be null; its size only presizes the map.
        Map<Long, List<Long>> adminUserIds = new HashMap<>(bizPartnerIds.size());
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds).and("isadmin", "=", true).and("enable", "=", "1");
        // Sorting by id keeps each list in the creation order of the partner-user rows. The
        // HashMap itself has no order.
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner,user", filter.toArray(), "id")) {
            adminUserIds.computeIfAbsent(row.getLong("bizpartner"), k -> new ArrayList<>()).add(row.getLong("user"));
        }
        return adminUserIds;
    }
}
