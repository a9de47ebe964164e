/*
 * Sends the logistics status of purchase orders to another system through a standard service call.
 * getRefDynamicObjects turns the entry ids found on the source rows into one row per order and
 * logistics status. assembleJointParam then packs the distinct order ids from those rows into one
 * call to upLogisticsStatus of PmSupColService in app pm of cloud scmc, along with a status taken
 * from the configured value options. The link and value properties used in the query are set by
 * the parent's init methods.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * @Description : 更新订单物流状态
 */
public abstract class AbstractOrderLogisticsStatusForCosmicStdPlugin extends AbstractOrderLogisticsStatusStdPlugin {

    @Override
    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        Set<String> linkValues = new HashSet<>(1024);
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            // Null, empty and "0" entry ids are skipped, and repeats collapse in the set, so rows
            // "7", "7" and "0" give the single link value "7".
            if (poEntryId == null || poEntryId.isEmpty() || "0".equalsIgnoreCase(poEntryId)) {
                continue;
            }
            linkValues.add(poEntryId);
        }
        // With no link values no query runs and the list comes back empty; otherwise grouping by
        // pobillid and logstatus gives one row per order and status, so two entries of order 9 in
        // the same status give one row.
        if (!linkValues.isEmpty()) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    this.getSceneEntityNumber(),
                    "logstatus,materialentry.pobillid pobillid",
                    new QFilter[]{new QFilter(getLinkProperty(), "in", linkValues)
                            .and(new QFilter(getValueProperty(), "in", getValueOptions()))},
                    "id");
                 DataSet groupDataSet = dataSet.groupBy(new String[]{"pobillid", "logstatus"}).finish()) {
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
            }
        }
        return dynamicObjects;
    }

    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {

        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
        Set<Long> orderIds = new HashSet<>(1024);
        for (DynamicObject bill : orderList) {
            // Every row must carry a numeric pobillid or Long.parseLong throws; the set keeps each
            // order once.
            orderIds.add(Long.parseLong(bill.getString("pobillid")));
        }
        if (!orderIds.isEmpty()) {
            cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String, Object> logisticsMap = new HashMap<>(2);
            // Only one status is sent: the first value option the collection yields, or null when
            // there are none.
            logisticsMap.put("status", this.getValueOptions().stream().findFirst().orElse(null));
            logisticsMap.put("ids", new ArrayList<>(orderIds));
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            cosmicStdParamArgs.setServiceName("PmSupColService");
            cosmicStdParamArgs.setMethodName("upLogisticsStatus");
            cosmicStdParamArgs.setParamMap(logisticsMap);
        }
        if (this.logger.isInfoEnabled()) {
            this.logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}",
                    SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        // Null is returned when orderList is empty, and that null is still logged.
        return cosmicStdParamArgs;
    }
}
