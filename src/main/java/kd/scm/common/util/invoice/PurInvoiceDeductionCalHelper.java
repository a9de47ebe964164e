/*
 * Spreads an invoice's deduction amounts over its positive receipt rows and derives each row's
 * after-deduction discount, discount rate, tax, amount and tax-inclusive total. Both calDeduction
 * variants take the same path. They gather deduction rows from the deduction entry and from
 * invoice rows whose source bill type is a deduction type, then split the other rows by sign.
 * Deductions are allocated by purchase-order entry, then by material, then over all rows, before
 * the after-deduction values are computed. One variant writes through an IDataModel by row index;
 * the other sets fields on the entity. Allocations and results are keyed by each row's
 * srcentryid1, which links the computing and writing steps.
 */
package kd.scm.common.util.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.CurrencyUtils;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * Holds only static methods and keeps no fields; the only state kept between calls is the
 * deduction bill type list that getDeductBills stores in the page cache.
 */
public final class PurInvoiceDeductionCalHelper {

    /**
     * 采购发票动态表单对象计算扣款分摊的金额、税
     *
     * @param model
     *         采购发票数据模型
     * @param deductBills
     *         扣款单据
     */
    public static void calDeduction(IDataModel model, Set<String> deductBills) {
        DynamicObject invoiceObj = model.getDataEntity(true);
        DynamicObjectCollection entrydys = invoiceObj.getDynamicObjectCollection("entryentity1");
        List<DynamicObject> deductEntrys = new ArrayList<>(8);
        // Rows built from the deductentry collection go into deductEntrys first;
        // separateEntriesByType then appends invoice rows whose source bill type is a deduction
        // type, so both kinds share one list and one total.
        addDeductEntrys(invoiceObj, deductEntrys);
        List<DynamicObject> inOrRecAllEntrys = new ArrayList<>(8);
        List<DynamicObject> inOrRecDeductEntrys = new ArrayList<>(8);
        // Non-deduction rows all go to inOrRecAllEntrys for the receipt total, but only those with
        // a positive actchecktaxamount go to inOrRecDeductEntrys and can receive a share of the
        // deductions.
        separateEntriesByType(entrydys, deductBills, deductEntrys, inOrRecAllEntrys, inOrRecDeductEntrys, "1");

        BigDecimal inOrRecActTotalAmount = inOrRecAllEntrys.stream()
                .map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // The receipt total counts every non-deduction row, including negative rows and rows with
        // status E, so it can differ from the positive base that the deductions are spread over.
        model.setValue("insumtaxamount", inOrRecActTotalAmount);

        BigDecimal deductActTotalAmount = deductEntrys.stream()
                .map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("deductsumtaxamount", deductActTotalAmount);
        // Shares are keyed by srcentryid1; rows with status E get no key, and a missing key is
        // read later as zero.
        Map<String, BigDecimal> calDeductionTaxAmount = calDeductionTaxAmount(invoiceObj, deductEntrys, inOrRecDeductEntrys);
        String taxType = invoiceObj.getString("taxtype");
        Map<String, Map<String, Object>> calAfterDeductionTaxAmount = calAfterDeductionTaxAmount(invoiceObj,
                inOrRecDeductEntrys, calDeductionTaxAmount, taxType);
        // Negative rows never take part in the allocation; each gets an explicit zero deduction so
        // that its after-deduction fields are still rederived from its own figures.
        Map<String, BigDecimal> calRedDeductionTaxAmount = new HashMap<>(8);
        List<DynamicObject> inOrRecRedEntrys = new ArrayList<>(8);
        getRedInstockByentrydys(entrydys, inOrRecRedEntrys, deductBills, "1");
        for (DynamicObject entrydy : inOrRecRedEntrys) {
            String srcentryid = entrydy.getString("srcentryid1");
            calRedDeductionTaxAmount.put(srcentryid, BigDecimal.ZERO);
        }
        Map<String, Map<String, Object>> calRedAfterDeductionTaxAmount = calAfterDeductionTaxAmount(invoiceObj,
                inOrRecRedEntrys, calRedDeductionTaxAmount, taxType);
        // Each row is offered both result sets in turn; a row whose srcentryid1 is in neither
        // after-deduction map is not written at all.
        int index = 0;
        for (; index < entrydys.size(); index++) {
            DynamicObject entrydy = entrydys.get(index);
            setDeductAmountValue(model, calDeductionTaxAmount, calAfterDeductionTaxAmount, index, entrydy);
            setDeductAmountValue(model, calRedDeductionTaxAmount, calRedAfterDeductionTaxAmount, index, entrydy);
        }
    }

