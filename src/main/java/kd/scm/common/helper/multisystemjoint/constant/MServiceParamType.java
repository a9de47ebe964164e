package kd.scm.common.helper.multisystemjoint.constant;

/**
 * 多系统服务调用的参数传递方式
 */
public enum MServiceParamType {

    /**
     * 参数映射整体作为一个参数传给被调用的服务方法
     */
    GATHERMAP
}
