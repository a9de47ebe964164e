package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴工具类：商务伙伴用户 bos_bizpartneruser（bizpartner 商务伙伴，user 用户，isadmin 管理员，enable 启用）
 */
public class BizPartnerUtil {

    /**
     * The enabled admin users of each partner, in the order the partner users were made; partners
     * without one are left out.
     */
    public static Map<Long, List<Long>> getEnableAdminSupplierUserIdsMapByBizPartner(Set<Long> bizPartnerIds) {
        Map<Long, List<Long>> adminUserIds = new HashMap<>(bizPartnerIds.size());
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds).and("isadmin", "=", true).and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner,user", filter.toArray(), "id")) {
            adminUserIds.computeIfAbsent(row.getLong("bizpartner"), k -> new ArrayList<>()).add(row.getLong("user"));
        }
        return adminUserIds;
    }
}