    /**
     * Collects non-deduction rows whose actchecktaxamount is below zero; the suffix is applied
     * only to the source bill type field, while the amount field carries no suffix.
     */
    private static void getRedInstockByentrydys(DynamicObjectCollection entrydys, List<DynamicObject> inOrRecRedEntrys, Set<String> deductBills, String suffix) {
        for (DynamicObject entrydy : entrydys) {
            String srcbilltype = entrydy.getString("srcbilltype" + suffix);
            if (deductBills.contains(srcbilltype)) {
                continue;
            }
            BigDecimal actchecktaxamount = entrydy.getBigDecimal("actchecktaxamount");
            if (actchecktaxamount.signum() < 0) {
                inOrRecRedEntrys.add(entrydy);
            }
        }
    }

    /**
     * Shortcut for the purchase invoice that builds rows of the pur_invoice entry entryentity1
     * with field suffix 1.
     */
    public static void addDeductEntrys(DynamicObject invoiceObj, List<DynamicObject> deductEntrys) {
        addDeductEntrys("pur_invoice", "entryentity1", "1", invoiceObj, deductEntrys);
    }

    /**
     * Turns each deductentry row whose entrystatusde is not E into a row shaped like an invoice
     * entry, copying each field to the matching name plus the suffix. The new rows belong to a
     * freshly created billKey object rather than to invoiceObj, so the invoice's own entries are
     * not changed. The rows exist only to be summed and grouped together with the invoice rows.
     */
    public static void addDeductEntrys(String billKey, String entryentity, String suffix, DynamicObject invoiceObj, List<DynamicObject> deductEntrys) {
        DynamicObjectCollection deductentrys = invoiceObj.getDynamicObjectCollection("deductentry");
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(billKey);
        DynamicObjectCollection dynamicObjectCollection = newDynamicObject.getDynamicObjectCollection(entryentity);
        for (DynamicObject deductentry : deductentrys) {
            String entrystatus = deductentry.getString("entrystatusde");
            if ("E".equals(entrystatus)) {
                continue;
            }
            DynamicObject deductEntryNew = dynamicObjectCollection.addNew();
            deductEntryNew.set("pobillno" + suffix, deductentry.get("pobillnode"));
            deductEntryNew.set("sourcebill" + suffix, deductentry.get("sourcebillde"));
            deductEntryNew.set("inbillno" + suffix, deductentry.get("billnode"));
            deductEntryNew.set("inbilldate" + suffix, deductentry.get("billdatede"));
            deductEntryNew.set("material" + suffix, deductentry.get("materialde"));
            deductEntryNew.set("qty" + suffix, deductentry.get("qtyde"));
            deductEntryNew.set("unit" + suffix, deductentry.get("unitde"));
            deductEntryNew.set("goods" + suffix, deductentry.get("goodsde"));
            deductEntryNew.set("srcbilltype" + suffix, deductentry.get("srcbilltypede"));
            deductEntryNew.set("srcbillid" + suffix, deductentry.get("srcbillnumberde"));
            deductEntryNew.set("srcentryid" + suffix, deductentry.get("srcentryidde"));
            deductEntryNew.set("pobillid" + suffix, deductentry.get("mainbillidde"));
            deductEntryNew.set("poentryid" + suffix, deductentry.get("mainbillentryidde"));
            // deducttaxamount is copied into the unsuffixed actchecktaxamount field, which is the
            // field the totals and the allocation read for every row, deduction or receipt alike.
            deductEntryNew.set("actchecktaxamount", deductentry.get("deducttaxamount"));
            deductEntryNew.set("entrystatus" + suffix, deductentry.get("entrystatusde"));
            deductEntrys.add(deductEntryNew);
        }
    }

