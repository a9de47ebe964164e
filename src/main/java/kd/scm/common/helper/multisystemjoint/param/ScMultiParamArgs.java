package kd.scm.common.helper.multisystemjoint.param;

/**
 * 多系统调用参数。The subclass tells which kind of connector the call goes through.
 */
public abstract class ScMultiParamArgs {
}
