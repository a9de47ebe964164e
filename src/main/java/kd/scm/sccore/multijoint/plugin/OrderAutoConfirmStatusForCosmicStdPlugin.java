/*
 * Pushes the order confirmation status for purchase orders whose business type BussinessTypeUtils
 * does not count as a PmOm type. getDynamicObjects drops the PmOm rows. getRefDynamicObjects finds
 * scene entity rows whose entry id matches and whose cfmstatus is "E" or another configured
 * option, giving one row per order and status. assembleJointParam sends the distinct order ids
 * with status "D" to upOrderConfirmStatus of PmSupColService in app pm of cloud scmc.
 * initValuePropertyAndOptionVar must run before the query so that the value property and options
 * are set.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * @Description : 更新订单确认状态
 */
public final class OrderAutoConfirmStatusForCosmicStdPlugin extends AbstractLinkEntityCustomParamPlugin {
    /**
     * The filter is the negation of the one in OrderAutoConfirmStatusForCosmicStdByOmPlugin, so a
     * row passes exactly one of the two.
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        List<DynamicObject> queryDynamicObjects = this.queryDynamicObjects(pkIds);
        return queryDynamicObjects.stream().filter(dy -> {
            return !BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype"));
        }).collect(Collectors.toList());
    }

    /**
     * businesstype is read here so getDynamicObjects can filter on it.
     */
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.poentryid poentryid");
        propertys.add("businesstype.number businesstype");
        return propertys;
    }

    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        groupKey.add("businesstype");
        return groupKey;
    }

    @Override
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        super.initValuePropertyAndOptionVar(customConfigMap);
        this.setValueProperty("cfmstatus");
        // "E" is added to whatever options the parent loaded, so rows with cfmstatus E always
        // match.
        this.addValueOption("E");
    }

    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        Set<String> linkValues = new HashSet<>(1024);
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            // Null, empty and "0" entry ids are skipped, and repeats collapse in the set.
            if (poEntryId == null || poEntryId.isEmpty() || "0".equalsIgnoreCase(poEntryId)) {
                continue;
            }
            linkValues.add(poEntryId);
        }
        // The link property falls back to materialentry.poentryid when none was configured, and
        // this has to happen before the filter below is built.
        if (this.getLinkProperty() == null) {
            this.setLinkProperty("materialentry.poentryid");
        }
        if (!linkValues.isEmpty()) {
            // poentryid is not in the grouping here, so entries 5 and 6 of order 9, both in E,
            // give a single row.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    this.getSceneEntityNumber(),
                    "cfmstatus,materialentry.pobillid pobillid",
                    new QFilter[]{new QFilter(this.getLinkProperty(), "in", linkValues)
                            .and(new QFilter(this.getValueProperty(), "in", this.getValueOptions()))},
                    "id");
                 DataSet groupDataSet = dataSet.groupBy(new String[]{"pobillid", "cfmstatus"}).finish()) {
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
            }
        }
        return dynamicObjects;
    }

    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {

        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
        Set<Long> orderIds = new HashSet<>(1024);
        for (DynamicObject bill : orderList) {
            // pobillid must parse as a long, and each order id is kept once.
            orderIds.add(Long.parseLong(bill.getString("pobillid")));
        }
        if (!orderIds.isEmpty()) {
            cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String, Object> confirmMap = new HashMap<>(2);
            // 确认状态
            confirmMap.put("status", "D");
            confirmMap.put("ids", new ArrayList<>(orderIds));
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            cosmicStdParamArgs.setServiceName("PmSupColService");
            cosmicStdParamArgs.setMethodName("upOrderConfirmStatus");
            cosmicStdParamArgs.setParamMap(confirmMap);
        }
        if (this.logger.isInfoEnabled()) {
            this.logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}",
                    SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        // Null is returned when orderList is empty.
        return cosmicStdParamArgs;
    }

}
