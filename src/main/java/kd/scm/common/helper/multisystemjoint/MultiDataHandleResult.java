/*
 * Immutable pair of the callee's reply text and the request object that produced it, returned by
 * the multi-system dispatch so a caller can read both together.
 */
package kd.scm.common.helper.multisystemjoint;

import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * 多系统调用结果：被调用方返回的报文（JSON 文本）与发出的请求参数。
 */
public class MultiDataHandleResult {

    /**
     * Stored as raw text; this class never parses it.
     */
    private final String message;

    /**
     * Kept as the concrete subclass instance, whose type shows which kind of connector the call
     * went through.
     */
    private final ScMultiParamArgs reqParams;

    public MultiDataHandleResult(String message, ScMultiParamArgs reqParams) {
        this.message = message;
        this.reqParams = reqParams;
    }

    /**
     * The callee's reply as JSON text, e.g. {"isSuccess":true} or key -> {receiveBaseQtySum, inBaseQtySum}.
     */
    public String getMessage() {
        return message;
    }

    /**
     * The request that was sent, as the same instance, so callers may cast it back.
     */
    public ScMultiParamArgs getReqParams() {
        return reqParams;
    }
}
