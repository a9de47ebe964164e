/*
 * Answers which organisations the current user may see for an entity: every public method passes
 * an entity key and the "view" permission item to getPermissionOrgs. That method reads the user
 * from the request context and the app from the entity's metadata, then asks the permission
 * service. It returns the service's organisation list, or the ids of every bos_org row when the
 * permission covers all organisations.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限工具类：the organisations (bos_org) in which the current user holds a permission on an
 * entity.
 */
public class OrgUtil {

    /**
     * 查看权限项
     */
    private static final String PERM_VIEW = "view";

    private OrgUtil() {
    }

    /**
     * 用户有结算权限的组织：the organisations where the user may work with (view) the settlement
     * entity, e.g. pur_check.
     */
    public static List<Long> getHasSettlePermissionOrgs(String entityKey) {
        // Uses the view permission item, the same as getAllViewPermissionOrgs, so both give the
        // same list for the same entity.
        return getPermissionOrgs(entityKey, PERM_VIEW);
    }

    /**
     * 用户有查看权限的组织。
     */
    public static List<Long> getAllViewPermissionOrgs(String entityKey) {
        return getPermissionOrgs(entityKey, PERM_VIEW);
    }

    /**
     * 用户有采购权限的组织：the organisations where the user may work with (view) purchase orders.
     */
    public static List<Long> getUserHasAllPurPermissionOrgs() {
        return getPermissionOrgs("pur_order", PERM_VIEW);
    }

    /**
     * 用户有库存权限的组织：the organisations where the user may work with (view) purchase instocks.
     */
    public static List<Long> getUserHasAllInvPermissionOrgs() {
        return getPermissionOrgs("pur_instock", PERM_VIEW);
    }

    /**
     * 用户有结算权限的组织：the organisations where the user may work with (view) purchase invoices.
     */
    public static List<Long> getUserHasSettlePermissionOrgs() {
        return getHasSettlePermissionOrgs("pur_invoice");
    }

    /**
     * A permission held in every organisation gives the ids of all organisations.
     */
    private static List<Long> getPermissionOrgs(String entityKey, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        // The app id is taken from the entity's metadata because the permission service is asked
        // per application.
        String appId = EntityMetadataCache.getDataEntityType(entityKey).getAppId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityKey, permItem);
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        List<Long> orgIds = new ArrayList<>(16);
        // A null filter reads every bos_org row, so the list holds all organisations with no
        // condition on their state.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
