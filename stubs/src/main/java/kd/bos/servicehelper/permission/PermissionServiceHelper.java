// Stand-in for the host platform: users' permission organisations per entity, kept in a registry
// that whoever plays the host fills.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static final Map<String, List<Long>> PERM_ORGS = new ConcurrentHashMap<>();

    /**
     * The organisations where the user holds the permission on the entity; a user with nothing
     * registered for the entity holds it everywhere. appId and permItemId are not modelled.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = PERM_ORGS.get(key(userId, entityNum));
        return orgs == null ? new HasPermOrgResult(true, null) : new HasPermOrgResult(false, orgs);
    }

    public static void setPermOrgs(long userId, String entityNum, List<Long> orgIds) {
        PERM_ORGS.put(key(userId, entityNum), orgIds);
    }

    public static void clear() {
        PERM_ORGS.clear();
    }

    private static String key(long userId, String entityNum) {
        return userId + "#" + entityNum.toLowerCase();
    }
}
