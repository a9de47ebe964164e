/*
 * Runs one host operation, named by the subclass, on stored bills listed by number in an interface
 * request. execute keeps the request in param and loads the bills through ORMUtil with a billno
 * "in" condition. It fails if any number is missing, then calls beforeDelete and runs the
 * operation by primary keys. Because of that order, a missing bill stops the request before the
 * hook or the operation runs. Subclasses give the entity and operation keys and may change the
 * loaded fields, the condition or the order.
 */
package kd.scm.common.eip.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.eip.args.OperationArgs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 外部接口删除单据的公共流程，由接口框架调用 {@link #execute(Map)}。
 *
 * <p>The request parameter "data" is an array of bills, each naming its billno (with interface
 * fields such as type and its lines under "entryentity"). The flow: {@link #getExecuteData()} loads
 * the named bills (and fails when one is missing), {@link #beforeDelete} runs, then
 * {@link #delete} runs the host operation {@link #getOperationKey()} on them. The return data that
 * the steps put into the {@link OperationArgs} goes back to the caller.
 */
public abstract class BillOpration {

    /** 请求参数 */
    protected Map<String, Object> param;

    protected Log logger = LogFactory.getLog(getClass());

    /** 执行的操作 */
    protected abstract String getOperationKey();

    /** 单据实体编码 */
    protected abstract String getEntityKey();

    public Map<String, Object> execute(Map<String, Object> param) {
        this.param = param;
        // getExecuteData reads param, so param must be set first.
        OperationArgs opArgs = new OperationArgs(getExecuteData());
        beforeDelete(opArgs);
        delete(opArgs);
        return opArgs.getReturnData();
    }

    /** 加载单据的字段 */
    protected String getSelectFields() {
        return "id,billno,billstatus";
    }

    /** 请求中的单据编号：{"billno": {"in": [...]}} */
    protected Map<String, Map<String, Object>> buildCondition() {
        Map<String, Object> in = new HashMap<>(1);
        // The set is copied into a list for the condition; numbers repeated in the request are
        // already merged.
        in.put("in", new ArrayList<>(getBillNos()));
        Map<String, Map<String, Object>> condition = new HashMap<>(1);
        condition.put("billno", in);
        return condition;
    }

    protected String getOrderby() {
        return "billno";
    }

    protected DynamicObject[] getExecuteData() {
        DynamicObject[] objs = ORMUtil.load(getEntityKey(), getSelectFields(), buildCondition(), getOrderby());
        throwException(objs);
        return objs;
    }

    /**
     * Fails when a bill number of the request was not found, naming the missing ones.
     */
    protected void throwException(DynamicObject[] objs) {
        // getBillNos builds a new set on each call, so removing the found numbers leaves the
        // request untouched. Example: a request for PO1 and PO2 with only PO1 loaded fails naming
        // PO2.
        Set<String> missing = getBillNos();
        for (DynamicObject obj : objs) {
            missing.remove(obj.getString("billno"));
        }
        if (!missing.isEmpty()) {
            throw new KDBizException("单据不存在：" + String.join("、", missing));
        }
    }

    /** 删除前；默认不处理。 */
    protected void beforeDelete(OperationArgs opArgs) {
    }

    /**
     * Runs the operation on the bills; a failed operation fails the request with its message.
     */
    protected void delete(OperationArgs opArgs) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : opArgs.getDynamicObjects()) {
            pks.add(obj.getPkValue());
        }
        // All bills go into one call with default options, so one result covers them together.
        OperationResult result = OperationServiceHelper.executeOperate(getOperationKey(), getEntityKey(), pks.toArray(),
                OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        logger.info(getEntityKey() + " " + getOperationKey() + ": " + pks);
    }

    private Set<String> getBillNos() {
        Set<String> billNos = new LinkedHashSet<>();
        // Elements without a billno are skipped, and a number repeated in the request appears
        // once.
        for (Object bill : JSONArray.fromObject(param.get("data"))) {
            Object billNo = JSONObject.fromObject(bill).get("billno");
            if (billNo != null) {
                billNos.add(billNo.toString());
            }
        }
        return billNos;
    }
}
