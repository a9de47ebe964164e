/*
 * Carries the state one interface operation shares between its steps: the bills it runs on, a
 * parameter map that steps add to, and a return map handed back to the caller.
 */
package kd.scm.common.eip.args;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 外部接口单据操作的参数：本次操作的单据、操作过程中各步骤间传递的参数，以及返回给接口调用方的数据。
 */
public class OperationArgs {

    private final DynamicObject[] dynamicObjects;

    /**
     * Both maps are final and returned as they are, so steps write into them directly.
     */
    private final Map<String, Object> param = new HashMap<>(8);

    private final Map<String, Object> returnData = new HashMap<>(8);

    public OperationArgs(DynamicObject[] dynamicObjects) {
        // A null array is replaced by an empty one, so getDynamicObjects never returns null and
        // loops over it need no check.
        this.dynamicObjects = dynamicObjects == null ? new DynamicObject[0] : dynamicObjects;
    }

    /**
     * The bills the operation runs on, as loaded for it.
     */
    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    /**
     * The parameters added so far by the steps of the operation.
     */
    public Map<String, Object> getParam() {
        return param;
    }

    /**
     * Merges the entries into the parameters; a key already there takes the new value.
     */
    public void addParam(Map<String, Object> params) {
        if (params != null) {
            param.putAll(params);
        }
    }

    /**
     * The data returned to the caller of the interface; steps put their results into it.
     */
    public Map<String, Object> getReturnData() {
        return returnData;
    }
}