    /**
     * Writes one row's deduction and its six after-deduction values into the model at the given
     * index, which must be the row's position in entryentity1 as supplied by the caller's loop. A
     * row missing from the after-deduction map is skipped entirely, so its deductamount is not
     * reset either.
     */
    private static void setDeductAmountValue(IDataModel model, Map<String, BigDecimal> calDeductionTaxAmount, Map<String, Map<String, Object>> calAfterDeductionTaxAmount, int index, DynamicObject entrydy) {
        String srcentryid = entrydy.getString("srcentryid1");
        BigDecimal deductionAmount = calDeductionTaxAmount.getOrDefault(srcentryid, BigDecimal.ZERO);
        Map<String, Object> afterDeductionParam = calAfterDeductionTaxAmount.get(srcentryid);
        if (CollectionUtils.isEmpty(afterDeductionParam)) {
            return;
        }
        Object afterdeductdiscounttype = afterDeductionParam.getOrDefault("afterdeductdiscounttype", DiscountTypeEnum.NULL.getVal());
        model.setValue("afterdeductdiscounttype", afterdeductdiscounttype, index);
        Object afterdeductdctrate = afterDeductionParam.getOrDefault("afterdeductdctrate", BigDecimal.ZERO);
        model.setValue("afterdeductdctrate", afterdeductdctrate, index);
        Object afterdeductdctamount = afterDeductionParam.getOrDefault("afterdeductdctamount", BigDecimal.ZERO);
        model.setValue("afterdeductdctamount", afterdeductdctamount, index);
        Object afterdeducttax = afterDeductionParam.getOrDefault("afterdeducttax", BigDecimal.ZERO);
        model.setValue("afterdeducttax", afterdeducttax, index);
        Object afterdeductamount = afterDeductionParam.getOrDefault("afterdeductamount", BigDecimal.ZERO);
        model.setValue("afterdeductamount", afterdeductamount, index);
        Object afterdeducttaxamount = afterDeductionParam.getOrDefault("afterdeducttaxamount", BigDecimal.ZERO);
        model.setValue("afterdeducttaxamount", afterdeducttaxamount, index);
        model.setValue("deductamount", deductionAmount, index);

    }

    /**
     * Performs the same calculation as the model-based calDeduction, but stores the totals and row
     * results directly on invoiceObj and its entry rows, for callers that hold the entity without
     * a form model.
     */
    public static void calDeduction(DynamicObject invoiceObj, Set<String> deductBills) {
        DynamicObjectCollection entrydys = invoiceObj.getDynamicObjectCollection("entryentity1");
        List<DynamicObject> deductEntrys = new ArrayList<>(8);
        addDeductEntrys(invoiceObj, deductEntrys);
        List<DynamicObject> inOrRecAllEntrys = new ArrayList<>(8);
        List<DynamicObject> inOrRecDeductEntrys = new ArrayList<>(8);
        separateEntriesByType(entrydys, deductBills, deductEntrys, inOrRecAllEntrys, inOrRecDeductEntrys,"1");
        BigDecimal inOrRecActTotalAmount = inOrRecAllEntrys.stream()
                .map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal deductActTotalAmount = deductEntrys.stream()
                .map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        invoiceObj.set("insumtaxamount", inOrRecActTotalAmount);
        invoiceObj.set("deductsumtaxamount", deductActTotalAmount);
        Map<String, BigDecimal> calDeductionTaxAmount = calDeductionTaxAmount(invoiceObj, deductEntrys, inOrRecDeductEntrys);
        String taxType = invoiceObj.getString("taxtype");
        Map<String, Map<String, Object>> calAfterDeductionTaxAmount = calAfterDeductionTaxAmount(invoiceObj,
                inOrRecDeductEntrys, calDeductionTaxAmount, taxType);
        CurrencyUtils.getAmtPrecision(invoiceObj);
        Map<String, BigDecimal> calRedDeductionTaxAmount = new HashMap<>(8);
        List<DynamicObject> inOrRecRedEntrys = new ArrayList<>(8);
        getRedInstockByentrydys(entrydys, inOrRecRedEntrys, deductBills, "1");
        for (DynamicObject entrydy : inOrRecRedEntrys) {
            String srcentryid = entrydy.getString("srcentryid1");
            calRedDeductionTaxAmount.put(srcentryid, BigDecimal.ZERO);
        }
        Map<String, Map<String, Object>> calRedAfterDeductionTaxAmount = calAfterDeductionTaxAmount(invoiceObj,
                inOrRecRedEntrys, calRedDeductionTaxAmount, taxType);
        // Results are matched to rows by srcentryid1 rather than by position, so no row index is
        // needed here.
        for (DynamicObject entrydy : entrydys) {
            setDeductAmountValue(calDeductionTaxAmount, calAfterDeductionTaxAmount,  entrydy);
            setDeductAmountValue(calRedDeductionTaxAmount, calRedAfterDeductionTaxAmount, entrydy);
        }
    }

