/*
 * Detects purchase orders whose linked pm_purorderbill has change status "B" and keeps them out of
 * row selection when target bills are built. Both query methods return early when the default
 * joint channel lacks the "self" joint type. filterChangingOrders turns selected rows into allowed
 * primary keys, buildIdFilterPrefix turns that result into a filter prefix, and purOrderIsChanging
 * answers per bill number. Each query method reads pur_order with its material entry, takes the
 * pobillid of the first row seen per bill number, and looks up change status in one batched query.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * 采购订单变更中过滤工具类
 */
public class PurOrderChangingUtil {

    /**
     * 引单时，过滤掉采购变更中的采购订单
     * @param e BeforeBuildRowConditionEventArgs
     * @return 合法的主键集合
     */
    public static List<Object> filterChangingOrders(BeforeBuildRowConditionEventArgs e) {
        // Returns null to mean no filtering is needed: no selection, no primary keys, the self
        // channel off, or no selected order changing. Otherwise it returns every selected id whose
        // bill number is not changing, and ids with an empty bill number are left out. Example:
        // ids 10 and 11 share PO1 and id 12 has PO2; if PO1's pobillid points to a bill with
        // status B, the result is [12].
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return null;
        }
        
        List<Object> selectedPks = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .distinct()
                .collect(Collectors.toList());
        if (selectedPks.isEmpty()) {
            return null;
        }

        // 检查是否开启直连
        DynamicObject defaultChannel = SystemJointChannelHelper.getDefaultJointChannelData();
        if (!SystemJointChannelHelper.hasSpecJointType(defaultChannel, "self")) {
            return null;
        }

        // 批量查询选中订单的 billno 和 pobillid
        DynamicObjectCollection purOrders = QueryServiceHelper.query("pur_order",
                "id,billno,materialentry.pobillid pobillid",
                new QFilter[]{new QFilter("id", "in", selectedPks)});

        // 按 billno 分组收集 orderIds，同时收集 pobillid
        Map<String, Set<Object>> billNoToIds = new HashMap<>(8);
        Map<String, List<String>> poBillIdToBillNos = new HashMap<>(8); // pobillid -> billnos
        Set<String> processedBillNos = new HashSet<>(8);

        for (DynamicObject purOrder : purOrders) {
            String billNo = purOrder.getString("billno");
            Object orderId = purOrder.get("id");
            if (StringUtils.isNotEmpty(billNo)) {
                billNoToIds.computeIfAbsent(billNo, k -> new HashSet<>()).add(orderId);
                // 收集 pobillid
                if (processedBillNos.add(billNo)) {
                    String poBillId = purOrder.getString("pobillid");
                    if (StringUtils.isNotEmpty(poBillId) && !"0".equals(poBillId)) {
                        poBillIdToBillNos.computeIfAbsent(poBillId, k -> new ArrayList<>()).add(billNo);
                    }
                }
            }
        }

        // 批量查询 pm_purorderbill 的变更状态
        Set<String> changingBillNos = new HashSet<>(8);
        if (!poBillIdToBillNos.isEmpty()) {
            List<Long> poBillIdLongs = new ArrayList<>(poBillIdToBillNos.size());
            for (String idStr : poBillIdToBillNos.keySet()) {
                try {
                    // Ids that are not valid longs drop out of the lookup, so their bill numbers
                    // stay treated as not changing.
                    poBillIdLongs.add(Long.parseLong(idStr));
                } catch (NumberFormatException ignored) {
                }
            }

            DynamicObjectCollection pmBills = QueryServiceHelper.query("pm_purorderbill",
                    "id,changestatus",
                    new QFilter[]{new QFilter("id", "in", poBillIdLongs)});

            for (DynamicObject pmBill : pmBills) {
                if ("B".equals(pmBill.getString("changestatus"))) {
                    // The id is turned back into a string to match the keys taken from pobillid.
                    String poIdStr = String.valueOf(pmBill.getLong("id"));
                    List<String> billNos = poBillIdToBillNos.get(poIdStr);
                    if (billNos != null) {
                        changingBillNos.addAll(billNos);
                    }
                }
            }
        }

        // 不在变更中的 billno，将其所有 id 加入合法 pk 集合
        if (changingBillNos.isEmpty()) {
            // With no changing order the selection stays as it is, signalled by null rather than a
            // full list.
            return null;
        }

