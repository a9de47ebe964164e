// Stand-in for the host platform: the organisations a user holds a permission in.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgs;
    private final List<Long> orgIds;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgIds) {
        this.allOrgs = allOrgs;
        this.orgIds = orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds);
    }

    /** True when the permission holds in every organisation (then getHasPermOrgs lists none). */
    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return new ArrayList<>(orgIds);
    }
}
