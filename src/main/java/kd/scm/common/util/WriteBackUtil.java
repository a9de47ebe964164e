/*
 * Keeps cumulative quantity fields on upstream entry rows in step with downstream bills. The three
 * write-back methods all run doWriteBack, which loads only the needed fields of the bills that own
 * the listed entries. It adds or subtracts each entry's summed quantity with addQty, recomputes
 * the unit or base-unit counterpart through convertQty, updates the refund totals when asked, and
 * saves only the bills it changed. partRejWriteBack is separate: it takes rejected quantities from
 * the caller or gathers them from delivery lines, and moves them into the order lines' sumrejqty.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反写工具类：把下游单据的数量累加（或扣减）到上游单据分录的累计字段上。
 *
 * <p>Arguments shared by the write-back methods:
 * <ul>
 * <li>entity: the upstream bill to write, e.g. "pur_order";</li>
 * <li>entryKey2Props: entry key -> the cumulative properties of that entry to write, e.g.
 * {"materialentry": ["suminstockbaseqty"]};</li>
 * <li>srcEntryIds: ids of the upstream entry rows to write; an id may repeat, one per downstream
 * row, and is written once;</li>
 * <li>srcEntryId2Qty: upstream entry id (as text) -> the quantity to write, already summed over
 * the downstream rows;</li>
 * <li>operation: "audit", "save" or "submit" add the quantity; "delete", "unaudit" or "unsubmit"
 * subtract it. Any other operation writes nothing.</li>
 * </ul>
 * A cumulative field never goes below zero (it is set to 0 then). The quantity goes into every listed
 * property as it is; no unit conversion is made between the listed properties.
 */
public class WriteBackUtil {

    private static final Log log = LogFactory.getLog(WriteBackUtil.class);

    /** 累加的操作 */
    private static final Set<String> ADD_OPERATIONS = new HashSet<>(Arrays.asList("audit", "save", "submit"));
    /** 扣减的操作 */
    private static final Set<String> SUBTRACT_OPERATIONS = new HashSet<>(Arrays.asList("delete", "unaudit", "unsubmit"));

    /** 累计退货补货数量 */
    private static final String SUMREFUNDQTY = "sumrefundqty";
    /** 累计退货补货基本数量 */
    private static final String SUMREFUNDBASEQTY = "sumrefundbaseqty";

    private WriteBackUtil() {
    }

    /**
     * 反写上游单据（如发货单 scp_saloutstock）分录的累计数量，规则同类说明。
     */
    public static void writeBackBill(String entity, Map<String, List<String>> entryKey2Props, List<Long> srcEntryIds,
            Map<String, BigDecimal> srcEntryId2Qty, String operation) {
        // With returnAdd false, only the listed properties and their unit counterparts are
        // written, never the refund totals.
        doWriteBack(entity, entryKey2Props, srcEntryIds, srcEntryId2Qty, operation, false);
    }

    /**
     * 反写采购订单累计数量。
     * Besides the listed properties, the unit/base-unit counterpart of each listed quantity
     * property ("sumreceiptbaseqty" and "sumreceiptqty", "sumrecretqty" and "sumrecretbaseqty",
     * ...) is recomputed from the new total when the entry has it and the caller did not list it
     * too, converted through the material's unit conversion (CommonUtil.getDesQtyConv).
     */
    public static void writeBackBillForPurOrder(String entity, Map<String, List<String>> entryKey2Props,
            List<Long> srcEntryIds, Map<String, BigDecimal> srcEntryId2Qty, String operation) {
        // Runs the same path as writeBackBill; the counterpart recomputation described above
        // happens inside doWriteBack for every write-back.
        doWriteBack(entity, entryKey2Props, srcEntryIds, srcEntryId2Qty, operation, false);
    }

