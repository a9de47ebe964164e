/*
 * Pushes source bills to a target entity through PurAutoPushService and loads the bills it
 * creates. It collects each bill's entry ids into a push map and asks for targets in audited
 * status. If the push does not report success, it logs a warning. It then loads whatever target
 * ids came back, with only the id, material entry id and poentryid fields.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.checkmapping.PurAutoPushService;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 单据下推辅助工具
 */
public class BillPushAssistUtil {

    private static final Log log = LogFactory.getLog(BillPushAssistUtil.class);

    /**
     * Pushes every entry row of the source bills (as srcEntity) to targetEntity by the conversion
     * rule between them, saves and audits the targets, and returns them as stored. Targets that
     * fail to save are left out; the failure is logged.
     */
    public static List<DynamicObject> pushToTargetAuditBill(List<DynamicObject> srcBills, String srcEntity,
            String entryKey, String targetEntity) {
        // Keyed by bill id in source order. A bill listed twice keeps only its later entry list.
        Map<Long, Collection<Long>> pushData = new LinkedHashMap<>();
        for (DynamicObject bill : srcBills) {
            List<Long> entryIds = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // Going through String.valueOf lets a pk of any numeric type become a Long; a
                // non-numeric pk throws NumberFormatException.
                entryIds.add(Long.valueOf(String.valueOf(row.getPkValue())));
            }
            pushData.put(Long.valueOf(String.valueOf(bill.getPkValue())), entryIds);
        }
        Map<String, Object> pushMap = new HashMap<>(8);
        pushMap.put("sourceEntity", srcEntity);
        pushMap.put("targetEntity", targetEntity);
        pushMap.put("sourceEntryKey", entryKey);
        // Asks for audited targets by passing the AUDIT code "C".
        pushMap.put("billStatus", BillStatusEnum.AUDIT.getVal());
        pushMap.put("pushData", pushData);
        pushMap.put("paramMap", new HashMap<String, String>());
        Map<String, Object> result = new PurAutoPushService().autoPush(pushMap);
        if (!Boolean.TRUE.equals(result.get("succed"))) {
            log.warn("BillPushAssistUtil push " + srcEntity + " -> " + targetEntity + ": " + result.get("message"));
        }
        // Ids are used even after a failed push, so any targets that were created still come back.
        // A data value that is not a collection counts as none.
        Collection<?> targetIds = result.get("data") instanceof Collection ? (Collection<?>) result.get("data")
                : Collections.emptyList();
        if (targetIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Only these fields are loaded, so other target fields are not filled on the returned
        // objects.
        DynamicObject[] targets = BusinessDataServiceHelper.load(targetEntity,
                "id,materialentry.id,materialentry.poentryid",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(targetIds))});
        List<DynamicObject> targetList = new ArrayList<>(targets.length);
        Collections.addAll(targetList, targets);
        return targetList;
    }
}