    /**
     * Entity counterpart of the model-based setDeductAmountValue; it sets fields on the row itself
     * and skips rows missing from the after-deduction map in the same way.
     */
    private static void setDeductAmountValue(Map<String, BigDecimal> calDeductionTaxAmount, Map<String, Map<String, Object>> calAfterDeductionTaxAmount, DynamicObject entrydy) {
        String srcentryid = entrydy.getString("srcentryid1");
        BigDecimal deductionAmount = calDeductionTaxAmount.getOrDefault(srcentryid, BigDecimal.ZERO);
        Map<String, Object> afterDeductionParam = calAfterDeductionTaxAmount.get(srcentryid);
        if (CollectionUtils.isEmpty(afterDeductionParam)) {
            return;
        }
        Object afterdeductdiscounttype = afterDeductionParam.getOrDefault("afterdeductdiscounttype", DiscountTypeEnum.NULL.getVal());
        entrydy.set("afterdeductdiscounttype", afterdeductdiscounttype);
        Object afterdeductdctrate = afterDeductionParam.getOrDefault("afterdeductdctrate", BigDecimal.ZERO);
        entrydy.set("afterdeductdctrate", afterdeductdctrate);
        Object afterdeductdctamount = afterDeductionParam.getOrDefault("afterdeductdctamount", BigDecimal.ZERO);
        entrydy.set("afterdeductdctamount", afterdeductdctamount);
        Object afterdeducttax = afterDeductionParam.getOrDefault("afterdeducttax", BigDecimal.ZERO);
        entrydy.set("afterdeducttax", afterdeducttax);
        Object afterdeductamount = afterDeductionParam.getOrDefault("afterdeductamount", BigDecimal.ZERO);
        entrydy.set("afterdeductamount", afterdeductamount);
        Object afterdeducttaxamount = afterDeductionParam.getOrDefault("afterdeducttaxamount", BigDecimal.ZERO);
        entrydy.set("afterdeducttaxamount", afterdeducttaxamount);
        entrydy.set("deductamount", deductionAmount);
    }

