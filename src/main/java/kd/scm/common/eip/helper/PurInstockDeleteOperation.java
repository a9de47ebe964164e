/*
 * Deletes pur_instock bills named in the request data held in param, updating linked documents
 * around the delete. beforeDelete sorts the loaded bills by business direction. For normal bills
 * it writes back source bills and part-rejection data, then removes check relations. For return
 * bills it writes back order return quantities, but only for bills whose request type is not "1".
 * partRejWriteBack stores the collected order entry ids under "entryid" in opArgs. After the base
 * delete, delete() reads them back through getPurOrderInfo and returns each order's logistics
 * status. That lookup therefore depends on beforeDelete having taken the normal-bill path first.
 */
package kd.scm.common.eip.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.eip.args.OperationArgs;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.common.util.WriteBackUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 删除入库单（对应表单：入库单pur_instock）
 */
public class PurInstockDeleteOperation extends BillOpration{

    /**
     * Used to record the entry ids whose check relations are deleted.
     */
    private static Log log = LogFactory.getLog(PurInstockDeleteOperation.class);

    protected String getOperationKey() {
        return "delete";
    }
    
    protected String getEntityKey() {
        return "pur_instock";
    }
    
    @Override
    protected String getSelectFields() {
        String selectFields = super.getSelectFields();
        StringBuilder selectSb = new StringBuilder();
        // Adds the entry id, seq, quantities, units, order, sales-out and source links, plus the
        // header direction and replenishment type. These are the fields the write-back steps and
        // deleteCheckRelation read.
        selectSb.append(selectFields).append(',')
                .append("materialentry").append('.').append("id").append(',')
                .append("materialentry").append('.').append("seq").append(',')
                .append("materialentry").append('.').append("qty").append(',')
                .append("materialentry").append('.').append("basicqty").append(',')
                .append("materialentry").append('.').append("unit").append(',')
                .append("materialentry").append('.').append("basicunit").append(',')
                .append("materialentry").append('.').append("entrystatus").append(',')
                .append("materialentry").append('.').append("poentryid").append(',')
                .append("materialentry").append('.').append("pobillid").append(',')
                .append("materialentry").append('.').append("saloutentryid").append(',')
                .append("materialentry").append('.').append("saloutid").append(',')
                .append("materialentry").append('.').append("srcentryid").append(',')
                .append("materialentry").append('.').append("srcbillid").append(',')
                .append("materialentry").append('.').append("pobillno").append(',')
                .append("businessdirect").append(',')
                .append("replenishtype");
        return selectSb.toString();
    }

    @Override
    protected void beforeDelete(OperationArgs opArgs) {
        super.beforeDelete(opArgs);
        /**
         * 是否收票回写调用的入库单修改，如果是，直接扔出
         */
        if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
            // Leaves the method before any write-back when the delete comes from a receipt or
            // invoice write-back update.
            return;
        }
        DynamicObject[] dys = opArgs.getDynamicObjects();
        List<DynamicObject> normalDys = new ArrayList<>(8);
        List<DynamicObject> returnDys = new ArrayList<>(8);
        // Each bill goes into exactly one list. A null or non-"return" direction counts as normal.
        for (DynamicObject dy : dys) {
            String businessdirect = dy.getString("businessdirect");
            //业务类型为退货
            if ("return".equals(businessdirect)) {
                returnDys.add(dy);
            } else {
                normalDys.add(dy);
            }
        }

