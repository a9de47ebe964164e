/*
 * Runs a configured manual scene of the multi-system joint module for a list of bills by
 * dispatching to ScMultiDataHandleService of the sccore app in the scm cloud. The short overload
 * fills in the default key field "id" and channel field "jointdatachannelid", then defers to the
 * full one. The full overload swaps a null parameter map for an empty one and casts the service's
 * return value to MultiDataHandleResult.
 */
package kd.scm.common.helper.multisystemjoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 多系统数据处理服务：执行手工场景。The scene (its connector, channel and outside system) is configured in the
 * multi-system joint module, which this helper calls.
 */
public class ScMultiDataHandleServiceHelper {

    private static final String DEFAULT_KEY_FIELD = "id";

    private static final String DEFAULT_JOINT_CHANNEL_FIELD = "jointdatachannelid";

    private ScMultiDataHandleServiceHelper() {
    }

    /**
     * Runs the scene for the bills, keyed by their id and routed by their jointdatachannelid.
     */
    public static MultiDataHandleResult executeManualSceneHandle(String sceneNumber, List<DynamicObject> bills,
            Map<String, String> customParamMap) {
        return executeManualSceneHandle(sceneNumber, bills, DEFAULT_KEY_FIELD, DEFAULT_JOINT_CHANNEL_FIELD,
                customParamMap);
    }

    /**
     * Runs the scene for the bills. keyField names the field whose value keys each bill in the reply;
     * jointChannelField names the field that holds each bill's joint channel. A null parameter map is
     * sent as an empty one.
     */
    public static MultiDataHandleResult executeManualSceneHandle(String sceneNumber, List<DynamicObject> bills,
            String keyField, String jointChannelField, Map<String, String> customParamMap) {
        // This replacement means the dispatched service always receives a map.
        Map<String, String> params = customParamMap == null ? new HashMap<>(1) : customParamMap;
        // Arguments are passed by position, so their order must match the remote method's
        // parameters. A return value of any other type throws ClassCastException here.
        return (MultiDataHandleResult) DispatchServiceHelper.invokeBizService("scm", "sccore",
                "ScMultiDataHandleService", "executeManualSceneHandle", sceneNumber, bills, keyField,
                jointChannelField, params);
    }
}