    /**
     * For each row, applies its deduction share to the discount and then rederives tax, amount,
     * total and rate, returning six values per srcentryid1. Intermediate math runs at ten decimals
     * for amounts and at the price precision plus two for prices. Stored results are rounded
     * half-up to the amount precision. A row with no share uses zero, so negative rows are
     * rederived from their own figures alone.
     */
    private static Map<String, Map<String, Object>> calAfterDeductionTaxAmount(DynamicObject invoiceObj, List<DynamicObject> inOrRecEntrys, Map<String, BigDecimal> calDeductionTaxAmount, String taxType) {
        Map<String, Map<String, Object>> calAfterDeduction = new HashMap<>(8);
        int amtPrecision = CurrencyUtils.getAmtPrecision(invoiceObj);
        // getAmtScale returns 10 for any precision, so the intermediate amount scale does not
        // follow the currency.
        int amtScale = getAmtScale(amtPrecision);
        int pricePrecision = CurrencyUtils.getPircePrecision(invoiceObj);
        int priceScale = getScale(pricePrecision);
        for (DynamicObject entrydy : inOrRecEntrys) {
            Map<String, Object> afterDeductionTaxAmount = new HashMap<>(8);
            String srcentryid = entrydy.getString("srcentryid1");
            BigDecimal deductionAmount = calDeductionTaxAmount.getOrDefault(srcentryid, BigDecimal.ZERO);
            String discounttype = entrydy.getString("discounttype1");
            BigDecimal qty = entrydy.getBigDecimal("qty1");
            BigDecimal actchecktaxamount = entrydy.getBigDecimal("actchecktaxamount");
            BigDecimal actcheckamount = entrydy.getBigDecimal("actcheckamount");
            BigDecimal actchecktaxprice = entrydy.getBigDecimal("actchecktaxprice");
            BigDecimal actcheckprice = entrydy.getBigDecimal("actcheckprice");
            BigDecimal taxRate = entrydy.getBigDecimal("taxrate1");
            BigDecimal discountRate = entrydy.getBigDecimal("dctrate1");
            // In amount-input mode the stored unit prices are replaced by prices derived from the
            // row amounts, quantity and discount, so the later discount and rate math starts from
            // the amounts.
            boolean inputamount = invoiceObj.getBoolean("inputamount");
            // A blank discount type falls back to the rate type for the after-deduction values,
            // but the row's own discounttype, possibly blank, is still used when computing the
            // current discount below.
            String afterdeductdiscounttype = StringUtils.isNotBlank(discounttype) ? discounttype : DiscountTypeEnum.DISRATE.getVal();
            afterDeductionTaxAmount.put("afterdeductdiscounttype", afterdeductdiscounttype);
            if (inputamount) {
                actchecktaxprice = CalculateUtils.calTaxPriceNoScale(discounttype, actchecktaxamount, qty, discountRate, priceScale);
                actcheckprice = CalculateUtils.calPriceNoScale(discounttype, actcheckamount, qty, discountRate, priceScale);
            }
            // The current discount is rounded to amount precision before the deduction is
            // subtracted from it.
            BigDecimal discountAmount = CalculateUtils.calDiscountAmountByPercentNoScale(discounttype, discountRate, qty, actchecktaxprice, taxType, taxRate, amtScale);
            discountAmount = discountAmount.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
            // In the tax-inclusive branch the same deduction is subtracted here and added to the
            // total below, so the two figures move by equal amounts in opposite directions. For
            // example, a share of -10.00 on a row of 100.00 with a 5.00 discount gives a total of
            // 90.00 and a discount of 15.00.
            BigDecimal afterdeductdctamount = discountAmount.subtract(deductionAmount);
            afterDeductionTaxAmount.put("afterdeductdctamount", afterdeductdctamount);

            // The two tax-inclusive types start from the tax-inclusive total and derive the tax
            // from it; every other type starts from the rate and the ex-tax price.
            Boolean containTax = isContainTax(taxType);
            if (containTax) {
                BigDecimal afterdeducttaxamount = actchecktaxamount.add(deductionAmount);
                afterDeductionTaxAmount.put("afterdeducttaxamount", afterdeducttaxamount);
                BigDecimal afterdeducttax = BigDecimal.ZERO;
                // Within the tax-inclusive group, TAXSEXPRICE_INTAX uses the ex-tax-price tax
                // formula and the other type uses the standard one.
                if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
                    afterdeducttax = CalculateUtils.calTaxWhenPriceExludeTax(afterdeducttaxamount, taxRate, amtScale);
                } else {
                    afterdeducttax = CalculateUtils.calTax(afterdeducttaxamount, taxRate, amtScale);
                }
                afterdeducttax = afterdeducttax.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                afterDeductionTaxAmount.put("afterdeducttax", afterdeducttax);
                // The amount is taken as the total minus the rounded tax, so amount and tax always
                // add up exactly to the total.
                BigDecimal afterdeductamount = afterdeducttaxamount.subtract(afterdeducttax);
                afterDeductionTaxAmount.put("afterdeductamount", afterdeductamount);
                // The new rate is worked back from the after-deduction discount, the quantity and
                // the tax price, at the price scale.
                BigDecimal afterdeductdctrate =
                        CalculateUtils.calDiscountByPercent(afterdeductdiscounttype, afterdeductdctamount, qty,actchecktaxprice,priceScale);
                afterDeductionTaxAmount.put("afterdeductdctrate", afterdeductdctrate);
            } else {
                // Here the deduction reaches the figures only through the rate. The new rate comes
                // from the after-deduction discount, and amount, tax and total are then rebuilt
                // from quantity, ex-tax price and that rate.
                BigDecimal afterdeductdctrate = CalculateUtils.calDiscountByPercentByExTax(afterdeductdiscounttype, afterdeductdctamount, qty,actchecktaxprice,taxRate,priceScale);
                afterDeductionTaxAmount.put("afterdeductdctrate", afterdeductdctrate);
                BigDecimal afterdeductamount = CalculateUtils.calTaxAmountByDiscountPercent(afterdeductdiscounttype, qty, actcheckprice, afterdeductdctrate,amtScale);
                afterdeductamount = afterdeductamount.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                afterDeductionTaxAmount.put("afterdeductamount", afterdeductamount);
                BigDecimal afterdeducttax = CalculateUtils.calTaxNoScale(afterdeductamount, taxRate,amtScale);
                afterdeducttax = afterdeducttax.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                afterDeductionTaxAmount.put("afterdeducttax", afterdeducttax);
                // The total is the rounded amount plus the rounded tax, so it also sums exactly.
                BigDecimal afterdeducttaxamount = afterdeductamount.add(afterdeducttax);
                afterDeductionTaxAmount.put("afterdeducttaxamount", afterdeducttaxamount);
            }
            // A later row with the same srcentryid1 replaces the earlier row's result in the map.
            calAfterDeduction.put(srcentryid,afterDeductionTaxAmount);
        }
        return calAfterDeduction;
    }

    /**
     * Returns each receipt row's share of the deductions, keyed by srcentryid1, with status E rows
     * left out of the base. Each deduction row goes to the first rule that matches. The rules are:
     * rows on the same purchase-order entry, then rows with the same material, else a pool spread
     * over all normal rows. Each group is split in proportion to actchecktaxamount and the results
     * summed, so one row can take shares from several groups.
     */
    public static Map<String, BigDecimal> calDeductionTaxAmount(DynamicObject invoiceObj, List<DynamicObject> deductEntrys, List<DynamicObject> inOrRecEntrys) {
        Map<String, BigDecimal> deductTaxAmountBySrcEntryid = new HashMap<>(8);
        int amtPrecision = CurrencyUtils.getAmtPrecision(invoiceObj);
        int amtScale = getAmtScale(amtPrecision);
        List<DynamicObject> normalInOrRecEntrys = new ArrayList<>(8);
        for (DynamicObject entrydy : inOrRecEntrys) {
            if(!"E".equals(entrydy.getString("entrystatus1"))){
                normalInOrRecEntrys.add(entrydy);
            }
        }
        // When there are no deductions, every receipt row, including those with status E, gets an
        // explicit zero.
        if (!deductEntrys.isEmpty()) {
            //无对应采购订单分录、无对应物料的扣款价税合计
            BigDecimal noPoNoMaterialDeductTaxAmount = BigDecimal.ZERO;
            //记录有对应POid的所有扣款
            Map<String, BigDecimal> mapdeductByPoEntryid = new HashMap<>(8);
            //记录有对应物料的所有扣款
            Map<Long, BigDecimal> mapdeductByMaterialId = new HashMap<>(8);
            // Only rows that are not E are grouped, so a deduction naming a purchase-order entry
            // or material found only on E rows falls through to the next rule.
            Map<String, List<DynamicObject>> poEntryIdMap = normalInOrRecEntrys.stream().filter(entry -> StringUtils.isNotEmpty(entry.getString("poentryid1")))
                    .collect(Collectors.groupingBy(entry -> entry.getString("poentryid1")));
            Map<Long, List<DynamicObject>> materialIdMap = normalInOrRecEntrys.stream().filter(entry -> PurCheckMappingUtils.getMaterialId(entry, "1") != 0)
                    .collect(Collectors.groupingBy(entry -> PurCheckMappingUtils.getMaterialId(entry, "1")));

            //按采购订单分录、物料归集扣款
            for(DynamicObject entrydy:deductEntrys){
                BigDecimal actchecktaxamount = entrydy.getBigDecimal("actchecktaxamount");
                String poentryid = entrydy.getString("poentryid1");
                long materialId = PurCheckMappingUtils.getMaterialId(entrydy, "1");
                // A deduction row matches at most one rule: a purchase-order match wins even when
                // the material would also match.
                if (StringUtils.isNotEmpty(poentryid) && poEntryIdMap.get(poentryid) != null) {
                    mapdeductByPoEntryid.put(poentryid,
                            mapdeductByPoEntryid.computeIfAbsent(poentryid, k -> BigDecimal.ZERO).add(actchecktaxamount));
                } else if (materialId != 0 && materialIdMap.get(materialId) != null) {
                    mapdeductByMaterialId.put(materialId,
                            mapdeductByMaterialId.computeIfAbsent(materialId, k -> BigDecimal.ZERO).add(actchecktaxamount));
                } else {
                    // Deductions with no match are added into one pool that is spread once over
                    // every normal row.
                    noPoNoMaterialDeductTaxAmount = noPoNoMaterialDeductTaxAmount.add(actchecktaxamount);
                }
            }
            //按采购单计算扣款分摊
            Map<String, BigDecimal> inTaxAmountByPoentryidMap = new HashMap<>(8);

            // Each purchase-order total is split only among the rows on that entry, and the shares
            // accumulate in one map across all groups.
            for (Map.Entry<String, BigDecimal> entrySet : mapdeductByPoEntryid.entrySet()) {
                String poentryId = entrySet.getKey();
                BigDecimal deductTaxAmountTotal = entrySet.getValue();
                List<DynamicObject> poentryidEntrys = poEntryIdMap.get(poentryId);
                calDeductTaxAmountBySrcEntryId(inTaxAmountByPoentryidMap, deductTaxAmountTotal, poentryidEntrys, amtScale, amtPrecision);
            }
            //按物料计算扣款分摊
            Map<String, BigDecimal> inTaxAmountByMaterialIdMap = new HashMap<>(8);
            for (Map.Entry<Long, BigDecimal> entrySet : mapdeductByMaterialId.entrySet()) {
                Long materialId = entrySet.getKey();
                BigDecimal deductTaxAmountTotal = entrySet.getValue();
                List<DynamicObject> materialIdEntrys = materialIdMap.get(materialId);
                calDeductTaxAmountBySrcEntryId(inTaxAmountByMaterialIdMap, deductTaxAmountTotal, materialIdEntrys, amtScale, amtPrecision);
            }
            //最后处理无指定采购单无对应物料的扣款
            Map<String, BigDecimal> inTaxAmountByAllMap = new HashMap<>(8);
            // The pool is split even when it is zero; all shares are then zero, but every normal
            // row still gets a key.
            calDeductTaxAmountBySrcEntryId(inTaxAmountByAllMap, noPoNoMaterialDeductTaxAmount, normalInOrRecEntrys, amtScale, amtPrecision);

            // A row that sits in both a purchase-order group and a material group receives both
            // shares plus its pool share, summed here.
            mergeAndSumMaps(inTaxAmountByPoentryidMap, inTaxAmountByMaterialIdMap, inTaxAmountByAllMap, deductTaxAmountBySrcEntryid);

        } else {
            for (DynamicObject entrydy : inOrRecEntrys) {
                String srcentryid = entrydy.getString("srcentryid1");
                deductTaxAmountBySrcEntryid.put(srcentryid, BigDecimal.ZERO);
            }
        }
        return deductTaxAmountBySrcEntryid ;
    }

    /**
     * Splits deductTaxAmountTotal over groupEntrys in proportion to actchecktaxamount and adds
     * each row's share into the caller's map. Rows are sorted ascending so that the largest row
     * comes last and absorbs the rounding remainder. Example: a total of 10.00 over three rows of
     * 1.00 gives a ratio of 0.3333333333, shares of 3.33 and 3.33 after rounding down, and 10.00 -
     * 6.66 = 3.34 for the last row.
     */
    private static void calDeductTaxAmountBySrcEntryId(Map<String, BigDecimal> inTaxAmountBySrcEntryIdMap,
                                                       BigDecimal deductTaxAmountTotal,
                                                       List<DynamicObject> groupEntrys,
                                                       int amtScale,
                                                       int amtPrecision) {
        BigDecimal groupTotalAmount = groupEntrys.stream()
                .map(e -> e.getBigDecimal("actchecktaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        int maxIndex = groupEntrys.size() - 1;
        Map<String, BigDecimal> taxAmountBySrcEntryIdMap = new HashMap<>(8);
        // Sorting a copy leaves the caller's group list in its own order.
        List<DynamicObject> sortedEntrys = groupEntrys.stream().collect(Collectors.toList());
        sortedEntrys.sort(Comparator.comparing(e->e.getBigDecimal("actchecktaxamount")));
        for (int i = 0; i < sortedEntrys.size(); i++) {
            DynamicObject entrydy = sortedEntrys.get(i);
            String srcentryid1 = entrydy.getString("srcentryid1");
            BigDecimal deductTaxAmount = BigDecimal.ZERO;
            BigDecimal actchecktaxamount = entrydy.getBigDecimal("actchecktaxamount");
            // The last row gets the total minus what the earlier rows got, so the shares always
            // add up to deductTaxAmountTotal exactly. When groupTotalAmount is zero, the earlier
            // rows get zero and the last row gets the whole total. An empty list allocates
            // nothing.
            if (i == maxIndex) {
                //最后一行取剩余扣款，避免尾差
                Collection<BigDecimal> values = taxAmountBySrcEntryIdMap.values();
                BigDecimal sum = values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                deductTaxAmount = deductTaxAmountTotal.subtract(sum);
            } else if (groupTotalAmount.signum() != 0) {
                // The ratio is cut to ten decimals and the share to amount precision, both toward
                // zero; for example, -100.00 × 0.3 gives -30.00.
                deductTaxAmount = deductTaxAmountTotal.multiply(actchecktaxamount.divide(groupTotalAmount, amtScale, BigDecimal.ROUND_DOWN));
                deductTaxAmount = deductTaxAmount.setScale(amtPrecision, BigDecimal.ROUND_DOWN);
            }
            // Rows within the group that share a srcentryid1 accumulate into one key.
            taxAmountBySrcEntryIdMap.put(srcentryid1, taxAmountBySrcEntryIdMap.computeIfAbsent(srcentryid1, k -> BigDecimal.ZERO).add(deductTaxAmount));
        }
        BinaryOperator<BigDecimal> sumOperator = (a, b) -> a.add(b);
        // Merging by addition keeps the shares that earlier groups already put into the caller's
        // map.
        taxAmountBySrcEntryIdMap.forEach((key, value) -> {
            inTaxAmountBySrcEntryIdMap.merge(key, value, sumOperator);
        });
    }

    /**
     * Adds the three per-rule maps into the result map key by key, so a row's final deduction is
     * the sum of its purchase-order, material and pool shares.
     */
    private static void mergeAndSumMaps(Map<String, BigDecimal> inTaxAmountByPoentryidMap,
                                        Map<String, BigDecimal> inTaxAmountByMaterialIdMap,
                                        Map<String, BigDecimal> inTaxAmountByAllMap,
                                        Map<String, BigDecimal> deductTaxAmountBySrcEntryid) {
        BinaryOperator<BigDecimal> sumOperator = (a, b) -> a.add(b);
        inTaxAmountByPoentryidMap.forEach((key,value)->{deductTaxAmountBySrcEntryid.merge(key, value, sumOperator);});
        inTaxAmountByMaterialIdMap.forEach((key,value)->{deductTaxAmountBySrcEntryid.merge(key, value, sumOperator);});
        inTaxAmountByAllMap.forEach((key,value)->{deductTaxAmountBySrcEntryid.merge(key, value, sumOperator);});
    }

    /**
     * Sorts invoice rows into deduction rows and receipt rows by source bill type. Deduction-type
     * rows with status E are dropped. Every other row goes to inOrRecAllEntrys, and only those
     * with a positive actchecktaxamount also go to inOrRecEntrys. The target lists are appended
     * to, never cleared.
     */
    public static void separateEntriesByType(DynamicObjectCollection entrydys, Set<String> deductBills,
                                             List<DynamicObject> deductEntrys, List<DynamicObject> inOrRecAllEntrys,
                                             List<DynamicObject> inOrRecEntrys, String suffix) {
        entrydys.forEach(entrydy -> {
            String srcbilltype = entrydy.getString("srcbilltype" + suffix);
            if (deductBills.contains(srcbilltype)) {
                String entrystatus = entrydy.getString("entrystatus" + suffix);
                if (!"E".equals(entrystatus)) {
                    deductEntrys.add(entrydy);
                }
            } else {
                BigDecimal actchecktaxamount = entrydy.getBigDecimal("actchecktaxamount");
                if (actchecktaxamount.signum() > 0) {
                    inOrRecEntrys.add(entrydy);
                }
                inOrRecAllEntrys.add(entrydy);
            }
        });
    }

    /**
     * Reads the deduction bill types from the page cache as a JSON array. When the cache holds
     * nothing, it loads them from PurCheckMappingUtils.getDeductBill and caches them. On a cache
     * hit a new HashSet is returned, so changes to it do not reach the cache.
     */
    public static Set<String> getDeductBills(IPageCache cache) {
        Set<String> deductBills = null;
        String deductBillsStr = cache.get("deductBills");
        if (StringUtils.isEmpty(deductBillsStr)) {
            deductBills = PurCheckMappingUtils.getDeductBill();
            cache.put("deductBills", JSON.toJSONString(deductBills));
        } else {
            List<String> parseArray = JSON.parseArray(deductBillsStr, String.class);
            deductBills = new HashSet<>(8);
            deductBills.addAll(parseArray);
        }
        return deductBills;
    }

    /**
     * True only for the two tax-inclusive tax types; any other value, including null, takes the
     * ex-tax branch.
     */
    private static boolean isContainTax(String taxType) {
        return (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType))
                || (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType));
    }

    /**
     * The price scale is the price precision plus two; for example, precision 4 gives 6.
     */
    private static int getScale(int scale) {
        return scale + 2;
    }

    /**
     * Returns 10 for any precision, so amount ratios and intermediate amounts are carried to ten
     * decimals.
     */
    private static int getAmtScale(int scale) {
        return 10;
    }
}