        List<Object> validPks = new ArrayList<>(8);
        for (Map.Entry<String, Set<Object>> entry : billNoToIds.entrySet()) {
            if (!changingBillNos.contains(entry.getKey())) {
                validPks.addAll(entry.getValue());
            }
        }
        return validPks;
    }

    /**
     * 根据合法主键集合构建过滤前缀
     * @param validPks 合法主键集合，null 表示不需要过滤
     * @return QFilter 前缀字符串，如 "id in (1,2,3) AND ..."，无需过滤时返回空字符串
     */
    public static String buildIdFilterPrefix(List<Object> validPks) {
        // null gives no prefix, and an empty list gives an always-false condition so that no row
        // matches. Otherwise, e.g. [12, 13] gives "id in (12,13) AND ". The result ends with AND,
        // so the caller must append the rest of the condition.
        if (validPks == null) {
            return "";
        }
        if (validPks.isEmpty()) {
            return "1 = -1 AND ";
        }
        return "id in (" + StringUtils.join(validPks.toArray(), ",") + ") AND ";
    }

    /**
     * 批量查询采购订单（按单据编号）是否处于变更中
     * @param billNos 订单单据编号
     * @return map，key 为 billNo，value 为是否变更中
     */
    public static Map<String, Boolean> purOrderIsChanging(List<String> billNos) {
        // Every input bill number gets a value: FALSE unless its first pobillid maps to a bill in
        // status B. Repeated numbers collapse into one key, and numbers missing from pur_order
        // stay FALSE.
        Map<String, Boolean> result = new HashMap<>(8);
        if (billNos == null || billNos.isEmpty()) {
            return result;
        }

        // 检查是否开启直连
        DynamicObject defaultChannel = SystemJointChannelHelper.getDefaultJointChannelData();
        if (!SystemJointChannelHelper.hasSpecJointType(defaultChannel, "self")) {
            for (String billNo : billNos) {
                result.put(billNo, Boolean.FALSE);
            }
            return result;
        }

        // 按订单编号查询订单的billno和pobillid
        DynamicObjectCollection purOrders = QueryServiceHelper.query("pur_order",
                "billno,materialentry.pobillid pobillid",
                new QFilter[]{new QFilter("billno", "in", billNos)});

        // 按 pobillid 收集订单编号
        Map<String, List<String>> poBillIdToBillNos = new HashMap<>(8);
        Set<String> processedBillNos = new HashSet<>(8);

        for (DynamicObject purOrder : purOrders) {
            String billNo = purOrder.getString("billno");
            if (StringUtils.isNotEmpty(billNo) && processedBillNos.add(billNo)) {
                String poBillId = purOrder.getString("pobillid");
                if (StringUtils.isNotEmpty(poBillId) && !"0".equals(poBillId)) {
                    poBillIdToBillNos.computeIfAbsent(poBillId, k -> new ArrayList<>()).add(billNo);
                }
            }
        }

        // 默认所有订单单据编号不在变更中
        for (String billNo : billNos) {
            result.put(billNo, Boolean.FALSE);
        }

        // 批量查询 pm_purorderbill 的变更状态
        if (poBillIdToBillNos.isEmpty()) {
            return result;
        }

        List<Long> poBillIdLongs = new ArrayList<>(poBillIdToBillNos.size());
        for (String idStr : poBillIdToBillNos.keySet()) {
            try {
                poBillIdLongs.add(Long.parseLong(idStr));
            } catch (NumberFormatException ignored) {
            }
        }

        DynamicObjectCollection pmBills = QueryServiceHelper.query("pm_purorderbill",
                "id,changestatus",
                new QFilter[]{new QFilter("id", "in", poBillIdLongs)});

        for (DynamicObject pmBill : pmBills) {
            if ("B".equals(pmBill.getString("changestatus"))) {
                String poIdStr = String.valueOf(pmBill.getLong("id"));
                List<String> mappedBillNos = poBillIdToBillNos.get(poIdStr);
                if (mappedBillNos != null) {
                    for (String bn : mappedBillNos) {
                        result.put(bn, Boolean.TRUE);
                    }
                }
            }
        }
        return result;
    }
}