        if (!CollectionUtils.isEmpty(normalDys)) {
            //反写源头单据
            writeBackSrcBill(opArgs, normalDys);
            // The bills come from opArgs, not normalDys, so entries of return bills in the same
            // call are also cleared when any normal bill is present.
            deleteCheckRelation(opArgs);
        }
        if (!CollectionUtils.isEmpty(returnDys)) {
            // These are the order-side fields adjusted for returns: cumulative in-stock return
            // quantity and its base-unit quantity.
            ArrayList<String> proList = new ArrayList<>();
            proList.add("suminstockretqty");
            proList.add("suminstockretbaseqty");

            // A bill is kept only when the request data gives it a type other than "1". A bill
            // missing from the request data is skipped as well.
            Map<String, String> billNo_TypeMap = getBillNoTypeMap();

            List<DynamicObject> returnObjList = new ArrayList<>();
            for (DynamicObject purReturnObj : returnDys) {
                // The lookup matches bill numbers exactly, including case.
                String billNo = purReturnObj.getString("billno");
                String type = billNo_TypeMap.get(billNo);
                //单据类型为1的不回写
                if(null != type && !type.trim().equals("1")) {
                    returnObjList.add(purReturnObj);
                }
            }
            if(!CollectionUtils.isEmpty(returnObjList)) {
                // The "delete" source tells the order write-back to reverse the return quantities.
                OrderUtil.writeBackOrderReturnInfo(returnObjList, proList, "materialentry", "delete");
            }

        }
    }

    /**
     * 获取单据类型数据
     * */
    private Map<String,String> getBillNoTypeMap(){
        Map<String,String> billNoTypeMap = new HashMap<>();
        // Each element of the "data" array is one bill object. If a bill number appears twice, the
        // later type wins.
        List<Object> list = JSONArray.fromObject(param.get("data"));
        list.forEach(object -> {
            Map<String, Object> entity = JSONObject.fromObject(object);
            Object type = entity.get("type");
            Object billNo = entity.get("billno");
            if(null != billNo && null != type) {
                billNoTypeMap.put(billNo.toString(), type.toString());
            }
        });

        return billNoTypeMap;
    }

    private void writeBackSrcBill(OperationArgs opArgs, List<DynamicObject> normalDys) {
        // The capacity avoids rehashing; for example, 3 bills give 3 / 0.75 = 4. Head keys are
        // lower-case bill numbers, and entry keys add "_" and the seq, such as "in001_2".
        Map<String, Map<String, Object>> headDataMap = new HashMap<String, Map<String, Object>>((int)(normalDys.size() / 0.75));
        Map<String, Map<String, Object>> entryDataMap = new HashMap<String, Map<String, Object>>();
        DynamicObjectCollection entryCol = null;
        for (DynamicObject dyn : normalDys) {
            String number = dyn.getString("billno").toLowerCase();
            headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
            entryCol = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryCol) {
                entryDataMap.put(number + "_" + entry.get("seq"), DynamicObjectUtil.plainObject2Map(entry));
            }
        }
        PurInstockWriteUtilHelper.writeBackSrcBill(normalDys, headDataMap, entryDataMap, getEntityKey(), "delete");
        // Runs after the source write-back, and is the step that stores the order entry ids that
        // delete() later reads.
        partRejWriteBack(opArgs);

    }
    /**
     * 部分拒收回写逻辑
     */
    private void partRejWriteBack(OperationArgs opArgs) {

        List<Object> list = JSONArray.fromObject(param.get("data"));
        ArrayList<String> inOrRevList = new ArrayList<>();
        Map<String,Object> entryIdMap = new HashMap<>();
        List<Object> poEntryIdList = new ArrayList<>();
        // Every bill number goes into inOrRevList, but order entry ids are collected only from
        // bills whose type is present and not "1".
        list.forEach(object -> {
            Map<String, Object> entity = JSONObject.fromObject(object);
            Object billNoObject = entity.get("billno");
            if(null != billNoObject) {
                inOrRevList.add(billNoObject.toString());
            }
            Object type = entity.get("type");
            //单据类型为1的不收集订单分录
            if(null != type && !type.toString().equals("1")){
                List<Object> entryList = JSONArray.fromObject(entity.get("entryentity"));
                for (Object entry : entryList) {
                    Map<String,Object> entryMap = JSONObject.fromObject(entry);
                    Object poEntryId = entryMap.get("poentryid");
                    if(null != poEntryId){
                        poEntryIdList.add(poEntryId);
                    }
                }
            }
        });
        entryIdMap.put("entryid",poEntryIdList);
        // Saved in opArgs so that getPurOrderInfo can find the affected purchase orders after the
        // rows are gone.
        opArgs.addParam(entryIdMap);
        //部分拒收回写入库单时source是删除的是为delete。
        WriteBackUtil.partRejWriteBack(poEntryIdList,poEntryIdList,null,inOrRevList,"delete");
    }

    @Override
    protected void delete(OperationArgs opArgs) {
        // The base delete runs first; the order status lookup happens afterwards.
        super.delete(opArgs);

        DynamicObject[] purOrderObjs = getPurOrderInfo(opArgs);
        Map<String, Object> billMap = new HashMap<String, Object>(purOrderObjs.length);
        // The order count is kept under a fixed key alongside the per-order entries.
        billMap.put("purOderObjs.length", purOrderObjs != null ? purOrderObjs.length:0);
        for(DynamicObject purOrder:purOrderObjs) {

            String logStatus = purOrder.getString("logStatus");
            // Each order is keyed by the pobillid of its first entry, and its logistics status is
            // the value.
            String billId = purOrder.getDynamicObjectCollection("materialentry").get(0).getString("pobillid");
            billMap.put(billId, logStatus);
        }
        // Exposed to the caller under the "pur_order" key of the return data.
        opArgs.getReturnData().put("pur_order", billMap);
    }

    private DynamicObject[] getPurOrderInfo(OperationArgs opArgs){
        String selectFields = "logstatus,materialentry.pobillid";
        Map<String, Map<String, Object>> paramMap = new HashMap<String, Map<String, Object>>(1);
        Map<String, Object> poEntryIdMap = new HashMap<String, Object>(1);
        // Matches orders whose entries carry any of the order entry ids saved by partRejWriteBack.
        poEntryIdMap.put("in", opArgs.getParam().get("entryid"));
        paramMap.put("materialentry.poentryid", poEntryIdMap);
        return ORMUtil.load("pur_order", selectFields, paramMap);
    }

    private void deleteCheckRelation(OperationArgs opArgs) {
        List<String> entryIdList = new ArrayList<>();
        DynamicObject[] purInstockObjs = opArgs.getDynamicObjects();
        for (DynamicObject purInstockObj : purInstockObjs) {
            DynamicObjectCollection entrys = purInstockObj.getDynamicObjectCollection("materialentry");
            // Primary keys are turned into strings and matched against srcentryid of the check
            // relations.
            entrys.forEach(entry -> entryIdList.add(entry.getPkValue().toString()));
        }
        log.info("###purInstockDelete deleteCheckRelation:" + CommonUtil.objs2str(entryIdList.toArray()));
        QFilter filter = new QFilter("srcentryid", "in", entryIdList);
        // Deletes every pur_checkrelation row whose source entry is one of these inbound entries.
        DeleteServiceHelper.delete("pur_checkrelation", new QFilter[]{filter});

    }

    protected DynamicObject[] getExecuteData() {
        // Loads the target bills with the extended select fields, the built condition and the sort
        // order, and passes them to throwException before returning them.
        DynamicObject[] objs = ORMUtil.load(getEntityKey(),getSelectFields(),buildCondition(),getOrderby());
        throwException(objs);
        return objs;
    }
}
