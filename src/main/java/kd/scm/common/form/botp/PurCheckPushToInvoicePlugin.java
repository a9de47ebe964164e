/*
 * Narrows a bill conversion to source rows whose e-commerce order ids were passed in the
 * "corderids" option, then fills the generated bills. Each target bill of source invoice type "1",
 * or with no type, gets receiver details, an order count and an emptied "entryentity". The
 * receiver details come from the creator's newest such pur_invoice of the last six months, or else
 * from their default mall address. Platform order numbers on "entryentity1" are then matched to
 * local order ids, one query per platform, and written into each entry's "ecorder".
 */
package kd.scm.common.form.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * Description: 对账单到发票的本地ecorder对应
 *
 */
public class PurCheckPushToInvoicePlugin extends AbstractConvertPlugIn {

    /**
     * A filter is added only when the "corderids" variable is present and non-blank; otherwise the
     * conversion query is left as built. The comma-separated text is turned into a list by
     * CommonUtil.str2List. With "101,102", only rows whose materialentry.ecorderid is in that list
     * are queried.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {

        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        if (paramMap.size() == 0) {
            return;
        }
        String corderidsstr = paramMap.get("corderids");
        if (StringUtils.isBlank(corderidsstr)) {
            return;
        }
        Object[] splitStrs = corderidsstr.split(",");
        if (splitStrs == null || splitStrs.length == 0) {
            return;
        }
        List ecorderids = CommonUtil.str2List(corderidsstr, ",");
        List<QFilter> filters = e.getQFilters();
        filters.add(new QFilter("materialentry.ecorderid", "in", ecorderids));
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Target bills are found under the target main type's key. When there are none, the method
        // stops before any query.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        if(entitys == null || entitys.length == 0){
            return;
        }
        DynamicObject bill = entitys[0].getDataEntity();
        if (bill == null) {
            return;
        }
        // Receiver details are chosen once, for the creator of the first target bill. A zero
        // creator id falls back to the current user.
        Long userid = bill.getLong("creator.id");
        if(userid == null || userid.longValue() == 0){
            userid = RequestContext.get().getCurrUserId();
        }
        QFilter userfilter = new QFilter("creator", "=", userid);
        QFilter dateFilter = new QFilter("billdate", ">=", DateUtil.addMonth(new Date(), -6));
        QFilter srcinvtypefilter = new QFilter("srcinvtype", "=", "1");
        String revname = null;
        String revphone = null;
        Long admindivision = 0L;
        String revaddress = null;
        String email = null;
        boolean hasadress = false;
        // One row is fetched, ordered by billdate descending. It is the user's newest pur_invoice
        // with srcinvtype "1" dated on or after six months before now.
        DynamicObjectCollection col = QueryServiceHelper.query("pur_invoice", "id,revname,revphone,revaddress,email,admindivision", new QFilter[]{userfilter,dateFilter,srcinvtypefilter},
                "billdate desc ", 1);
        if (col != null && col.size() > 0) {
            DynamicObject oldBill = col.get(0);
            revname = oldBill.getString("revname");
            revphone = oldBill.getString("revphone");
            admindivision = oldBill.getLong("admindivision");
            revaddress = oldBill.getString("revaddress");
            email = oldBill.getString("email");
            // That invoice's details are used only when name, phone and address are all non-empty.
            // Email and admindivision are read along with them but not checked.
            if(StringUtils.isNotEmpty(revname) && StringUtils.isNotEmpty(revphone) && StringUtils.isNotEmpty(revaddress)){
                hasadress = true;
            }
        }
        if(!hasadress){
            // The fallback is the user's address flagged default, taking the first row returned.
            // admindivision comes from its "address" field and revaddress from "mapaddress". If
            // neither source has data, the bills get null texts and admindivision 0.
            QFilter defaultFilter = new QFilter("default", "=", "1");
            DynamicObjectCollection adresscol = QueryServiceHelper.query("mal_address", "id,name,phone,mapaddress,email,address",
                                                                                            new QFilter[]{userfilter,defaultFilter});
            if (adresscol != null && adresscol.size() > 0) {
                DynamicObject adress = adresscol.get(0);
                revname = adress.getString("name");
                revphone = adress.getString("phone");
                admindivision = adress.getLong("address");
                revaddress = adress.getString("mapaddress");
                email = adress.getString("email");
            }
        }
        // The receiver data found for the first bill is written to every target bill of srcinvtype "1" or none.
        List<ExtendedDataEntity> ecBills = new ArrayList<>();
        for(ExtendedDataEntity entity:entitys){
            bill = entity.getDataEntity();
            String srcinvtype = bill.getString("srcinvtype");
            if(srcinvtype !=null && !"1".equals(srcinvtype)){
                continue;
            }
            ecBills.add(entity);
            bill.set("revname", revname);
            bill.set("revphone", revphone);
            bill.set("revaddress", revaddress);
            bill.set("email", email);
            bill.set("admindivision", admindivision);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity1");
            // ecorderqty counts distinct non-blank platform order numbers. Entries holding "A",
            // "A", "B" and a blank give 2.
            Set ecOrderNos = new HashSet<>();
            for(DynamicObject entry : entrys){
                if(StringUtils.isNotBlank(entry.getString("ecorderno1"))){
                    ecOrderNos.add(entry.getString("ecorderno1"));
                }
            }
            bill.set("ecorderqty",ecOrderNos.size());
            // The converted "entryentity" rows are removed from each filled bill, while
            // entryentity1 is kept for the order matching below.
            bill.getDynamicObjectCollection("entryentity").clear();
        }

        // 更新交易平台订单号对应的发票子单据体中本地订单
        updateInvoiceEntryEcOrderId(ecBills.toArray(new ExtendedDataEntity[0]));
    }

    /**
     * 更新交易平台订单号对应的发票子单据体中本地订单
     * @param entitys 发票单据
     */
    private void updateInvoiceEntryEcOrderId(ExtendedDataEntity[] entitys) {
        // 按平台分组获取平台订单号
        Map<String,Set<String>> platformAndEcOrdersMap = new HashMap<>(8);
        // Order numbers are gathered per platform, so bills sharing a platform share one set and
        // one query, and repeated numbers collapse in the set.
        for(ExtendedDataEntity entity:entitys){
            DynamicObject bill = entity.getDataEntity();
            Set<String> ecOrders = platformAndEcOrdersMap.computeIfAbsent(bill.getString("platform"), k -> new HashSet<>());
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity1");
            entrys.forEach(entry-> {
                if (StringUtils.isNotBlank(entry.getString("ecorderno1"))) {
                    ecOrders.add(entry.getString("ecorderno1"));
                }
            });
        }

        // 获取平台订单号和本地订单ID对应集合
        Map<String,Map<String,String>> platformAndEcOrderMapMap =
            new HashMap<>(platformAndEcOrdersMap.size());
        platformAndEcOrdersMap.forEach((platform,ecOrderIds)->{
            platformAndEcOrderMapMap.put(platform,
                getEcOrderNoAndIdMap(platform, ecOrderIds));
        });
        // 设置发票子单据体中本地订单
        for(ExtendedDataEntity entity:entitys){
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity1");
            for(DynamicObject entry : entrys){
                if(StringUtils.isNotBlank(entry.getString("ecorderno1"))){
                    // The platform's map is present here because every bill's platform became a
                    // key in the first loop. Numbers with no matching local order leave ecorder
                    // untouched.
                    String ecOrderId = platformAndEcOrderMapMap.get(bill.getString("platform")).get(entry.getString(
                            "ecorderno1"));
                    if(StringUtils.isNotBlank(ecOrderId)){
                        entry.set("ecorder",ecOrderId);
                    }
                }
            }
        }
    }

