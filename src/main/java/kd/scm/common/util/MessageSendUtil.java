/*
 * Links supplier-facing bills to the delivery bills their lines came from, and sends a bill's
 * message to the supplier's users through the message center. getAllSalOutStockBill gathers the
 * saloutentryid of every bill line, resolves them to delivery bill numbers in one query and maps
 * the numbers back per bill. send builds title and content from the bill number, finds recipients
 * through the supplier's business partner and passes the caller's extra map along as params.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 给供应商发送单据消息
 */
public class MessageSendUtil {

    /**
     * Bill id (as text) -> numbers of the delivery bills (scp_saloutstock) whose lines the bill's
     * lines name in saloutentryid. Every bill gets an entry, an empty set when it names none.
     */
    public static Map<String, Set<String>> getAllSalOutStockBill(List<DynamicObject> bills) {
        // Every bill id is seeded first, so callers can read any bill's entry without a null
        // check, even when no line links to a delivery.
        Map<String, Set<String>> salOutBillNos = new HashMap<>(bills.size());
        Set<Object> saloutEntryIds = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            salOutBillNos.put(bill.getString("id"), new LinkedHashSet<>());
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                Object saloutEntryId = row.get("saloutentryid");
                // Null, blank and "0" values count as no link and are kept out of the query; the
                // LinkedHashSet drops an id named by several lines.
                if (saloutEntryId != null && !"0".equals(String.valueOf(saloutEntryId).trim())
                        && !String.valueOf(saloutEntryId).trim().isEmpty()) {
                    saloutEntryIds.add(saloutEntryId);
                }
            }
        }
        // With no linked lines the query is skipped and every bill maps to an empty set.
        if (saloutEntryIds.isEmpty()) {
            return salOutBillNos;
        }
        Map<String, String> billNoOfEntry = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("scp_saloutstock", "billno,materialentry.id entryid",
                new QFilter[] {new QFilter("materialentry.id", "in", new ArrayList<>(saloutEntryIds))})) {
            // Keys are entry ids as text so they match String.valueOf of the saloutentryid read
            // below, whatever numeric type the property holds.
            billNoOfEntry.put(row.getString("entryid"), row.getString("billno"));
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                // A line without a link looks up "null" or "0", and no query row has such a key,
                // so it adds nothing.
                String billNo = billNoOfEntry.get(String.valueOf(row.get("saloutentryid")));
                if (billNo != null) {
                    salOutBillNos.get(bill.getString("id")).add(billNo);
                }
            }
        }
        return salOutBillNos;
    }

    /**
     * Sends the bill's message to the enabled admin users of its supplier's business partner.
     * extra: title, content (both follow the bill number, and entityName before it when given),
     * tplScene (the message tag) and orgScopeType; all of extra goes with the message as params.
     */
    public static void send(DynamicObject bill, Map<String, String> extra) {
        // Example: entityName "Order " and billno "PO-1" give the subject "Order PO-1", to which
        // title and content are appended; a missing part becomes empty rather than "null".
        String subject = (extra.get("entityName") == null ? "" : extra.get("entityName")) + bill.getString("billno");
        MessageInfo message = new MessageInfo();
        message.setTitle(subject + nullToEmpty(extra.get("title")));
        message.setContent(subject + nullToEmpty(extra.get("content")));
        message.setTag(extra.get("tplScene"));
        message.setEntityNumber(bill.getDataEntityType().getName());
        message.setBizDataId(bill.getLong("id"));
        message.setUserIds(getSupplierUserIds(bill));
        message.setParams(new HashMap<>(extra));
        MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * An empty recipient list comes back when the bill has no supplier, when the supplier has no
     * business partner, or when the partner has no enabled admin users.
     */
    private static List<Long> getSupplierUserIds(DynamicObject bill) {
        DynamicObject supplier = bill.getDynamicObject("supplier");
        DynamicObject bizPartner = supplier == null ? null : supplier.getDynamicObject("bizpartner");
        if (bizPartner == null) {
            return new ArrayList<>();
        }
        Long bizPartnerId = bizPartner.getLong("id");
        return BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(Collections.singleton(bizPartnerId))
                .getOrDefault(bizPartnerId, new ArrayList<>());
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
