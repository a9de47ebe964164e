// Stand-in for the host platform: the conversion ("push") engine. It selects the source lines, runs
// the rule's plug-ins, builds one target bill per source bill by the rule's field map and records
// the source→target row links in BFTrackerServiceHelper. Target bills are returned, not saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.Expression;
import kd.bos.orm.query.QFilter;

public class ConvertServiceHelper {
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final String DEFAULT_FILTER_DESC = "The source row does not meet the conversion condition.";

    /** A source bill with one row of its link entry (row is null when the bill is taken as a whole without entry). */
    private record Line(DynamicObject bill, DynamicObject row) {
    }

    /** A row condition from one plug-in: filters, an expression, and the text reported for dropped rows. */
    private record Condition(List<QFilter> filters, String expression, String desc) {
    }

    /** Failure messages by source bill, in order. */
    private static final class Failures {
        private final Map<String, Object[]> bills = new LinkedHashMap<>();
        private final Map<String, Set<String>> messages = new LinkedHashMap<>();

        void add(Object billId, String billNo, String message) {
            String key = String.valueOf(billId);
            bills.putIfAbsent(key, new Object[]{billId, billNo});
            messages.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(message);
        }

        List<SourceBillReport> reports() {
            List<SourceBillReport> reports = new ArrayList<>();
            for (Map.Entry<String, Object[]> bill : bills.entrySet()) {
                reports.add(new SourceBillReport(bill.getValue()[0], (String) bill.getValue()[1],
                        String.join("; ", messages.get(bill.getKey()))));
            }
            return reports;
        }

        String message() {
            Set<String> all = new LinkedHashSet<>();
            messages.values().forEach(all::addAll);
            return all.isEmpty() ? null : String.join("\n", all);
        }
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertRuleElement rule = findRule(args);
        if (rule == null) {
            String message = args.getRuleId() != null ? "Conversion rule " + args.getRuleId() + " was not found."
                    : "No conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber() + ".";
            return new ConvertOperationResult(false, message, null, null, null);
        }
        String source = notBlank(args.getSourceEntityNumber()) ? args.getSourceEntityNumber() : rule.getSourceEntityNumber();
        String target = notBlank(args.getTargetEntityNumber()) ? args.getTargetEntityNumber() : rule.getTargetEntityNumber();
        List<ListSelectedRow> selected = args.getSelectedRows() == null ? new ArrayList<>() : args.getSelectedRows();
        LinkEntityPolicy link = rule.getLinkEntityPolicy();
        String srcEntry = link != null && notBlank(link.getSourceEntryKey()) ? link.getSourceEntryKey() : null;
        for (ListSelectedRow row : selected) {
            if (srcEntry == null && row != null && notBlank(row.getEntryEntityKey())) {
                srcEntry = row.getEntryEntityKey();
            }
        }
        Failures failures = new Failures();

        // (1) the selected source lines
        List<Line> lines = selectLines(source, srcEntry, selected, failures);

