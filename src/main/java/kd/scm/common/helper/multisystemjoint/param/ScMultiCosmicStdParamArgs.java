/*
 * Mutable request bean for a standard third-party call, naming the target cloud, app, service and
 * method, plus the argument map and how that map is passed. Every field stays null until its
 * setter is called; nothing is checked or defaulted.
 */
package kd.scm.common.helper.multisystemjoint.param;

import java.util.Map;

import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;

/**
 * 第三方标准调用参数：云、应用、服务、方法与参数映射。
 */
public class ScMultiCosmicStdParamArgs extends ScMultiParamArgs {

    private String cloudId;

    private String appId;

    private String serviceName;

    private String methodName;

    /**
     * Held by reference, not copied, so later changes to the caller's map show up in this request.
     */
    private Map<String, Object> paramMap;

    /**
     * With GATHERMAP, the whole map goes to the called method as one argument.
     */
    private MServiceParamType paramType;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * The same map that was set, so a callback reads back what the request carried.
     */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public void setParamType(MServiceParamType paramType) {
        this.paramType = paramType;
    }
}
