/*
 * Validates and adjusts purchase invoice bills during bill operations. checkGoodsLineQuantity
 * cancels an operation when a goods-line invoice totals zero or less. recalInvoiceQty caps each
 * invoice entry's quantity at what is still available for matching on its receipt or in-stock
 * source. It groups source entry ids by source bill type and remaps outsourcing in-stock rows to a
 * settlement bill type by license mode. It then asks the pur service, through
 * assembleAvailableMatchQty, for available quantities keyed by entry id.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;

public class PurInvoiceUtil {

    /**
     * 商品类采购的开票明细行，“价税合计”汇总值需大于0。
     */
    public static void checkGoodsLineQuantity(BeforeOperationArgs e, DynamicObject[] objs) {
        // Only the first entry's linetype1 decides the bill. Line type 060 with srcinvtype other
        // than 1 and 4 triggers a sum of taxamount1 over all entries. A total of zero or less,
        // such as rows 100 and -100, cancels the whole operation and stops at the first failing
        // bill. Bills with no entries are skipped.
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entryentity1 = obj.getDynamicObjectCollection("entryentity1");
            if (null == entryentity1 || entryentity1.size() == 0)
                continue;
            String linetype = entryentity1.get(0).getString("linetype1.number");
            if ("060".equals(linetype) && !"1".equals(obj.getString("srcinvtype"))
                && !"4".equals(obj.getString("srcinvtype"))) {
                BigDecimal taxAmount = BigDecimal.ZERO;
                for (DynamicObject row : entryentity1) {
                    BigDecimal rowTaxAmount = row.getBigDecimal("taxamount1");
                    taxAmount = taxAmount.add(rowTaxAmount);
                }
                if (taxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    e.cancel = true;
                    e.setCancelMessage(ResManager.loadKDString("商品类采购的开票明细行，“价税合计”汇总值须大于0。", "PurInvoiceUtil_0", "scm-sccore-common"));
                    return;
                }
            }
        }
    }

    /**
     * Groups each invoice entry's srcentryid by srcbilltype, skipping types listed as deduction
     * bills. The entry name and field suffix come from the caller, so the same code serves
     * different entries. Each srcentryid must parse as a long.
     */
    public static void recalInvoiceQty(ExtendedDataEntity[] entitys, String entityentry, String suffix) {
        Map<String, Collection<Long>> checkDataOrigin = new HashMap<>(16);
        Collection<Long> srcEntryIdOrigins = null;
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject invoiceObj = entity.getDataEntity();
            DynamicObjectCollection cols = invoiceObj.getDynamicObjectCollection(entityentry);
            for (DynamicObject col : cols) {
                String srcEntryId = col.getString("srcentryid" + suffix);
                String srcbilltype = col.getString("srcbilltype" + suffix);
                if (deductBills.contains(srcbilltype)) {
                    continue;
                }
                srcEntryIdOrigins = checkDataOrigin.get(srcbilltype);
                if (srcEntryIdOrigins == null) {
                    srcEntryIdOrigins = new HashSet<>(1024);
                }
                srcEntryIdOrigins.add(Long.parseLong(srcEntryId));
                checkDataOrigin.put(srcbilltype, srcEntryIdOrigins);
            }
        }
        Map<String, Collection<Long>> checkData = new HashMap<>(16);
        Collection<Long> srcEntryIds = null;
        for (Map.Entry<String, Collection<Long>> entry : checkDataOrigin.entrySet()) {
            String srcBillTypeValue = entry.getKey();

            // Only purchase receipt and purchase in-stock source types are looked up. Other types
            // are dropped, so their invoice quantities are never capped.
            if (!(CheckUtils.isPurReciept(srcBillTypeValue) || CheckUtils.isPurInstock(srcBillTypeValue))) {
                continue;
            }
            String purBillProperyties =
                "id,businesstype.number businesstype,materialentry.id entryId,materialentry.srcbillid srcbillid, materialentry.srcentryid srcEntryId";
            DynamicObjectCollection purInbills = QueryServiceHelper.query(entry.getKey(), purBillProperyties,
                new QFilter[] {new QFilter("materialentry.id", "in", entry.getValue())});

            for (DynamicObject dy : purInbills) {
                Long srcEntryId = dy.getLong("entryId");
                String businesstype = dy.getString("businesstype");
                // each row is mapped from the queried bill type on its own
                String rowBillTypeValue = srcBillTypeValue;
                // An in-stock row whose business type counts as outsourcing is keyed under
                // sfc_processsettlebill when the license mode is 2 or 4, and under
                // im_mdc_omcmplinbill otherwise. It keeps its in-stock entry id either way, and
                // all other rows keep the queried bill type.
                if (CheckUtils.isPurInstock(srcBillTypeValue) && BussinessTypeUtils.isPmOmBussinessType(businesstype)) {
                    int modeType = LicenseServiceHelper.getModeType();
                    boolean isxk = (modeType == 2 || modeType == 4);
                    if (isxk) {
                        rowBillTypeValue = "sfc_processsettlebill";
                    } else {
                        rowBillTypeValue = "im_mdc_omcmplinbill";
                    }
                }
                srcEntryIds = checkData.get(rowBillTypeValue);
                if (srcEntryIds == null) {
                    srcEntryIds = new HashSet<>(1024);
                }
                srcEntryIds.add(srcEntryId);
                checkData.put(rowBillTypeValue, srcEntryIds);
            }
        }
        // Quantity is capped toward zero by the available amount, looked up by the entry's
        // srcentryid text. For inQty 10 and available 6 the row becomes 6, and for inQty -10 and
        // available -6 it becomes -6. A missing or zero available quantity leaves the row
        // unchanged.
        if (!checkData.isEmpty()) {
            Map<String, BigDecimal> availableMatchBasicQtyMap = assembleAvailableMatchQty(checkData);

            for (ExtendedDataEntity entity : entitys) {
                DynamicObject invoiceObj = entity.getDataEntity();
                DynamicObjectCollection cols = invoiceObj.getDynamicObjectCollection(entityentry);
                for (DynamicObject col : cols) {
                    BigDecimal availableUnMatchQty = BigDecimal.ZERO;
                    BigDecimal availableQty = null;
                    String srcEntryIdValue = col.getString("srcentryid" + suffix);
                    availableQty = availableMatchBasicQtyMap.get(srcEntryIdValue);
                    BigDecimal inQty = col.getBigDecimal("qty" + suffix);
                    if (availableQty != null && availableQty.compareTo(BigDecimal.ZERO) != 0) {
                        if (inQty.compareTo(BigDecimal.ZERO) > 0) {
                            availableUnMatchQty = availableQty.min(inQty);
                        } else {
                            availableUnMatchQty = availableQty.max(inQty);
                        }
                        col.set("qty" + suffix, availableUnMatchQty);
                    }
                }
            }
        }
    }

    /**
     * Calls getAvailableMatchQty on IPurAvailableStockBasicQtyService in the scm/pur app, passing
     * the grouped ids and an empty custom parameter map. The returned map is copied into a new
     * map, which the caller reads by source entry id text.
     */
    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> checkData) {
        Map<String, String> customParamMap = new HashMap<>(2);
        Map<String, BigDecimal> availableMatchQtyMap = new HashMap<>(1024);
        availableMatchQtyMap.putAll((Map<String, BigDecimal>)DispatchServiceHelper.invokeBizService("scm", "pur",
            "IPurAvailableStockBasicQtyService", "getAvailableMatchQty", new Object[] {checkData, customParamMap}));
        return availableMatchQtyMap;
    }

}
