/*
 * Builds and runs queries for the logistics entry rows (logentryentity) of supplier collaboration
 * bills, widening the selected columns with fields declared by logistics extension plugins.
 * queryDynamicObjectDataForMall loops over the order and sales-outbound entities. For each it asks
 * assembleSelectFlied for the select list, adds an audited-status filter and gathers the rows from
 * queryDynamicData, which keeps one row per logistics bill number. getQueryFields and
 * getMetadataFields check each plugin field against a fresh blank entry row before adding it.
 * putKuaidi100Maps copies plugin-mapped entry values into a caller's map, and every plugin lookup
 * goes through getExtendPlugin.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.form.GenericLogisticsSupportDefault;
import kd.sdk.scm.pur.extpoint.IGenericLogisticsSupport;

public class GenericLogisticsInfoQueryUtil {

    /**
     * Returns the audited rows of scp_order and then scp_saloutstock that match purBillNo. The
     * filter map built by BillAssistUtil.assembleBillNO from the "match" key is extended with
     * billstatus equal to the audit value. Deduplication happens per entity inside
     * queryDynamicData, so the same logbillno can appear once from each entity.
     */
    public List<DynamicObject> queryDynamicObjectDataForMall(String purBillNo){

        String[] entityKeys = {"scp_order","scp_saloutstock"};

        List data = new ArrayList(16);

        for (String entityKey : entityKeys) {
            Map<String, Object> poBillMap = new HashMap();
            poBillMap.put("match",purBillNo);
            Map<String, Map<String, Object>> filterMap = BillAssistUtil.assembleBillNO(entityKey,poBillMap);
            // 只要审核状态的单据
            Map<String, Object> billStatusFilter = new HashMap<>(8);
            billStatusFilter.put("=",BillStatusEnum.AUDIT.getVal());
            filterMap.put("billstatus",billStatusFilter);
            data.addAll(queryDynamicData(entityKey,assembleSelectFlied(entityKey),filterMap));
        }

        return data;
    }

    /**
     * Queries the entity with the given select list and filters, asking for logentryentity.logdate
     * descending, and returns one row per distinct logbillno. The first row met for a number is
     * kept and later ones are dropped, so under that ordering the newest logdate wins. Rows with a
     * null logbillno are skipped, and a null or empty result gives an empty list, never null.
     * Example: rows (LB1, day 5), (LB1, day 3), (LB2, day 4) give [LB1 day 5, LB2 day 4].
     */
    public List<DynamicObject> queryDynamicData(String entryKey, String fields, Map<String, Map<String, Object>> filterMap){
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        DynamicObjectCollection dynamicObjects = null;
        dynamicObjects = ORMUtil.queryDynamicObjectCollection(entryKey, fields, filterMap,"logentryentity.logdate desc");
        // logbillno去重
        Set<String> logBillNoSet = new HashSet<>();
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject:dynamicObjects) {
                String logBillNo = dynamicObject.getString("logbillno");
                if (logBillNo != null && logBillNoSet.add(logBillNo)){
                    dynamicObjectList.add(dynamicObject);
                }
            }
        }
        return dynamicObjectList;
    }

    /**
     * Returns the select list for one of four bill entities, aliasing each logistics entry column
     * to a flat name such as logid, logbillno or logdate. For scp_order, scp_saloutstock and
     * scp_invoice the plugin fields from getQueryFields are appended, each already led by a comma.
     * scp_receive always gets its fixed list without them, and any other key returns null. The
     * organisation column is aliased rcvorg for orders and sales outbound but org for invoices,
     * and only orders and sales outbound select recphone.
     */
    public String assembleSelectFlied(String billKey){
        String queryFields = getQueryFields(billKey);
        String properties = "";

        switch (billKey){
            case "scp_order":
                properties = "id,billno,billdate billdate,supplier.id supplier,rcvorg.id rcvorg,"
                        + "logentryentity.id logid,logentryentity.logsupplier logsupplier,logentryentity.logsupplier.number logsuppliernumber,logentryentity.logbillno logbillno,"
                        + "logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote,logentryentity.recphone recphone";
                if (StringUtils.isNotBlank(queryFields)){
                    return properties + queryFields;
                }
                break;
            case "scp_saloutstock":
                properties = "id,billno,billdate billdate,org.id rcvorg,supplier.id supplier,"
                        + "logentryentity.id logid,logentryentity.logsupplier logsupplier,logentryentity.logsupplier.number logsuppliernumber,logentryentity.logbillno logbillno,"
                        + "logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote,logentryentity.recphone recphone";
                if (StringUtils.isNotBlank(queryFields)){
                    return properties + queryFields;
                }
                break;
            case "scp_receive":
                return "id,billno,billdate billdate,rcvorg.id rcvorg,supplier.id supplier,"
                        + "logentryentity.id logid,logentryentity.logsupplier logsupplier,logentryentity.logsupplier.number logsuppliernumber,logentryentity.logbillno logbillno,"
                        + "logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote";
            case "scp_invoice":
                properties = "id,billno,billdate billdate,org.id org,supplier.id supplier,"
                        + "logentryentity.id logid,logentryentity.logsupplier logsupplier,logentryentity.logsupplier.number logsuppliernumber,logentryentity.logbillno logbillno,"
                        + "logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote";
                if (StringUtils.isNotBlank(queryFields)){
                    return properties + queryFields;
                }
                break;
            default: return null;
        }

        return properties;
    }

    /**
     * 动态查询字段
     * @param billKey
     * @return
     */
    public static String getQueryFields(String billKey){
        // A blank entity instance is created only to test which properties its metadata defines.
        // Entities without logentryentity give an empty string, and one new entry row serves as
        // the probe for field existence.
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(billKey);
        if (!newDynamicObject.containsProperty("logentryentity")){
            return "";
        }
        DynamicObjectCollection logentryentity = newDynamicObject.getDynamicObjectCollection("logentryentity");
        DynamicObject addNew = logentryentity.addNew();
        List<IGenericLogisticsSupport> logisticsPlugins = getExtendPlugin();
        StringBuilder sb=new StringBuilder();

        if (logisticsPlugins !=null && !logisticsPlugins.isEmpty()){
            logisticsPlugins.forEach(p -> {
                Map<String, String> tempFields = p.getExtendFields();
                if (tempFields==null || tempFields.isEmpty()) {
                    return;
                }
                for (Map.Entry<String,String> field:tempFields.entrySet()) {
                    String fieldValue = field.getValue();
                    if (StringUtils.isBlank(fieldValue)){
                        continue;
                    }
                    // A one-part value such as "code" is checked on the entry row and selected as
                    // logentryentity.code with the map key as alias. A two-part value
                    // "entry.field" is selected as written if the entry row has the second part,
                    // and values with three or more parts are ignored. Example: key extA with
                    // value code adds ",logentryentity.code extA".
                    String[] split = fieldValue.split("\\.");
                    if (split.length == 1) {
                        if (addNew.containsProperty(split[0])) {
                            sb.append(",").append("logentryentity.").append(field.getValue()).append(" ").append(field.getKey());
                        }
                    }
                    // 分录字段
                    else if (split.length == 2) {
                        // 判断分录是否存在字段名字段
                        if (addNew.containsProperty(split[1])) {
                            sb.append(",").append(field.getValue()).append(" ").append(field.getKey());
                        }
                    }
                }
            });
        }
        return sb.toString();
    }

    /**
     * Applies the same plugin field checks as getQueryFields but emits only the column path
     * followed by a space, with no alias, e.g. ",logentryentity.code ".
     */
    public static String getMetadataFields(String billKey){
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(billKey);
        if (!newDynamicObject.containsProperty("logentryentity")){
            return "";
        }
        DynamicObjectCollection logentryentity = newDynamicObject.getDynamicObjectCollection("logentryentity");
        DynamicObject addNew = logentryentity.addNew();
        List<IGenericLogisticsSupport> logisticsPlugins = getExtendPlugin();
        StringBuilder sb=new StringBuilder();

        if (logisticsPlugins !=null && !logisticsPlugins.isEmpty()){
            logisticsPlugins.forEach(p -> {
                Map<String, String> tempFields = p.getExtendFields();
                if (tempFields==null || tempFields.isEmpty()) {
                    return;
                }
                for (Map.Entry<String,String> field:tempFields.entrySet()) {
                    String fieldValue = field.getValue();
                    if (StringUtils.isBlank(fieldValue)){
                        continue;
                    }
                    String[] split = fieldValue.split("\\.");
                    if (split.length == 1) {
                        if (addNew.containsProperty(split[0])) {
                            sb.append(",").append("logentryentity.").append(field.getValue()).append(" ");
                        }
                    }
                    // 分录字段
                    else if (split.length == 2) {
                        // 判断分录是否存在字段名字段
                        if (addNew.containsProperty(split[1])) {
                            sb.append(",").append(field.getValue()).append(" ");
                        }
                    }
                }
            });
        }
        return sb.toString();
    }

    /**
     * 组织扩展字段集合
     * @param map
     * @param logentryentity
     * @return
     */
    public static Map<String,Object> putKuaidi100Maps(Map<String,Object> map, DynamicObject logentryentity ){
        // For each pair from a plugin's assembleExtPro, copies the entry-row value of the mapped
        // property into map under the pair's key. Later plugins overwrite equal keys, and the same
        // map instance is returned.
        List<IGenericLogisticsSupport> logisticsPlugins = getExtendPlugin();
        if (logisticsPlugins !=null && !logisticsPlugins.isEmpty()){
            logisticsPlugins.forEach(p -> {
                Map<String, String> tempFields = p.assembleExtPro();
                if (tempFields==null || tempFields.isEmpty()){
                    return;
                }
                for (Map.Entry<String,String> field:tempFields.entrySet()) {
                    String value = field.getValue();
                    if (logentryentity.containsProperty(value)){
                        map.put(field.getKey(),logentryentity.get(value));
                    }
                }
            });
        }
        return map;
    }

    /**
     * 获取插件集合
     *
     * @return 获取插件集合
     */
    public static List<IGenericLogisticsSupport> getExtendPlugin() {
        IGenericLogisticsSupport defaultSupport = new GenericLogisticsSupportDefault();
        // Resolves the implementations registered for the SCM_PUR_GENERIC_LOGISTICS_SUPPORT
        // extension point, with GenericLogisticsSupportDefault supplied as the default.
        PluginProxy<IGenericLogisticsSupport> pluginProxy = PluginProxy.create(defaultSupport,
                                                                               IGenericLogisticsSupport.class, "SCM_PUR_GENERIC_LOGISTICS_SUPPORT", null);
        return pluginProxy.getPlugins();
    }

}
