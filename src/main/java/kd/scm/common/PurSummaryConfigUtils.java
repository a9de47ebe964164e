/*
 * Helpers for a summary-plan table used in purchase checking, working only through arguments the
 * caller passes in. initSummaryPlan fills a combo field with the plans the user may pick, and
 * getPurSummaryConfig splits the chosen plan into dimension and value field lists that the caller
 * owns. setVisiable then uses those lists to show or hide prefixed summary columns. calSummaryData
 * groups detail rows by the dimension values into new summary rows, summing decimal fields.
 * deductSummary applies a fixed version of that grouping to deduction rows keyed by material, and
 * closeCheckStatus clears change flags on a header field and on every row of an entry.
 */
package kd.scm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ISVInfo;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 采购核对的pur_summary_config（汇总设置表）计算工具类;
 *
 */
public final class PurSummaryConfigUtils {
    /**
     * 获取对账合并设置信息
     */
    public static void initSummaryPlan(IFormView view, String sourcebill, String sourcebillentrykey, String summaryplan,Boolean ecommerce) {
        // Matches enabled plans for this source bill and entry with the same ecommerce flag that
        // are either global or created by the current user.
        QFilter qf = new QFilter("summaryplan.sourcebill", "=", sourcebill);
        qf.and("summaryplan.sourceentrykey", "=", sourcebillentrykey);
        qf.and("isenable", "=", "1");
        qf.and("ecommerce","=",ecommerce);
        QFilter qfglobal = new QFilter("global", "=", true);
        QFilter qfsingle = new QFilter("global", "=", false);
        qfsingle.and("creator", "=", RequestContext.get().getCurrUserId());
        qf.and(qfglobal.or(qfsingle));
        // Default plans come first, then global ones, so when nothing is selected yet the first
        // item picked below is a default plan whenever one matches.
        String orderby = "default desc,global desc";
        DynamicObjectCollection summaryConfigs = QueryServiceHelper.query("pur_summary_config", "id,name,summarydimension,summaryfield", new QFilter[]{qf}, orderby);

        // The combo items are replaced on every call; each label is the plan name and each value
        // is the plan id as a string.
        ComboEdit comboEdit = view.getControl(summaryplan);
        List<ComboItem> list = new ArrayList<>(8);
        for (DynamicObject dy : summaryConfigs) {
            String pkValue = dy.getString("id");
            String name = dy.getString("name");
            ComboItem comboItem = new ComboItem(new LocaleString(name), pkValue);
            list.add(comboItem);
        }
        comboEdit.setComboItems(list);
        //默认设置第一个
        String selectedPlan = view.getModel().getDataEntity().getString(summaryplan);
        // A value already on the data entity is set again after its item list is rebuilt;
        // otherwise the first plan is chosen, and with no matching plans the field stays empty.
        if (StringUtils.isNotEmpty(selectedPlan)) {
            view.getModel().setValue(summaryplan, selectedPlan);
        } else if (!list.isEmpty()) {
            view.getModel().setValue(summaryplan, list.get(0).getValue());
        }
    }

    /**
     * Clears the default flag on every enabled default plan for this plan id and ecommerce flag,
     * so none of them stays default after the save; with no matches an empty array is saved.
     */
    public static void setDefaultSummaryPlan(Long sourcebillId,Boolean ecommerce) {
        QFilter qf = new QFilter("summaryplan", "=", sourcebillId);
        qf.and("isenable", "=", "1");
        qf.and("default", "=", Boolean.TRUE);
        qf.and("ecommerce","=",ecommerce);
        DynamicObject[] loads = BusinessDataServiceHelper.load("pur_summary_config", "id,name,default,summarydimension,summaryfield", new QFilter[]{qf});
        for (DynamicObject dy : loads) {
            dy.set("default", "0");
        }
        SRMStoreDataTraceHelper.saveStoreData(loads);
    }

    /**
     * Results are appended to the caller's lists, which are left unchanged when summaryplan is
     * null or no record has that id. summaryplan must be a String holding a numeric id, or the
     * cast or Long.valueOf throws. For example "material,unit" adds two entries, while an empty
     * string adds one empty entry.
     */
    public static void getPurSummaryConfig(Object summaryplan, List<String> summarydimensionList, List<String> summaryfieldList) {
        QFilter qf;
        DynamicObject summaryConfig;
        if (summaryplan != null) {
            String key = (String) summaryplan;
            qf = new QFilter("id", "=", Long.valueOf(key));
            summaryConfig = QueryServiceHelper.queryOne("pur_summary_config", "id,name,summarydimension,summaryfield", new QFilter[]{qf});
            if (summaryConfig != null) {
                String summarydimension = summaryConfig.getString("summarydimension");
                String summaryfield = summaryConfig.getString("summaryfield");
                String[] summarydimensionsplit = summarydimension.split(",");
                String[] summaryfieldsplit = summaryfield.split(",");
                summarydimensionList.addAll(Arrays.asList(summarydimensionsplit));
                summaryfieldList.addAll(Arrays.asList(summaryfieldsplit));
            }
        }

    }