    /**
     * 获取平台订单号和本地订单ID对应集合
     * @param platform 平台id
     * @param ecOrders 平台订单号
     * @return Map<平台订单号,本地订单ID>
     */
    private Map<String, String> getEcOrderNoAndIdMap(String platform, Set<String> ecOrders) {
        // 获取平台订单号和本地订单ID对应集合
        Map<String, String> ecOrderNoAndIdMap = new HashMap<>(ecOrders.size());
        // MalNewOrderUtils picks the entity to query from the platform value. For the two JD
        // platform values, numbers are matched on "number", aliased as orderid so the loop below
        // reads the same column for every platform.
        String entityName = MalNewOrderUtils.getPlatformId(platform);
        String localEcOrderSelectFields = "id,orderid";
        QFilter localEcOrderFilter = new QFilter("orderid", "in", ecOrders);
        // 京东订单按number查询
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
            || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            localEcOrderFilter = new QFilter("number", "in", ecOrders);
            localEcOrderSelectFields = "id,number orderid";
        }
        // 查询本地订单，构建订单号与ID的对应关系
        try (DataSet localEcOrderDataSet = QueryServiceHelper.queryDataSet(
            RequestContext.get().getTraceId(), entityName, localEcOrderSelectFields, localEcOrderFilter.toArray(),
            "createtime")) {
            // Rows arrive sorted by createtime and put overwrites earlier entries. When one order
            // number appears on several local orders, the last row read supplies the id. The
            // try-with-resources block closes the DataSet even if reading fails.
            for (Row row : localEcOrderDataSet) {
                ecOrderNoAndIdMap.put(row.getString("orderid"), row.getString("id"));
            }
        }
        return ecOrderNoAndIdMap;
    }

}
