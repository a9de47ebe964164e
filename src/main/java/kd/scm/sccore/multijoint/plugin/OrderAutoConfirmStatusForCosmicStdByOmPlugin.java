/*
 * Pushes an order confirmation status for purchase orders whose business type BussinessTypeUtils
 * counts as a PmOm type. getDynamicObjects keeps only those rows. getRefDynamicObjects turns their
 * entry ids into entry, order and cfmstatus rows whose status is "E" or another configured option.
 * assembleJointParam builds one service call from these rows, and the license mode type decides
 * whether entry ids or order ids are sent. initValuePropertyAndOptionVar must run before
 * getRefDynamicObjects, since the query filters on the value property and options it sets.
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
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * @Description : 更新订单协同状态
 */
public final class OrderAutoConfirmStatusForCosmicStdByOmPlugin extends AbstractLinkEntityCustomParamPlugin {
    /**
     * Rows whose businesstype number is not a PmOm type are dropped;
     * OrderAutoConfirmStatusForCosmicStdPlugin keeps the opposite filter.
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        List<DynamicObject> queryDynamicObjects = this.queryDynamicObjects(pkIds);
        return queryDynamicObjects.stream().filter(dy -> {
            return BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype"));
        }).collect(Collectors.toList());
    }

    /**
     * businesstype is read here so getDynamicObjects can filter on it.
     */
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.poentryid poentryid");
        propertys.add("materialentry.pobillid pobillid");
        propertys.add("businesstype.number businesstype");
        return propertys;
    }

    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        groupKey.add("pobillid");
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
            if (poEntryId == null || poEntryId.isEmpty() || "0".equalsIgnoreCase(poEntryId)) {
                continue;
            }
            linkValues.add(poEntryId);
        }
        // The link property falls back to materialentry.poentryid when no link configuration set
        // one, and this has to happen before the filter below is built.
        if (this.getLinkProperty() == null) {
            this.setLinkProperty("materialentry.poentryid");
        }
        if (!linkValues.isEmpty()) {
            // poentryid stays in the grouping because the entry route in assembleJointParam needs
            // it, so entries 5 and 6 of order 9, both in E, give two rows.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    this.getSceneEntityNumber(),
                    "cfmstatus,materialentry.pobillid pobillid,materialentry.poentryid poentryid",
                    new QFilter[]{new QFilter(this.getLinkProperty(), "in", linkValues)
                            .and(new QFilter(this.getValueProperty(), "in", this.getValueOptions()))},
                    "id");
                 DataSet groupDataSet = dataSet
                        .groupBy(new String[]{"poentryid", "pobillid", "cfmstatus"}).finish()) {
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
            }
        }
        return dynamicObjects;
    }

    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {

        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
        Set<Long> orderIds = new HashSet<>(8);
        Set<Long> poentryIds = new HashSet<>(8);
        for (DynamicObject bill : orderList) {
            // Both ids must parse as longs, and repeated orders or entries collapse in their sets.
            orderIds.add(Long.parseLong(bill.getString("pobillid")));
            poentryIds.add(Long.parseLong(bill.getString("poentryid")));
        }
        int modeType = LicenseServiceHelper.getModeType();
        // Mode types 2 and 4 take the entry route; any other value takes the order route.
        boolean isxk = modeType == 2 || modeType == 4;
        // 按订单分录同步
        if (isxk) {
            // Sends the ALERT value of ConfirmStatusEnum with the distinct entry ids to
            // upOutSendConfirmStatus of SfcSupColService in app sfc of cloud mmc, as a GATHERMAP
            // parameter.
            if (!poentryIds.isEmpty()) {
                cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
                cosmicStdParamArgs.setCloudId("mmc");
                cosmicStdParamArgs.setAppId("sfc");
                cosmicStdParamArgs.setServiceName("SfcSupColService");
                cosmicStdParamArgs.setMethodName("upOutSendConfirmStatus");
                Map<String, Object> confirmMap = new HashMap<>(2);
                // 确认状态
                confirmMap.put("status", ConfirmStatusEnum.ALERT.getVal());
                confirmMap.put("entryids", new ArrayList<>(poentryIds));
                cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
                cosmicStdParamArgs.setParamMap(confirmMap);
            }
        } else {
            // 按订单id同步
            if (!orderIds.isEmpty()) {
                // Sends the same status under the key confirmstatus, with the order ids and the
                // entity pm_om_purorderbill, to writeBackStatus of OmPurOrderOpmService in app pm
                // of cloud scmc.
                cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
                cosmicStdParamArgs.setCloudId("scmc");
                cosmicStdParamArgs.setAppId("pm");
                cosmicStdParamArgs.setServiceName("OmPurOrderOpmService");
                cosmicStdParamArgs.setMethodName("writeBackStatus");
                Map<String, Object> confirmMap = new HashMap<>(2);
                confirmMap.put("entity", "pm_om_purorderbill");
                // 确认状态
                confirmMap.put("confirmstatus", ConfirmStatusEnum.ALERT.getVal());
                confirmMap.put("ids", new ArrayList<>(orderIds));
                cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
                cosmicStdParamArgs.setParamMap(confirmMap);
            }
        }
        if (this.logger.isInfoEnabled()) {
            this.logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}",
                    SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        // Null is returned when the chosen route has no ids, and that null is still logged.
        return cosmicStdParamArgs;
    }

}
