// Stand-in for the host platform: the variables that travel with an operation or a push.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOptionPrivate {
    private final Map<String, String> variables = new HashMap<>();

    public Map<String, String> getVariables() {
        return variables;
    }
}