    /**
     * Returns null for a blank bill or entry key; otherwise the single dimension record for that
     * pair, or null if none exists.
     */
    public static DynamicObject getPurSummaryDimension(String sourcebill, String sourcebillentrykey) {
        if (StringUtils.isBlank(sourcebill) || StringUtils.isBlank(sourcebillentrykey)) {
            return null;
        }
        QFilter qf = new QFilter("sourcebill", "=", sourcebill);
        qf.and("sourceentrykey", "=", sourcebillentrykey);
        return QueryServiceHelper.queryOne("pur_summary_dimension", "id,name,summarydimension,summaryfield", new QFilter[]{qf});
    }

    /**
     * Runs in two passes. The first collects the ids of controls that map to dimension fields. The
     * second needs those ids so that property columns tied to a dimension's base-data field stay
     * visible.
     */
    public static void setVisiable(IFormView view, List<String> summarydimensionList, List<String> summaryfieldList, String entrykey, String entitykey, String suffix) {
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entrykey);
        Map<String, List<ControlAp<?>>> entryentitys = PurCheckMappingUtils.getProEntitykey(formmeta, entitykey);
        List<String> refFieldIds = new ArrayList<>(8);
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        for (Map.Entry<String, List<ControlAp<?>>> entryentity : entryentitys.entrySet()) {
            List<ControlAp<?>> values = entryentity.getValue();
            for (ControlAp<?> controlAp : values) {
                String name = controlAp.getKey();
                // replace removes every occurrence of suffix, not only a leading one: with suffix
                // "summ", "summmaterial" becomes "material".
                String sourceField = name.replace(suffix, "");
                if (summarydimensionList.contains(sourceField)) {
                    refFieldIds.add(controlAp.getId());
                }
                // Controls can also carry the ISV-qualified prefix, formed as ISV id, underscore,
                // then suffix.
                String isvsuffix = isvInfo.getId() + "_" + suffix;
                String isvSourceField = name.replace(isvsuffix, "");
                if (summarydimensionList.contains(isvSourceField)) {
                    refFieldIds.add(controlAp.getId());
                }
            }
        }
        for (Map.Entry<String, List<ControlAp<?>>> entryentity : entryentitys.entrySet()) {
            List<ControlAp<?>> values = entryentity.getValue();
            for (ControlAp<?> controlAp : values) {
                String name = controlAp.getKey();
                String sourceField = name.replace(suffix, "");

                String isvsuffix = isvInfo.getId() + "_" + suffix;
                String isvSourceField = name.replace(isvsuffix, "");
                String id = controlAp.getId();
                // For a base-data property field, the id is swapped for the id of the base field
                // it refers to. This lets the test below match it against the dimension controls
                // found in the first pass.
                if (controlAp instanceof EntryFieldAp) {
                    EntryFieldAp entryFieldAp = (EntryFieldAp)controlAp;
                    Field<?> field = entryFieldAp.getField();
                    if (field instanceof BasedataPropField) {
                        BasedataPropField basedataPropField = (BasedataPropField)field;
                        id = basedataPropField.getRefBaseFieldId();
                    }
                }
                // && binds tighter than ||, so a control is hidden when either prefix form applies
                // and its field is neither a dimension, a value field, nor a property of a
                // dimension control. Every other control, including those with neither prefix, is
                // made visible.
                if (name.startsWith(suffix) && !refFieldIds.contains(id) && !summarydimensionList.contains(sourceField) && !summaryfieldList.contains(sourceField) || name.startsWith(isvsuffix) && !refFieldIds.contains(id) && !summarydimensionList.contains(isvSourceField) && !summaryfieldList.contains(isvSourceField)) {
                    view.setVisible(false, new String[]{name});
                    continue;
                }
                view.setVisible(true, new String[]{name});
            }
        }
    }

    /**
     * The group key joins the dimension values in list order with no separator, using the primary
     * key for base-data values. For example, 10 and 5 give "105", so "1"+"23" and "12"+"3" both
     * give "123" and merge. Missing properties and null values add nothing, so rows with no
     * dimension values share the key "".
     */
    public static void calSummaryData(DynamicObjectCollection summentryentity, List<String> summarydimensionList, List<String> summaryfieldList, DynamicObjectCollection materialentrys, String suffix) {
        Map<String, Map<String, Object>> map = new HashMap<>();

        for (DynamicObject dy : materialentrys) {
            StringBuilder key = new StringBuilder();
            for (String keyField : summarydimensionList) {
                if (dy.containsProperty(keyField)) {
                    Object value = dy.get(keyField);
                    if (value instanceof DynamicObject) {
                        DynamicObject valuedy = (DynamicObject) value;
                        key.append(valuedy.getPkValue());
                    } else if (value != null) {
                        key.append(value);
                    }
                }
            }
            String mapKey = key.toString();
            // Dimension values are stored under their own keys; all rows in a group produce the
            // same key string, and the last row's value is kept.
            for (String keyField : summarydimensionList) {
                if (dy.containsProperty(keyField)) {
                    Object value = dy.get(keyField);
                    Map<String, Object> mapField = getFieldMap(map, mapKey);
                    mapField.put(keyField, value);
                    map.put(mapKey, mapField);
                }
            }
            for (String keyField : summaryfieldList) {
                if (dy.containsProperty(keyField)) {
                    Object value = dy.get(keyField);
                    // tempValue is null only for the first row of a group that stored no dimension
                    // value, and then the value is stored as is.
                    Object tempValue = map.get(mapKey);
                    if (tempValue == null) {
                        Map<String, Object> mapField = getFieldMap(map, mapKey);
                        mapField.put(keyField, value);
                        map.put(mapKey, mapField);
                    } else if (value instanceof BigDecimal) {
                        BigDecimal bigDecimalValue = (BigDecimal) value;
                        Map<String, Object> mapField = getFieldMap(map, mapKey);
                        BigDecimal bigDecimaltempValue = mapField.get(keyField) == null ? BigDecimal.ZERO : (BigDecimal) mapField.get(keyField);
                        BigDecimal add = bigDecimalValue.add(bigDecimaltempValue);
                        mapField.put(keyField, add);
                        map.put(mapKey, mapField);
                    } else {
                        Map<String, Object> mapField = getFieldMap(map, mapKey);
                        mapField.put(keyField, value);
                        map.put(mapKey, mapField);
                    }
                }
            }
        }

        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        // One summary row is added per group, in HashMap order rather than input order. Each value
        // is written under the plain prefixed key and the ISV-prefixed key, but only where the
        // summary entry has that property.
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            DynamicObject addNew = summentryentity.addNew();
            Map<String, Object> value = entry.getValue();
            for (Map.Entry<String, Object> field : value.entrySet()) {
                String fieldKey = suffix + field.getKey();
                if (addNew.containsProperty(fieldKey)) {
                    addNew.set(fieldKey, field.getValue());
                }
                String isvFieldKey = isvInfo.getId() + "_" + suffix + field.getKey();
                if (addNew.containsProperty(isvFieldKey)) {
                    addNew.set(isvFieldKey, field.getValue());
                }
            }
        }

    }

    /**
     * A newly created map is not put into the outer map here; every caller puts it back itself.
     */
    public static Map<String, Object> getFieldMap(Map<String, Map<String, Object>> map, String mapKey) {
        Map<String, Object> mapField = map.get(mapKey);
        if (mapField == null) {
            mapField = new HashMap<>(8);
        }

        return mapField;
    }

    /**
     * Each combo offers only fields of the entry that appear in the plan's own comma-separated
     * lists, labelled "name(key)" with the field key as value. A field named in both lists shows
     * in both combos. Both plan strings must be non-null for split to work.
     */
    public static void bulidMulComboList(IFormView view, DynamicObject summaryplan, String entityKey, String sourceentrykey) {

        MulComboEdit summarydimensionComboEdit = view.getControl("summarydimension");
        MulComboEdit summaryfieldComboEdit = view.getControl("summaryfield");
        String summarydimension = summaryplan.getString("summarydimension");
        String summaryfield = summaryplan.getString("summaryfield");
        List<PurCheckMappingFieldProp> fieldProps = getFieldProps(entityKey, sourceentrykey);
        String[] summarydisplit = summarydimension.split(",");
        String[] summaryfieldsplit = summaryfield.split(",");
        List<String> summarydimensionList = Arrays.asList(summarydisplit);
        List<String> summaryfieldList = Arrays.asList(summaryfieldsplit);
        List<ComboItem> listSummaryDimension = new ArrayList<>(8);
        List<ComboItem> listSummaryField = new ArrayList<>(8);
        for (PurCheckMappingFieldProp prop : fieldProps) {
            String sourcebillcol = prop.getSourcebillcol();
            String value = prop.getSourcebillcolno();
            ComboItem comboItem = new ComboItem(new LocaleString(value + "(" + sourcebillcol + ")"), sourcebillcol);
            if (summarydimensionList.contains(sourcebillcol)) {
                listSummaryDimension.add(comboItem);
            }
            if (summaryfieldList.contains(sourcebillcol)) {
                listSummaryField.add(comboItem);
            }
        }
        summarydimensionComboEdit.setComboItems(listSummaryDimension);
        summaryfieldComboEdit.setComboItems(listSummaryField);
    }

    /**
     * Gathers the key and localized name of every field control in the named entry of the form's
     * metadata.
     */
    private static List<PurCheckMappingFieldProp> getFieldProps(String entityKey, String sourceentrykey) {
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entityKey);
        Map<String, List<ControlAp<?>>> entryentity = PurCheckMappingUtils.getProEntitykey(formmeta, sourceentrykey);
        for (Map.Entry<String, List<ControlAp<?>>> entry : entryentity.entrySet()) {
            List<ControlAp<?>> items = entry.getValue();

            for (ControlAp<?> ap : items) {
                PurCheckMappingFieldProp prop = new PurCheckMappingFieldProp();

                // Controls that are not FieldAp, or that are bill forms, containers, buttons, bar
                // items, flex panels or vectors, are skipped.
                if (ap instanceof FieldAp && !(ap instanceof BillFormAp) && !(ap instanceof ContainerAp) && !(ap instanceof ButtonAp) && !(ap instanceof BarItemAp) && !(ap instanceof FlexPanelAp) && !(ap instanceof VectorAp)) {
                    prop.setSourcebillcol(ap.getKey());
                    prop.setSourcebillcolno(ap.getName().getLocaleValue());
                    fieldProps.add(prop);
                }
            }
        }

        return fieldProps;
    }

    /**
     * 先解除sourcebillentrykey的监听
     * 再解除summaryplan分录所有字段的监听
     */
    public static void closeCheckStatus(DynamicObject dyo, String sourcebillentrykey, String summaryplan) {
        // The property named by sourcebillentrykey must exist on the object's type, otherwise
        // getOrdinal throws. Its ordinal is also used for the same flag on every entry row.
        DynamicProperty textProp = dyo.getDynamicObjectType().getProperty(sourcebillentrykey);
        dyo.getDataEntityState().setBizChanged(textProp.getOrdinal(), false);
        DynamicObjectCollection entryColl = dyo.getDynamicObjectCollection(summaryplan);
        DynamicObjectType dynamicObjectType = entryColl.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (DynamicObject entry : entryColl) {
            for (IDataEntityProperty property : properties) {
                entry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }

    }

    /**
     * 把扣减分录按物料汇总后写入汇总分录
     * 源发票类型为1或4时不处理
     */
    public static void deductSummary(DynamicObject dataEntity, DynamicObjectCollection summentryentity) {
        String srcinvtype = dataEntity.getString("srcinvtype");
        if ("1".equals(srcinvtype) || "4".equals(srcinvtype)) {
            return;
        }
        DynamicObjectCollection deductentrys = dataEntity.getDynamicObjectCollection("deductentry");
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (DynamicObject dy : deductentrys) {
            // Rows without a material are grouped under the key "0".
            String mapKey = "0";
            DynamicObject materialde = dy.getDynamicObject("materialde");
            if (materialde != null) {
                mapKey = String.valueOf(materialde.getPkValue());
            }
            Map<String, Object> mapField = getFieldMap(map, mapKey);
            // Deduction tax amounts are summed per material into actchecktaxamount: rows of 100
            // and 50 for one material give 150.
            BigDecimal bigDecimalValue = dy.getBigDecimal("deducttaxamount");
            BigDecimal bigDecimaltempValue = mapField.get("actchecktaxamount") == null ? BigDecimal.ZERO : (BigDecimal) mapField.get("actchecktaxamount");
            BigDecimal add = bigDecimalValue.add(bigDecimaltempValue);
            mapField.put("actchecktaxamount", add);
            // The material is stored even when null. A unit is stored only when present, and a
            // later row's unit replaces an earlier one.
            mapField.put("material1", materialde);
            DynamicObject unitde = dy.getDynamicObject("unitde");
            if (unitde != null) {
                mapField.put("unit1", unitde);
            }
            map.put(mapKey, mapField);
        }

        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            DynamicObject addNew = summentryentity.addNew();
            Map<String, Object> value = entry.getValue();
            for (Map.Entry<String, Object> field : value.entrySet()) {
                // Each value goes under a "summ"-prefixed key, such as summactchecktaxamount,
                // summmaterial1 and summunit1, only where the summary entry has that property.
                String fieldKey = "summ" + field.getKey();
                if (addNew.containsProperty(fieldKey)) {
                    addNew.set(fieldKey, field.getValue());
                }
            }
        }
    }
}
