package kd.scm.common.helper.multisystemjoint.param;

/**
 * 经集成云（ISC）连接器的调用参数。Its replies carry numbers (supplier, org, warehouse) rather than ids.
 */
public class ScMultiCosmicIscParamArgs extends ScMultiParamArgs {
}