    /**
     * 退货补货（replenishtype 为 "1"）反写采购订单。
     * Does what writeBackBillForPurOrder does, and also adds (or subtracts) the returned quantity
     * in the line's cumulative replenishment return, sumrefundqty with sumrefundbaseqty converted
     * from it, so that the returned quantity can be delivered again. The quantity counts as a
     * base-unit quantity when the first listed property is a base one ("...baseqty"), otherwise
     * as a quantity in the line's unit. Lines whose entry has no sumrefundqty get only the plain
     * write-back.
     */
    public static void writeBackBillByReturnAdd(String entity, Map<String, List<String>> entryKey2Props,
            List<Long> srcEntryIds, Map<String, BigDecimal> srcEntryId2Qty, String operation) {
        // returnAdd true makes doWriteBack also select sumrefundqty and sumrefundbaseqty and call
        // writeRefundQty for each written row.
        doWriteBack(entity, entryKey2Props, srcEntryIds, srcEntryId2Qty, operation, true);
    }

    /**
     * 部分拒收反写。A delivery line (scp_saloutstock) that an instock or receipt took in short
     * keeps the rest as rejected (rejectqty), and the order line counts it in sumrejqty so that it
     * can be delivered again.
     *
     * @param poEntryIds order lines (poentryid) whose sumrejqty is written
     * @param rejPoEntryIds order lines whose delivery-line rejections are taken (rejQtyMap null)
     * @param rejQtyMap poentryid -> rejected quantity; null takes the rejectqty of the delivery
     *            lines that the bills' lines name in saloutentryid
     * @param billNos numbers of the instocks or receipts (pur_instock, pur_receipt) behind the
     *            rejection
     * @param source "delete": the bills are being deleted, so their rejection is taken back (the
     *            quantity is subtracted from sumrejqty, not below 0, and the delivery lines'
     *            rejectqty is cleared); any other source adds the quantity
     */
    public static void partRejWriteBack(List<Object> poEntryIds, List<Object> rejPoEntryIds,
            Map<String, BigDecimal> rejQtyMap, List<String> billNos, String source) {
        // Without order lines to write, nothing is read or saved, so delivery rejections are not
        // cleared either.
        if (poEntryIds == null || poEntryIds.isEmpty()) {
            return;
        }
        boolean isDelete = "delete".equals(source);
        // A caller's map is used as it is; the gathering branch below runs only when rejQtyMap is
        // null, so the caller's map is never merged into.
        Map<String, BigDecimal> poEntryId2RejQty = rejQtyMap == null ? new HashMap<>() : rejQtyMap;
        // When rejQtyMap is null and there are no bill numbers, nothing is gathered and the method
        // ends at the empty check below.
        if (rejQtyMap == null && billNos != null && !billNos.isEmpty()) {
            Set<String> rejPoEntries = new HashSet<>();
            // rejPoEntryIds narrows which order lines may take a rejection; null means all of
            // poEntryIds.
            for (Object rejPoEntryId : rejPoEntryIds == null ? poEntryIds : rejPoEntryIds) {
                rejPoEntries.add(String.valueOf(rejPoEntryId));
            }
            List<Object> saloutEntryIds = new ArrayList<>();
            // Instocks and receipts are both searched by number, since the given numbers may
            // belong to either.
            for (String entity : new String[] {"pur_instock", "pur_receipt"}) {
                for (DynamicObject row : QueryServiceHelper.query(entity, "materialentry.saloutentryid saloutentryid",
                        new QFilter[] {new QFilter("billno", "in", billNos)})) {
                    // One query row per instock or receipt line; lines without a delivery link are
                    // skipped.
                    if (row.get("saloutentryid") != null) {
                        saloutEntryIds.add(row.get("saloutentryid"));
                    }
                }
            }
            if (saloutEntryIds.isEmpty()) {
                return;
            }
            // Whole delivery bills that contain any named line come back, so their other lines are
            // filtered out again below.
            DynamicObject[] salouts = BusinessDataServiceHelper.load("scp_saloutstock",
                    "id,materialentry.id,materialentry.poentryid,materialentry.rejectqty",
                    new QFilter[] {new QFilter("materialentry.id", "in", saloutEntryIds)});
            Set<String> saloutEntries = new HashSet<>();
            saloutEntryIds.forEach(id -> saloutEntries.add(String.valueOf(id)));
            for (DynamicObject salout : salouts) {
                for (DynamicObject row : salout.getDynamicObjectCollection("materialentry")) {
                    BigDecimal rejectQty = CommonUtil.getBigDecimalPro(row.get("rejectqty"));
                    String poEntryId = row.getString("poentryid");
                    if (saloutEntries.contains(String.valueOf(row.getPkValue())) && rejPoEntries.contains(poEntryId)
                            && rejectQty.signum() > 0) {
                        poEntryId2RejQty.merge(poEntryId, rejectQty, BigDecimal::add);
                        if (isDelete) {
                            // Clearing the rejection means the positive-quantity check above skips
                            // this line on a later run, so the same quantity is not taken back
                            // twice.
                            row.set("rejectqty", BigDecimal.ZERO);
                        }
                    }
                }
            }
            if (isDelete) {
                // Delivery bills are saved only on delete, the only case that changes them.
                SaveServiceHelper.save(salouts);
            }
        }
        if (poEntryId2RejQty.isEmpty()) {
            return;
        }
        // Order lines are found by poentryid; rows of the loaded orders that are not in poEntryIds
        // are skipped below.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
                "id,materialentry.id,materialentry.poentryid,materialentry.sumrejqty",
                new QFilter[] {new QFilter("materialentry.poentryid", "in", poEntryIds)});
        Set<String> poEntries = new HashSet<>();
        poEntryIds.forEach(id -> poEntries.add(String.valueOf(id)));
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal rejQty = poEntryId2RejQty.get(row.getString("poentryid"));
                // An order line listed in poEntryIds but missing from the map keeps its sumrejqty.
                if (rejQty != null && poEntries.contains(row.getString("poentryid"))) {
                    addQty(row, "sumrejqty", isDelete ? rejQty.negate() : rejQty);
                }
            }
        }
        // Every loaded order is saved, whether or not one of its rows changed.
        SaveServiceHelper.save(orders);
        log.info("WriteBackUtil partRejWriteBack " + source + " " + billNos + ": " + poEntryId2RejQty);
    }

    private static void doWriteBack(String entity, Map<String, List<String>> entryKey2Props, List<Long> srcEntryIds,
            Map<String, BigDecimal> srcEntryId2Qty, String operation, boolean returnAdd) {
        // Any missing argument makes the call a no-op; nothing is loaded or logged.
        if (entity == null || entryKey2Props == null || entryKey2Props.isEmpty() || srcEntryIds == null
                || srcEntryIds.isEmpty() || srcEntryId2Qty == null || srcEntryId2Qty.isEmpty()) {
            return;
        }
        int sign = getSign(operation);
        if (sign == 0) {
            log.warn("WriteBackUtil: operation " + operation + " neither adds nor subtracts, nothing written to " + entity);
            return;
        }
        // The id list repeats an id once per downstream row while the quantity map holds one
        // summed value per id, so each id is written once.
        Set<String> entryIds = new LinkedHashSet<>(srcEntryIds.size());
        for (Long srcEntryId : srcEntryIds) {
            if (srcEntryId != null) {
                // Ids become text to match String.valueOf of each row's primary key and the keys
                // of srcEntryId2Qty.
                entryIds.add(String.valueOf(srcEntryId));
            }
        }
        if (entryIds.isEmpty()) {
            return;
        }
        // Each entry key is handled on its own with one load and one save, so a bill touched under
        // two keys is loaded and saved twice.
        for (Map.Entry<String, List<String>> entryProps : entryKey2Props.entrySet()) {
            String entryKey = entryProps.getKey();
            List<String> props = entryProps.getValue();
            if (entryKey == null || props == null || props.isEmpty()) {
                continue;
            }
            // The select list holds the written fields, their counterparts, the refund totals when
            // returnAdd is set, and the material and unit fields that convertQty reads.
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, getSelectFields(entryKey, props, returnAdd),
                    new QFilter[] {new QFilter(entryKey + ".id", "in", new ArrayList<>(entryIds))});
            List<DynamicObject> updateBills = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                boolean isUpdate = false;
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    String entryId = String.valueOf(row.getPkValue());
                    BigDecimal qty = srcEntryId2Qty.get(entryId);
                    // Whole bills are loaded, so rows that were not listed, or have no summed
                    // quantity, are skipped and keep their values.
                    if (!entryIds.contains(entryId) || qty == null) {
                        continue;
                    }
                    // Example: qty 5 on unaudit gives writeQty -5, so a sumreceiptqty of 3 becomes
                    // 0 rather than -2.
                    BigDecimal writeQty = sign > 0 ? qty : qty.negate();
                    // All listed properties get their new totals first, so the second loop
                    // converts from these new totals.
                    for (String prop : props) {
                        addQty(row, prop, writeQty);
                    }
                    for (String prop : props) {
                        // Example: props ["sumreceiptqty"] add 5 there, then sumreceiptbaseqty is
                        // set to the conversion of the new sumreceiptqty total, not of 5.
                        syncCounterpartQty(row, prop, props);
                    }
                    if (returnAdd) {
                        writeRefundQty(row, props.get(0), writeQty);
                    }
                    isUpdate = true;
                }
                if (isUpdate) {
                    updateBills.add(bill);
                }
            }
            if (!updateBills.isEmpty()) {
                // Only bills with at least one written row are saved, in one call per entry key.
                SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
            }
            log.info("WriteBackUtil: " + entity + "." + entryKey + " " + props + " " + operation + ", bills updated: "
                    + updateBills.size());
        }
    }

    /**
     * @return 1 累加，-1 扣减，0 不反写
     */
    private static int getSign(String operation) {
        if (operation == null) {
            return 0;
        }
        // Trimming and lower-casing lets " Audit " or "UNAUDIT" match.
        String op = operation.trim().toLowerCase();
        if (ADD_OPERATIONS.contains(op)) {
            return 1;
        }
        if (SUBTRACT_OPERATIONS.contains(op)) {
            return -1;
        }
        return 0;
    }

    private static String getSelectFields(String entryKey, List<String> props, boolean returnAdd) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.add(entryKey + ".id");
        for (String prop : props) {
            fields.add(entryKey + "." + prop);
            String counterpart = getCounterpartProp(prop);
            if (counterpart != null) {
                fields.add(entryKey + "." + counterpart);
            }
        }
        if (returnAdd) {
            fields.add(entryKey + "." + SUMREFUNDQTY);
            fields.add(entryKey + "." + SUMREFUNDBASEQTY);
        }
        // These fields are selected for every entry key; material, unit and basicunit feed
        // convertQty.
        for (String prop : new String[] {"material", "unit", "basicunit", "qty", "basicqty"}) {
            fields.add(entryKey + "." + prop);
        }
        // The set drops duplicates, so a caller listing both sumreceiptqty and sumreceiptbaseqty
        // selects each field once.
        return String.join(",", fields);
    }

    /**
     * 累加数量，结果不小于0
     */
    private static void addQty(DynamicObject row, String prop, BigDecimal writeQty) {
        // Example: 3 plus -5 gives -2, which is logged and stored as 0; the missing 2 is not kept
        // anywhere, so a later add starts from 0.
        BigDecimal sumQty = CommonUtil.getBigDecimalPro(row.get(prop));
        BigDecimal newQty = sumQty.add(writeQty);
        if (newQty.compareTo(BigDecimal.ZERO) < 0) {
            log.warn("WriteBackUtil: " + prop + " of entry " + row.getPkValue() + " would be " + newQty + ", set to 0");
            newQty = BigDecimal.ZERO;
        }
        row.set(prop, newQty);
    }

    /**
     * 同步换算对应单位的累计数量：prop 的对应字段由调用方一并反写时不处理。
     */
    private static void syncCounterpartQty(DynamicObject row, String prop, List<String> props) {
        String counterpart = getCounterpartProp(prop);
        // Nothing is converted when prop has no counterpart, when the caller writes the
        // counterpart itself, or when the row's entity lacks it.
        if (counterpart == null || props.contains(counterpart) || !hasProperty(row, counterpart)) {
            return;
        }
        // The direction follows prop: a unit quantity converts to base, and a base quantity
        // converts to unit.
        BigDecimal converted = convertQty(row, CommonUtil.getBigDecimalPro(row.get(prop)), !isBaseQtyProp(prop));
        // When no conversion exists, the counterpart keeps its old value instead of being set to
        // 0.
        if (converted != null) {
            row.set(counterpart, converted);
        }
    }

    /**
     * 反写累计退货补货数量及基本数量
     */
    private static void writeRefundQty(DynamicObject row, String firstProp, BigDecimal writeQty) {
        // The refund totals are written when the row has at least one of the two fields.
        if (!hasProperty(row, SUMREFUNDQTY) && !hasProperty(row, SUMREFUNDBASEQTY)) {
            return;
        }
        boolean isBaseQty = isBaseQtyProp(firstProp);
        String prop = isBaseQty ? SUMREFUNDBASEQTY : SUMREFUNDQTY;
        String counterpart = isBaseQty ? SUMREFUNDQTY : SUMREFUNDBASEQTY;
        // The refund field of the same kind as the written quantity gets the quantity, and its
        // counterpart is then converted from that field's new total.
        addQty(row, prop, writeQty);
        if (hasProperty(row, counterpart)) {
            BigDecimal converted = convertQty(row, CommonUtil.getBigDecimalPro(row.get(prop)), !isBaseQty);
            if (converted != null) {
                row.set(counterpart, converted);
            }
        }
    }

    private static boolean isBaseQtyProp(String prop) {
        return prop != null && prop.toLowerCase().endsWith("baseqty");
    }

    /**
     * 单位数量与基本单位数量字段的对应关系：sumreceiptqty <-> sumreceiptbaseqty，非数量字段返回 null
     */
    private static String getCounterpartProp(String prop) {
        if (prop == null) {
            return null;
        }
        String lower = prop.toLowerCase();
        if (lower.endsWith("baseqty")) {
            // Example: "sumreceiptbaseqty" gives "sumreceiptqty", while a bare "baseqty" has no
            // prefix and gives null.
            return lower.length() > "baseqty".length() ? lower.substring(0, lower.length() - "baseqty".length()) + "qty" : null;
        }
        if (lower.endsWith("qty")) {
            // Example: "sumrejqty" gives "sumrejbaseqty"; the result is always lower case,
            // whatever the case of prop.
            return lower.length() > "qty".length() ? lower.substring(0, lower.length() - "qty".length()) + "baseqty" : null;
        }
        return null;
    }

    private static boolean hasProperty(DynamicObject row, String prop) {
        // Checks the row's entity type, so a declared property counts even when its value is null.
        return row.getDataEntityType().getProperty(prop) != null;
    }

    /**
     * 按物料的计量单位换算（与 SaloutUtil 同步换算对应单位数量时一致）
     *
     * @param toBase true 单位数量换算为基本单位数量；false 基本单位数量换算为单位数量
     * @return 换算结果；不存在换算关系时返回 null
     */
    private static BigDecimal convertQty(DynamicObject row, BigDecimal value, boolean toBase) {
        DynamicObject material = asObject(row.get("material"));
        DynamicObject unit = asObject(row.get("unit"));
        DynamicObject basicUnit = asObject(row.get("basicunit"));
        // getDesQtyConv takes the source unit before the value and the target unit after it; the
        // two calls only swap unit and basicunit.
        BigDecimal converted = toBase ? CommonUtil.getDesQtyConv(material, unit, value, basicUnit)
                : CommonUtil.getDesQtyConv(material, basicUnit, value, unit);
        // A nonzero value that converts to zero is taken as a missing conversion and gives null;
        // zero converting to zero is returned as a real result.
        if (value.signum() != 0 && converted.signum() == 0) {
            log.warn("WriteBackUtil: entry " + row.getPkValue() + " has no unit conversion, counterpart not converted");
            return null;
        }
        return converted;
    }

    private static DynamicObject asObject(Object value) {
        // A value that is not a DynamicObject, such as an unset reference, is passed on to
        // getDesQtyConv as null.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }
}
