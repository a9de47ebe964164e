/*
 * Moves collaborative orders (scp_order) on to sales delivery bills (scp_saloutstock). It loads
 * orders that have received or confirmed quantities and marks the unconfirmed ones as confirmed.
 * It then pushes each qualifying order's unshipped entries through a BOTP conversion. Before
 * saving, it adjusts the bills' delivery dates, quantities and basedata fields. It saves and
 * submits the bills, then deletes any bill that failed submit validation. The confirmation update
 * runs before the push, and both adjustment steps must run before the save so that the saved bills
 * carry their results.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.isc.util.ISCUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AutoPushSalOutUtil {

    private static Log log = LogFactory.getLog(AutoPushSalOutUtil.class);

    /**
     * Entry fields that updateSaloutQtyOrBdPro rewrites from a loaded basedata object to that
     * object's primary key value before saving.
     */
    private static String[] BASEDATA_PROS=new String[]{"entrysettleorg","warehouse","entryrcvorg","entrypurorg","entryreqorg"};

    //协同云协同订单下推销售发货单
    public static void autoPushToSalOut(Object[] orderPks) {
        // A null pk array means no id restriction, so every order matching the status and quantity
        // filter is processed.
        DynamicObject[] orderObjs = getOrderObjs(orderPks);
        autoPushToSalOut(orderObjs);
    }

    public static void autoPushToSalOut(DynamicObject[] orderObjs) {

        if (orderObjs == null || orderObjs.length <= 0) {
            return;
        }

        //更新协同云订单确认状态 确认
        updateOrdersConfirmed(orderObjs);

        //协同订单下推销售发货单
        PushArgs pushArgs = new PushArgs();
        //单据标识
        pushArgs.setSourceEntityNumber("scp_order");
        // One PushArgs instance is shared by all orders; only the selected rows are replaced on
        // each loop pass.
        pushArgs.setTargetEntityNumber("scp_saloutstock");
        //是否生成转化报告
        pushArgs.setBuildConvReport(true);
        //目标单据实体对象
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("scp_saloutstock");

        //referenceDataProvider填充引用数据的接口，作复杂字段加载
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            // The same provider and entity type are used to load the target bills and later to
            // release the conversion result's cache.
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                // 加载引用基础资料类型字段数据
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        };

        List<DynamicObject> pushedDataList = new ArrayList<>();//下推的数据包
        for (int i = 0; i < orderObjs.length; i++) {
            if (null == orderObjs[i]) {
                continue;
            }
            String srcType = orderObjs[i].getString("srctype");
            // Orders whose srctype is "2" are skipped entirely and get no delivery bill.
            if (!StringUtil.isEmpty(srcType) && srcType.equals("2")) {
                continue;
            }
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            DynamicObjectCollection cols = orderObjs[i].getDynamicObjectCollection("materialentry");
            //只下推接收/确认数量大于0 且发货数量等于0的分录
            for (DynamicObject col : cols) {
                // An entry qualifies when its confirmed or received quantity is positive and
                // nothing has shipped yet. For example, instock 5, receipt 0, outstock 0
                // qualifies, while instock 5 with outstock 2 does not.
                if ((col.getBigDecimal("suminstockqty").compareTo(BigDecimal.ZERO) > 0 || col.getBigDecimal("sumreceiptqty").compareTo(BigDecimal.ZERO) > 0)
                        && col.getBigDecimal("sumoutstockqty").compareTo(BigDecimal.ZERO) == 0) {
                    ListSelectedRow row = new ListSelectedRow();
                    row.setPrimaryKeyValue(orderObjs[i].getPkValue());
                    row.setEntryEntityKey("materialentry");
                    row.setEntryPrimaryKeyValue(col.getPkValue());
                    selectedRowList.add(row);
                } else {
                    continue;
                }
            }
            pushArgs.setSelectedRows(selectedRowList);
            // There is one conversion call per order; a failure is only logged, and the remaining
            // orders still run.
            ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
            if (result.isSuccess()) {
                //加载目标单据信息对象
                List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
                pushedDataList.addAll(targetData);
                //释放缓存
                result.release(refDataProvider, mainType);
            } else {
                //转换操作返回的错误消息。
                log.info("@@@协同订单下推销售发货单异常：" + result.getMessage());
            }
        }
        log.info("@@@下推的销售发货单数据包大小pushedDataList：" + pushedDataList.size());
        //处理信通云未接入时数据的兼容性
        updateDeliDate(pushedDataList);

        // Quantities and basedata ids must be set on the in-memory bills before this save, since
        // the save writes them as they stand.
        updateSaloutQtyOrBdPro(orderObjs, pushedDataList);
        OperationResult opResult = SaveServiceHelper.saveOperate("scp_saloutstock", pushedDataList.toArray(new DynamicObject[0]), null);
        HashSet<Object> errorPkIds = new HashSet<>();

        // These option variables travel with the submit call only; the save above runs without
        // options.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", String.valueOf(true));
        //审核提交针对保存成功的数据进行
        if (opResult.getSuccessPkIds().size() > 0) {
            // Only bills whose save succeeded are submitted.
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "scp_saloutstock", opResult.getSuccessPkIds().toArray(new Object[0]), option);
            if (submitResult.getSuccessPkIds().size() > 0) {
                log.info("@@@@销售发货单审核成功!");
            } else {
                log.info("@@@销售发货单提交异常：" + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
            }

            List<OperateErrorInfo> errorInfoList = submitResult.getAllErrorInfo();
            StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("@@@提交异常信息：", "AutoPushSalOutUtil_0", "scm-common"));
            for (OperateErrorInfo operateErrorInfo : errorInfoList) {
                errorMsg.append(operateErrorInfo.getMessage()).append(';');
            }
            //删除校验不通过的数据
            errorPkIds.addAll(submitResult.getValidateResult().getErrorPkIds());
            log.info("@@@删除提交中断的数据：" + errorPkIds.size());
            log.info(errorMsg.toString());
            if (errorPkIds.size() > 0) {
                // The first pushed bill supplies only the entity type. The list is non-empty here
                // because at least one bill saved successfully.
                DeleteServiceHelper.delete(pushedDataList.get(0).getDataEntityType(), errorPkIds.toArray(new Object[0]));
            }
        } else {
            log.info("@@@销售发货单保存异常：" + opResult.getMessage());
        }
    }

    /**
     * Runs the whole flow for every order that getOrderObjs' filter matches.
     */
    public static void autoPushToSalOut() {
        DynamicObject[] orderObjs = getOrderObjs(null);
        autoPushToSalOut(orderObjs);
    }

    public static DynamicObject[] getOrderObjs(Object[] orderPks) {
        log.info("@@@getOrderObjs 获取符合条件的协同订单。。。。");
        String selectFields = "id,billno,cfmstatus,logstatus,srctype,materialentry.id,materialentry.pobillid," +
                "materialentry.poentryid,materialentry.qty,materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.sumoutstockqty";
        // The filter selects unconfirmed orders that have a received or confirmed quantity above
        // zero, or confirmed orders that also have no shipped quantity. These conditions are on
        // entry fields, so the per-entry check in autoPushToSalOut reapplies the rule row by row.
        QFilter filter = (new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()).and(new QFilter("materialentry.sumreceiptqty", ">", 0).or(new QFilter("materialentry.suminstockqty", ">", 0))))
                .or(new QFilter("cfmstatus", "=", ConfirmStatusEnum.CONFIRM.getVal()).and(new QFilter("materialentry.sumreceiptqty", ">", 0).or(new QFilter("materialentry.suminstockqty", ">", 0))).and(new QFilter("materialentry.sumoutstockqty", "<=", 0)));
        if (null != orderPks) {
            filter.and("id", "in", orderPks);
        }
        return BusinessDataServiceHelper.load("scp_order", selectFields, new QFilter[]{filter});
    }

    public static DynamicObject[] getOrderObjs() {
        return getOrderObjs(null);
    }

    public static void updateOrdersConfirmed(DynamicObject[] orderObjs) {
        log.info("@@@updateOrdersConfirmed 更新协同订单确认状态。。。。");
        if (null == orderObjs) {
            return;
        }
        // The target status is CONFIRM by default. It becomes AUTOCONFIRM only when an EAS
        // configuration exists and ISC collaboration is active.
        String cfmstatus = ConfirmStatusEnum.CONFIRM.getVal();//确认

        //判断是否为信通云协同 如果是 则是自动确认
        //EAS业务的采购云或服务云已录入,且是信通云协同(私有云私有云直联私有ISC)
        if (ApiConfigUtil.hasEASConfig() && ISCUtil.isISC()) {
            cfmstatus = ConfirmStatusEnum.AUTOCONFIRM.getVal();//自动确认
        }

        List<DynamicObject> needUpdateOrders = new ArrayList<>();
        for (DynamicObject order : orderObjs) {
            // Only orders still unconfirmed change status; confirmed or auto-confirmed orders keep
            // their value.
            if (ConfirmStatusEnum.UNCONFIRM.getVal().equals(order.getString("cfmstatus"))) {
                order.set("cfmstatus", cfmstatus);
                needUpdateOrders.add(order);
            }
        }
        //更新协同订单确认状态
        SRMStoreDataTraceHelper.saveStoreData(needUpdateOrders.toArray(new DynamicObject[0]));
    }

    //处理兼容性问题 + 1小时
    public static void updateDeliDate(List<DynamicObject> salOutstockObjs) {
        log.info("@@@updateDeliDate 更新销售发货单发货日期。。。。");
        for (DynamicObject salOutstockObj : salOutstockObjs) {
            Calendar calendar = Calendar.getInstance();
            Date deliDate = salOutstockObj.getDate("delidate");
            //本地当前时间
            Date curDate = new Date();
            // The code expects delidate to be set, since a null date would fail in compareTo. A
            // date at or before now becomes now plus one hour. For example, with now at 10:00, a
            // delidate of 09:00 becomes 11:00, while 12:00 is kept.
            if (deliDate.compareTo(curDate) <= 0) {//集成日志下推信通云发货日期大于当前日期如此不做更新
                calendar.setTime(curDate);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                salOutstockObj.set("delidate", calendar.getTime());
            }
        }
    }

    //根据源单接收/确认更新发货数量 将基础资料回写成id
    public static void updateSaloutQtyOrBdPro(DynamicObject[] orderObjs, List<DynamicObject> saloutObjList) {
        // Keyed by the order entry's poentryid, which each delivery entry also carries. If two
        // order entries share a poentryid, the one read later replaces the earlier one.
        Map<String, DynamicObject> entryMap = new HashMap<>();
        log.info("@@@updateSaloutQty 更新发货数量。。。。");
        //获取所有来源协同订单分录KEY
        for (DynamicObject orderObj : orderObjs) {
            DynamicObjectCollection cols = orderObj.getDynamicObjectCollection("materialentry");
            for (DynamicObject col : cols) {
                String srcPoEntryId = col.getString("poentryid");//来源协同订单分录id  销售发货单来源PO分录id
                if (null != srcPoEntryId) {
                    entryMap.put(srcPoEntryId, col);
                }
            }
        }
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (DynamicObject salOutObj : saloutObjList) {//销售发货单
            DynamicObjectCollection cols = salOutObj.getDynamicObjectCollection("materialentry");//销售发货单分录
            for (DynamicObject col : cols) {
                String srcPoEntryId = col.getString("poentryid");
                //获取销售发货单分录对应的 协同订单分录
                DynamicObject orderEntry = entryMap.get(srcPoEntryId);
                if (null != orderEntry) {
                    BigDecimal sumReceiptQty = orderEntry.getBigDecimal("sumreceiptqty");//接收数量
                    BigDecimal sumInstockQty = orderEntry.getBigDecimal("suminstockqty");//确认数量
                    // Confirmed quantity wins over received quantity. For example, instock 3 with
                    // receipt 5 gives qty 3, and instock 0 with receipt 5 gives 5. When both are
                    // zero, the converted qty is left unchanged.
                    if (sumInstockQty.compareTo(BigDecimal.ZERO) > 0) {
                        //发货数量：确认数量大于0时取确认数量，否则取大于0的接收数量
                        col.set("qty", sumInstockQty);
                    } else if (sumReceiptQty.compareTo(BigDecimal.ZERO) > 0) {
                        col.set("qty", sumReceiptQty);
                    }
                }

                // Basedata fields holding a loaded DynamicObject are replaced by its pk value,
                // while fields already holding a plain value stay as they are.
                for (int i = 0; i < BASEDATA_PROS.length; i++) {
                    Object bdObj = col.get(BASEDATA_PROS[i]);
                    if (null != bdObj && bdObj instanceof DynamicObject) {
                        col.set(BASEDATA_PROS[i], col.getDynamicObject(BASEDATA_PROS[i]).getPkValue());
                    }
                }

            }
            DynamicObjectCollection dynentrys = salOutObj.getDynamicObjectCollection("materialentry");
            if (dynentrys == null || dynentrys.isEmpty()) {
                continue;
            }
            // The calculator's qty change handling runs for each row index only after every
            // entry's qty has been set.
            for (int i = 0; i < dynentrys.size(); i++) {
                iCalDynamic.proChanged(salOutObj, "materialentry", "qty", i);
            }
        }
        entryMap.clear();
    }
}