        // (2) the plug-ins and the row conditions they add
        OperateOption option = OperateOption.create();
        option.getVariables().putAll(args.getCustomParams());
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String className : rule.getPlugins()) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) TypesContainer.createInstance(className);
            plugin.setOption(option);
            plugin.setTgtMainType(tgtType instanceof BillEntityType ? (BillEntityType) tgtType : null);
            plugins.add(plugin);
        }
        // Only beforeBuildRowCondition, afterBuildQueryParemeter, afterGetSourceData and
        // afterConvert are raised in this stub, whereas the platform's push also raises events
        // such as beforeCreateTarget, afterCreateTarget and afterFieldMapping.
        List<Condition> conditions = new ArrayList<>();
        for (AbstractConvertPlugIn plugin : plugins) {
            BeforeBuildRowConditionEventArgs e = new BeforeBuildRowConditionEventArgs(selected);
            plugin.beforeBuildRowCondition(e);
            conditions.add(new Condition(e.getCustQFilters(), e.getCustFilterExpression(), e.getCustFilterDesc()));
        }
        List<String> srcFields = new ArrayList<>();
        for (AbstractConvertPlugIn plugin : plugins) {
            AfterBuildQueryParemeterEventArgs e = new AfterBuildQueryParemeterEventArgs();
            plugin.afterBuildQueryParemeter(e);
            srcFields.addAll(e.getSrcFields());
            conditions.add(new Condition(e.getQFilters(), null, null));
        }
        List<Line> kept = new ArrayList<>();
        for (Line line : lines) {
            String failed = failedCondition(line, srcEntry, conditions);
            if (failed == null) {
                kept.add(line);
            } else {
                failures.add(line.bill.getPkValue(), billNo(line.bill), failed);
            }
        }

        // the flat source rows, which plug-ins may change before the mapping reads them
        DynamicObjectType flatType = new DynamicObjectType(source);
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        addProperty(flatType, fldProperties, "id", new DynamicProperty("id"), false);
        if (srcEntry != null) {
            addProperty(flatType, fldProperties, srcEntry + ".id", new DynamicProperty(srcEntry + ".id"), true);
        }
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        addProperties(flatType, fldProperties, null, srcType);
        if (srcEntry != null && srcType.getProperty(srcEntry) instanceof EntryProp) {
            addProperties(flatType, fldProperties, srcEntry, ((EntryProp) srcType.getProperty(srcEntry)).getItemType());
        }
        for (Line line : kept) {
            addProperties(flatType, fldProperties, null, line.bill.getDynamicObjectType());
            if (line.row != null) {
                addProperties(flatType, fldProperties, srcEntry, line.row.getDynamicObjectType());
            }
        }
        for (String field : srcFields) {
            if (flatType.getProperty(field) == null) {
                addProperty(flatType, fldProperties, field, new DynamicProperty(field), srcEntry != null && field.startsWith(srcEntry + "."));
            }
        }
        List<DynamicObject> sourceRows = new ArrayList<>();
        Map<DynamicObject, Line> lineOf = new IdentityHashMap<>();
        for (Line line : kept) {
            DynamicObject flat = new DynamicObject(flatType);
            for (IDataEntityProperty property : new ArrayList<>(flatType.getProperties())) {
                flat.set(property.getName(), readSource(line, srcEntry, property.getName()));
            }
            sourceRows.add(flat);
            lineOf.put(flat, line);
        }
        AfterGetSourceDataEventArgs sourceArgs = new AfterGetSourceDataEventArgs(sourceRows, fldProperties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterGetSourceData(sourceArgs);
        }

        // (3) the target bills: one per source bill
        Map<String, String> headerMap = new LinkedHashMap<>();
        Map<String, Map<String, String>> entryMaps = new LinkedHashMap<>();
        for (Map.Entry<String, String> item : rule.getFieldMap().entrySet()) {
            String key = item.getKey();
            int dot = key.indexOf('.');
            if (dot < 0) {
                headerMap.put(key, item.getValue());
            } else {
                entryMaps.computeIfAbsent(key.substring(0, dot), k -> new LinkedHashMap<>()).put(key.substring(dot + 1), item.getValue());
            }
        }
        String tgtEntry = link != null && notBlank(link.getTargetEntryKey()) ? link.getTargetEntryKey()
                : entryMaps.isEmpty() ? null : entryMaps.keySet().iterator().next();
        if (tgtEntry != null) {
            entryMaps.putIfAbsent(tgtEntry, new LinkedHashMap<>());
        }
        Map<String, List<DynamicObject>> rowsByBill = new LinkedHashMap<>();
        for (DynamicObject flat : sourceRows) {
            Line line = lineOf.get(flat);
            if (line != null) {
                rowsByBill.computeIfAbsent(String.valueOf(line.bill.getPkValue()), k -> new ArrayList<>()).add(flat);
            }
        }
        List<DynamicObject> targets = new ArrayList<>();
        Map<Object, Map<String, List<AttachmentItemInfo>>> attachments = new LinkedHashMap<>();
        for (List<DynamicObject> rows : rowsByBill.values()) {
            DynamicObject srcBill = lineOf.get(rows.get(0)).bill;
            Long srcBillId = toLong(srcBill.getPkValue());
            DynamicObject bill = new DynamicObject(tgtType);
            Long billId = DB.genGlobalLongId();
            bill.set("id", billId);
            for (Map.Entry<String, String> item : headerMap.entrySet()) {
                setTarget(bill, item.getKey(), mapValue(rows.get(0), item.getValue()));
            }
            for (DynamicObject flat : rows) {
                Line line = lineOf.get(flat);
                Long srcEntryId = line.row == null ? srcBillId : toLong(line.row.getPkValue());
                if (srcEntry != null && line.row == null || tgtEntry == null) {
                    BFTrackerServiceHelper.addLink(source, srcBillId, srcEntryId, target, billId, billId);
                    continue;
                }
                for (Map.Entry<String, Map<String, String>> entry : entryMaps.entrySet()) {
                    DynamicObject row = bill.getDynamicObjectCollection(entry.getKey()).addNew();
                    Long rowId = DB.genGlobalLongId();
                    row.set("id", rowId);
                    for (Map.Entry<String, String> item : entry.getValue().entrySet()) {
                        setTarget(row, item.getKey(), mapValue(flat, item.getValue()));
                    }
                    if (entry.getKey().equalsIgnoreCase(tgtEntry)) {
                        BFTrackerServiceHelper.addLink(source, srcBillId, srcEntryId, target, billId, rowId);
                    }
                }
            }
            targets.add(bill);
            Map<String, List<AttachmentItemInfo>> panels = sourceAttachments(source, srcBill.getPkValue());
            if (!panels.isEmpty()) {
                attachments.put(billId, panels);
            }
        }

        // (4) afterConvert
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet(target, targets);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(new AfterConvertEventArgs(targetSet));
        }
        String message = failures.message();
        if (targets.isEmpty() && message == null) {
            message = "No source rows to convert.";
        }
        return new ConvertOperationResult(!targets.isEmpty(), message, targets,
                args.isBuildConvReport() ? failures.reports() : new ArrayList<>(), attachments);
    }

    private static ConvertRuleElement findRule(PushArgs args) {
        if (notBlank(args.getRuleId())) {
            return ConvertMetaServiceHelper.loadRule(args.getRuleId());
        }
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(args.getSourceEntityNumber(), args.getTargetEntityNumber());
        return rules.isEmpty() ? null : rules.get(0);
    }

    /** Groups the selected rows by bill; a row without entry pk takes all rows of the link entry. */
    private static List<Line> selectLines(String source, String srcEntry, List<ListSelectedRow> selected, Failures failures) {
        Map<String, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        for (ListSelectedRow row : selected) {
            if (row != null && row.getPrimaryKeyValue() != null) {
                byBill.computeIfAbsent(String.valueOf(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
            }
        }
        List<Line> lines = new ArrayList<>();
        for (Map.Entry<String, List<ListSelectedRow>> item : byBill.entrySet()) {
            DynamicObject stored = MemoryStore.find(source, item.getKey());
            if (stored == null) {
                failures.add(item.getValue().get(0).getPrimaryKeyValue(), null,
                        "Source bill " + item.getKey() + " of " + source + " was not found.");
                continue;
            }
            DynamicObject bill = MemoryStore.copy(stored);
            if (srcEntry == null || !(bill.getDynamicObjectType().getProperty(srcEntry) instanceof EntryProp)) {
                lines.add(new Line(bill, null));
                continue;
            }
            boolean whole = false;
            Set<String> wanted = new LinkedHashSet<>();
            for (ListSelectedRow row : item.getValue()) {
                Object entryPk = row.getEntryPrimaryKeyValue();
                if (entryPk == null || "".equals(String.valueOf(entryPk)) || "0".equals(String.valueOf(entryPk))) {
                    whole = true;
                } else {
                    wanted.add(String.valueOf(entryPk));
                }
            }
            DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(srcEntry);
            if (whole && entryRows.isEmpty()) {
                lines.add(new Line(bill, null));
            }
            Set<String> found = new HashSet<>();
            for (DynamicObject entryRow : entryRows) {
                String pk = String.valueOf(entryRow.getPkValue());
                if (whole || wanted.contains(pk)) {
                    lines.add(new Line(bill, entryRow));
                    found.add(pk);
                }
            }
            for (String pk : wanted) {
                if (!found.contains(pk)) {
                    failures.add(bill.getPkValue(), billNo(bill), "Entry row " + pk + " of source bill " + item.getKey() + " was not found.");
                }
            }
        }
        return lines;
    }

    /** The description of the first condition the line fails, or null when it passes them all. */
    private static String failedCondition(Line line, String srcEntry, List<Condition> conditions) {
        Function<String, Object> paths = path -> idOf(readSource(line, srcEntry, path));
        for (Condition condition : conditions) {
            boolean pass = true;
            for (QFilter filter : condition.filters) {
                if (filter != null && !filter.test(paths)) {
                    pass = false;
                    break;
                }
            }
            if (pass && notBlank(condition.expression)) {
                pass = QFilter.of(condition.expression).test(paths);
            }
            if (!pass) {
                return notBlank(condition.desc) ? condition.desc : DEFAULT_FILTER_DESC;
            }
        }
        return null;
    }

    /** "entry.field" reads the line's entry row, other paths the bill header; references are kept. */
    private static Object readSource(Line line, String srcEntry, String path) {
        String[] segments = path.split("\\.");
        Object current = line.bill;
        int start = 0;
        if (srcEntry != null && segments.length > 1 && segments[0].equalsIgnoreCase(srcEntry)) {
            current = line.row;
            start = 1;
        }
        return navigate(current, segments, start);
    }

    private static Object navigate(Object current, String[] segments, int start) {
        for (int i = start; i < segments.length && current != null; i++) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) current;
            current = "id".equalsIgnoreCase(segments[i]) ? obj.getPkValue() : obj.get(segments[i]);
        }
        return current;
    }

    /** Reads a path on a flat source row: its longest prefix that is a row property, then through references. */
    private static Object readFlat(DynamicObject flat, String path) {
        DynamicObjectType type = flat.getDynamicObjectType();
        if (type.getProperty(path) != null) {
            return flat.get(path);
        }
        String[] segments = path.split("\\.");
        for (int n = segments.length - 1; n >= 1; n--) {
            String head = String.join(".", java.util.Arrays.copyOf(segments, n));
            if (type.getProperty(head) != null) {
                return navigate(flat.get(head), segments, n);
            }
        }
        return null;
    }

    /** A source path gives the value as it is (references as records); anything else is an expression. */
    private static Object mapValue(DynamicObject flat, String spec) {
        String text = spec == null ? "" : spec.trim();
        if (PATH.matcher(text).matches() && !text.matches("(?i)null|true|false")) {
            return readFlat(flat, text);
        }
        return Expression.parse(text).eval(path -> idOf(readFlat(flat, path)), null);
    }

    private static void setTarget(DynamicObject obj, String field, Object value) {
        DynamicProperty property = obj.getDynamicObjectType().getProperty(field);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(field);
            rows.clear();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                DynamicObject copy = rows.addNew();
                for (IDataEntityProperty p : new ArrayList<>(item.getDynamicObjectType().getProperties())) {
                    copy.set(p.getName(), item.get(p.getName()));
                }
            }
            return;
        }
        if (value instanceof DynamicObject && property != null && !(property instanceof BasedataProp)) {
            value = ((DynamicObject) value).getPkValue();
        }
        obj.set(field, value);
    }

    private static void addProperties(DynamicObjectType flat, Map<String, DynamicProperty> fld, String prefix, DynamicObjectType type) {
        for (IDataEntityProperty property : new ArrayList<>(type.getProperties())) {
            if (property instanceof EntryProp) {
                continue;
            }
            String name = prefix == null ? property.getName() : prefix + "." + property.getName();
            if (flat.getProperty(name) != null) {
                continue;
            }
            DynamicProperty copy;
            if (property instanceof BasedataProp) {
                copy = new BasedataProp(name, ((BasedataProp) property).getBaseEntityId());
            } else if (property instanceof MulBasedataProp) {
                copy = new MulBasedataProp(name, ((MulBasedataProp) property).getBaseEntityId());
            } else {
                copy = new DynamicProperty(name);
            }
            addProperty(flat, fld, name, copy, prefix != null);
        }
    }

    /** Registers the property under its path and, for an entry field, under its bare name if free. */
    private static void addProperty(DynamicObjectType flat, Map<String, DynamicProperty> fld, String name,
            DynamicProperty property, boolean entryField) {
        flat.addProperty(property);
        fld.put(name, property);
        String[] segments = name.split("\\.");
        if (entryField && segments.length == 2) {
            fld.putIfAbsent(segments[1], property);
        }
    }

    private static Map<String, List<AttachmentItemInfo>> sourceAttachments(String source, Object billPk) {
        Map<String, List<AttachmentItemInfo>> panels = new LinkedHashMap<>();
        for (AttachmentInfoPackage pkg : AttachmentInfoPackage.getPersisted()) {
            if (source.equalsIgnoreCase(pkg.getFormId()) && String.valueOf(billPk).equals(String.valueOf(pkg.getPkId()))
                    && pkg.getAttachmentInfo() != null) {
                for (Map.Entry<String, List<AttachmentItemInfo>> panel : pkg.getAttachmentInfo().entrySet()) {
                    if (panel.getValue() != null && !panel.getValue().isEmpty()) {
                        panels.computeIfAbsent(panel.getKey(), k -> new ArrayList<>()).addAll(panel.getValue());
                    }
                }
            }
        }
        return panels;
    }

    private static String billNo(DynamicObject bill) {
        return bill.containsProperty("billno") ? bill.getString("billno") : null;
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean notBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
