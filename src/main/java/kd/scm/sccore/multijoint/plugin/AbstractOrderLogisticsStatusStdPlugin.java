/*
 * Base for plugins that link source rows to purchase order entries and read back their logistics
 * status. Source rows are read with the entry id aliased as poentryid and grouped by it. After the
 * parent's init, the link property is forced to materialentry.poentryid and the value property to
 * logstatus. getRefDynamicObjects uses both of these to find the matching rows in the scene
 * entity.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;

/**
 * @Description : 更新订单物流状态
 */
public abstract class AbstractOrderLogisticsStatusStdPlugin extends AbstractLinkEntityCustomParamPlugin {

    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.poentryid poentryid");
        return propertys;
    }

    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        return groupKey;
    }

    @Override
    public void initEntityLinkInfoVar(String linkConfigId) {
        // The parent runs first so its setup is kept; the link property is then overwritten
        // whatever the link configuration held.
        super.initEntityLinkInfoVar(linkConfigId);
        // 关联属性固定为订单分录
        this.setLinkProperty("materialentry.poentryid");
    }

    @Override
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        super.initValuePropertyAndOptionVar(customConfigMap);
        // Only the value property is fixed here, while the value options come from the parent's
        // handling of customConfigMap.
        this.setValueProperty("logstatus");
    }


    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        Set<String> linkValues = new HashSet<>();
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            if (poEntryId == null || poEntryId.isEmpty() || "0".equalsIgnoreCase(poEntryId)) {
                continue;
            }
            linkValues.add(poEntryId);
        }
        // A matched row needs a listed entry id and a logstatus among the value options, and
        // grouping by pobillid and logstatus returns each order once per status.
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

}
