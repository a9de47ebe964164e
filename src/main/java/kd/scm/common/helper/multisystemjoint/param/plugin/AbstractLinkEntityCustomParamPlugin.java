/*
 * Base for plugins that turn linked business records into a request for an outside system. State
 * is filled step by step: the link config sets the scene entity and link property, and the custom
 * config sets the value property and its options. The default query then reads scene records by
 * id, grouped on getGroupKeys. Subclasses supply the queried fields, the group keys, the
 * linked-record filter and the request assembly, and can read or override the loaded state through
 * the protected getters and setters.
 */
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * 关联实体自定义参数插件：多系统联接按关联配置查询业务单据（场景实体），找出关联的单据，按值属性与值选项过滤，
 * 再组装外部系统调用参数。
 * <p>
 * The framework calls, in this order: initEntityLinkInfoVar, getDynamicObjects, initValuePropertyAndOptionVar,
 * getProperty, getGroupKeys, getRefDynamicObjects and assembleJointParam (null means no call).
 */
public abstract class AbstractLinkEntityCustomParamPlugin {

    /**
     * 关联配置：sceneentity 场景实体编码，linkproperty 关联属性
     */
    private static final String LINK_CONFIG_ENTITY = "pbd_entitylinkconfig";

    /**
     * Not static, so each plugin logs under its concrete subclass's name.
     */
    protected Log logger = LogFactory.getLog(this.getClass());

    private String sceneEntityNumber;

    private String linkProperty;

    private String valueProperty;

    /**
     * Starts as an empty set so that addValueOption works before any init call. The LinkedHashSet
     * keeps config order and drops duplicates.
     */
    private Set<String> valueOptions = new LinkedHashSet<>(8);

    /**
     * Loads the link configuration: the scene entity and the link property. An unknown id leaves both unset.
     */
    public void initEntityLinkInfoVar(String linkConfigId) {
        // Long.valueOf throws NumberFormatException on a null or non-numeric id, before any query
        // runs.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(LINK_CONFIG_ENTITY,
                new QFilter("id", "=", Long.valueOf(linkConfigId)).toArray());
        // A missing config keeps the previous values rather than clearing them.
        if (config != null) {
            this.sceneEntityNumber = config.getString("sceneentity");
            this.linkProperty = config.getString("linkproperty");
        }
    }

    /**
     * Reads the value property ("valueproperty") and its options ("valueoptions", comma separated, kept in
     * their order). Each call replaces the options loaded before.
     */
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        // customConfigMap must not be null, and a missing key leaves valueProperty null.
        this.valueProperty = customConfigMap.get("valueproperty");
        // This is a new set instance, so a set fetched earlier through getValueOptions keeps the
        // old options.
        this.valueOptions = new LinkedHashSet<>(8);
        String options = customConfigMap.get("valueoptions");
        if (options != null) {
            for (String option : options.split(",")) {
                // Each piece is trimmed, and blank pieces from doubled or trailing commas are
                // skipped. For example, "A, B,A," yields A then B.
                if (!option.trim().isEmpty()) {
                    this.valueOptions.add(option.trim());
                }
            }
        }
    }

    /**
     * 业务单据：by default the scene records of the given ids.
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        // Subclasses may override this to fetch records another way; the default delegates to the
        // grouped query.
        return this.queryDynamicObjects(pkIds);
    }

    /**
     * Queries the scene entity's records of the given ids with the fields of getProperty(), one row per
     * distinct combination of getGroupKeys().
     */
    protected List<DynamicObject> queryDynamicObjects(Long[] pkIds) {
        // sceneEntityNumber must already be set by initEntityLinkInfoVar. Rows are ordered by id,
        // and both DataSets are closed by try-with-resources once the rows are copied out.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.sceneEntityNumber,
                String.join(",", this.getProperty()), new QFilter("id", "in", pkIds).toArray(), "id");
             DataSet groupDataSet = dataSet.groupBy(this.getGroupKeys().toArray(new String[0])).finish()) {
            // Copies the grouped rows into plain objects, so they stay readable after the DataSets
            // close.
            return ORM.create().toPlainDynamicObjectCollection(groupDataSet);
        }
    }

    /**
     * 要查询的属性，"path alias" each.
     */
    protected abstract Collection<String> getProperty();

    /**
     * 分组字段（getProperty 的别名）
     */
    protected abstract Set<String> getGroupKeys();

    /**
     * 关联单据：the linked records that pass the value filter.
     */
    public abstract List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData);

    /**
     * 组装外部系统调用参数；null means nothing is sent.
     */
    protected abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList);

    protected String getSceneEntityNumber() {
        return sceneEntityNumber;
    }

    protected String getLinkProperty() {
        return linkProperty;
    }

    protected void setLinkProperty(String linkProperty) {
        this.linkProperty = linkProperty;
    }

    protected String getValueProperty() {
        return valueProperty;
    }

    protected void setValueProperty(String valueProperty) {
        this.valueProperty = valueProperty;
    }

    protected Set<String> getValueOptions() {
        return valueOptions;
    }

    protected void addValueOption(String valueOption) {
        this.valueOptions.add(valueOption);
    }
}
