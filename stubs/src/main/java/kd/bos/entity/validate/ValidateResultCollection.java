// Stand-in for the host platform: the records that failed an operation's checks.
package kd.bos.entity.validate;

import java.util.LinkedHashSet;
import java.util.Set;

public class ValidateResultCollection {
    private final Set<Object> errorPkIds = new LinkedHashSet<>();

    public Set<Object> getErrorPkIds() {
        return errorPkIds;
    }
}
