/*
 * Builds purchase test data on the host's in-memory services. declare() registers the bill
 * entities, and the other helpers create records, bills, field mappings, invoicing schemes,
 * workbench tabs, forms and check mappings, saving them through SaveServiceHelper. Field values
 * travel as flat key/value arrays made with of(), which set() walks two at a time, turning Integer
 * values into BigDecimal. HostTestBase clears declared entities before each test, so declare() has
 * to run in every test before bills of these entities are built.
 */
package kd.scm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The purchase bills as the host declares them, and short ways to store them.
 */
public final class PurchaseData {
    /**
     * Line fields shared by every materialentry declared below. "name=entity" declares a reference
     * to that base data entity, and a bare name declares a plain field. Each bill type appends its
     * own extra fields after this list.
     */
    private static final String QTY_FIELDS = "material=bd_material,unit=bd_measureunits,basicunit=bd_measureunits,"
            + "linetype=bd_linetype,poentryid,pobillid,pobillno,srcentryid,srcbillid,qty,basicqty,taxamount,entrystatus,"
            + "rowlogstatus,sumreceiptqty,sumreceiptbaseqty,suminstockqty,suminstockbaseqty,sumaccepttaxamount,"
            + "purtype=bd_purtype,goods=mal_goods";

    private PurchaseData() {
    }

    public static void declare() {
        // Order lines get the shared fields plus the order-side running totals; "entry(...)"
        // declares an entry whose rows hold the listed fields.
        EntityMetadataCache.declare("pur_order", "billno,billstatus,logstatus,cfmstatus,srctype,billdate,"
                + "businesstype=bd_biztype,org=bos_org,supplier=bd_supplier,materialentry(" + QTY_FIELDS + ",sumoutstockqty,sumoutstockbaseqty,"
                + "sumreceiveqty,sumrecretqty,sumrecretbaseqty,suminstockretqty,suminstockretbaseqty,sumrefundqty,"
                + "sumrefundbaseqty,vmistockqty,iscontrolqty,saloutbaseqtyup,relateoutstockbaseqty,schedulebaseqty,"
                + "sumrejqty,reavailableqty,basereavailableqty,sumapaccepttaxamount,relateapaccepttaxamount)");
        // Four bill types share one layout: the shared line fields plus rejectqty.
        for (String salout : new String[]{"pur_saloutstock", "scp_saloutstock", "pur_accept_apply", "scp_accept_apply"}) {
            EntityMetadataCache.declare(salout, "billno,billstatus,logstatus,cfmstatus,billdate,createtime,"
                    + "supplier=bd_supplier,materialentry(" + QTY_FIELDS + ",rejectqty)");
        }
        // Receipts, instocks and returns share one layout: their lines add saloutentryid, and
        // their headers carry isreturn and businessdirect.
        for (String inbound : new String[]{"pur_receipt", "pur_instock", "pur_return"}) {
            EntityMetadataCache.declare(inbound, "billno,billstatus,isreturn,replenishtype,businessdirect,billdate,"
                    + "supplier=bd_supplier,materialentry(" + QTY_FIELDS + ",saloutentryid)");
        }
        EntityMetadataCache.declare("bd_linetype", "number,controlcriterion,acceptance");
        EntityMetadataCache.declare("bd_measureunits", "number,precision");
        EntityMetadataCache.declare("scp_salreturn", "billno,replenishtype,materialentry(poentryid,pobillid,qty)");
        // pur_checkrelation has no entry: each record pairs one source entry id with one target
        // entry id and a quantity.
        EntityMetadataCache.declare("pur_checkrelation", "poentryid,srcentryid,tarentryid,qty,srcid,tarid,srcentitykey,tarentitykey,createdate");
    }

    /** Stores a record with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fields) {
        // The record is built unsaved, filled, then stored, and the same object is returned, so
        // callers can read its pk afterwards.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, fields);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A bill (not stored) with header fields and one materialentry row per array of field/value pairs. */
    public static DynamicObject bill(String entity, Object[] header, Object[]... lines) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        set(bill, header);
        // Rows are appended to materialentry in argument order, so the first row is the first
        // array given.
        for (Object[] line : lines) {
            set(bill.getDynamicObjectCollection("materialentry").addNew(), line);
        }
        return bill;
    }

    public static DynamicObject saveBill(String entity, Object[] header, Object[]... lines) {
        // Saves the bill built by bill(); the returned object is the stored one, which load() and
        // line() re-read by pk.
        DynamicObject bill = bill(entity, header, lines);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** A stored bill with one row of the named entry per array of field/value pairs. */
    public static DynamicObject saveBillIn(String entity, String entryKey, Object[] header, Object[]... lines) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        set(bill, header);
        // Same as saveBill but for any entry key, such as colsmap or colentry.
        for (Object[] line : lines) {
            set(bill.getDynamicObjectCollection(entryKey).addNew(), line);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** Adds one row of the named entry per array of field/value pairs; gives back the bill. */
    public static DynamicObject rows(DynamicObject bill, String entryKey, Object[]... lines) {
        // Rows are only added in memory; nothing is saved, so a stored bill must be saved again to
        // keep them.
        for (Object[] line : lines) {
            set(bill.getDynamicObjectCollection(entryKey).addNew(), line);
        }
        return bill;
    }

    /**
     * Stores an enabled field mapping (pbd_billfieldmapping) from one entity to another, one colsmap
     * row per array of field/value pairs (targetobjcol, sourcebillcol, selectvalue, candidatekey,
     * formula_tag). The two entities are stored as entity objects whose id is their number.
     */
    public static DynamicObject saveFieldMapping(String source, String target, Object[]... cols) {
        // pbd_billfieldmapping is declared with its colsmap entry only when the current metadata
        // lacks that entry, so an earlier declaration in the same test is kept.
        if (EntityMetadataCache.getDataEntityType("pbd_billfieldmapping").getProperty("colsmap") == null) {
            EntityMetadataCache.declare("pbd_billfieldmapping", "sourcebill=bos_entityobject,"
                    + "targetobj=bos_entityobject,isenable,colsmap(targetobjcol,sourcebillcol,selectvalue,candidatekey,formula_tag)");
        }
        // Saving both entity objects with an id equal to their number lets sourcebill and
        // targetobj below be set to the plain entity numbers.
        save("bos_entityobject", "id", source, "number", source);
        save("bos_entityobject", "id", target, "number", target);
        return saveBillIn("pbd_billfieldmapping", "colsmap", of("sourcebill", source, "targetobj", target,
                "isenable", true), cols);
    }

    /** A colsmap row that takes the source column as it is (selectvalue "0"). */
    public static Object[] mapColumn(String target, String source, boolean candidateKey) {
        // For example, mapColumn("qty", "basicqty", false) maps source basicqty to target qty and
        // does not mark qty as a candidate key.
        return of("targetobjcol", target, "sourcebillcol", source, "selectvalue", "0", "candidatekey", candidateKey);
    }

    /** A colsmap row that computes the value by a formula (selectvalue "1"). */
    public static Object[] mapFormula(String target, String expression, boolean candidateKey) {
        // The expression is placed in the JSON text without escaping, so it must hold no double
        // quote or backslash; "qty*2" gives {"expression":"qty*2"}.
        return of("targetobjcol", target, "selectvalue", "1", "candidatekey", candidateKey,
                "formula_tag", "{\"expression\":\"" + expression + "\"}");
    }

    /** Registers a form whose entry grid entryKey has the fields "a,b,..."; those in decimalFields are decimal. */
    public static void entryForm(String formId, String entryKey, String fields, String decimalFields) {
        // Builds layout metadata only, with no entity: a grid whose id is entryKey + "_id", and
        // one field control per key, parented to that id.
        FormMetadata form = new FormMetadata();
        form.setKey(formId);
        ControlAp<EntryGrid> grid = new ControlAp<>();
        grid.setId(entryKey + "_id");
        grid.setKey(entryKey);
        form.getItems().add(grid);
        // Matching is by exact string, so a space after a comma in either list keeps that field
        // from being decimal.
        List<String> decimals = Arrays.asList(decimalFields.split(","));
        for (String key : fields.split(",")) {
            EntryFieldAp field = new EntryFieldAp();
            field.setKey(key);
            field.setParentId(grid.getId());
            field.setField(decimals.contains(key) ? new DecimalField() : new Field<>());
            form.getItems().add(field);
        }
        // Stored under formId in FormMetadataCache, which HostTestBase clears before each test.
        FormMetadataCache.putFormMetadata(form);
    }

    /**
     * Stores an invoicing or delivery scheme (pur_invoicecfg) listing on the detail entry of
     * listForm: each source "entity=plug-in class[=conversion rule]" gets the column mappings "target=source".
     */
    public static void invoiceScheme(String number, String targetBill, String listForm, String[] sources, String... columns) {
        // Every column mapping is repeated once per source and tied to it by sourcebill, so each
        // source bill gets the same target/source pairs.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("pur_invoicecfg");
        set(scheme, of("number", number, "targetbill", targetBill, "wobenchlistbill", listForm,
                "wobenchlistentitykey", "detail_entryentity"));
        for (String source : sources) {
            // For example, "pur_order=OrderPlugin=rule1" gives sourcebill pur_order, plugin
            // OrderPlugin and botprule rule1; with only two parts, botprule is null.
            String[] pair = source.split("=");
            set(scheme.getDynamicObjectCollection("sourceentry").addNew(), of("sourcebill", pair[0], "plugin", pair[1],
                    "botprule", pair.length > 2 ? pair[2] : null));
            for (String column : columns) {
                // Limit 2 splits at the first '=' only, so "flag=a==b" gives target flag and
                // source "a==b".
                String[] col = column.split("=", 2);
                set(scheme.getDynamicObjectCollection("colentry").addNew(),
                        of("sourcebill", pair[0], "targetcol", col[0], "sourcecol", col[1]));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /** Names a stored scheme and sets which detail columns it shows: "column=true|false". */
    public static void schemeView(String number, String name, String... columns) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("pur_invoicecfg",
                new QFilter("number", "=", number).toArray());
        scheme.set("name", name);
        // Rows are appended to any fieldentry rows the scheme already has, so calling this twice
        // for one scheme doubles them.
        for (String column : columns) {
            // "qty=true" gives fieldkey qty shown; Boolean.valueOf reads anything but "true" (in
            // any case) as false.
            String[] col = column.split("=");
            set(scheme.getDynamicObjectCollection("fieldentry").addNew(), of("fieldkey", col[0], "visible", Boolean.valueOf(col[1])));
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * Stores a bill-list tab of a workbench (pur_wobenchlistcfg): the entity it lists, its filter
     * rule, and field ("f:key=true|false") or operation ("op:key=true|false") visibility.
     */
    public static void workbenchTab(String workbench, String tabKey, String name, String entity, String condition,
            String... visibility) {
        DynamicObject tab = BusinessDataServiceHelper.newDynamicObject("pur_wobenchlistcfg");
        set(tab, of("wobenchbill", workbench, "tabkey", tabKey, "name", name, "entitykey", entity, "condition", condition));
        tab.getDynamicObjectCollection("fieldentry");
        tab.getDynamicObjectCollection("opentry");
        for (String item : visibility) {
            // The prefix up to the first ':' is cut off before splitting on '=': "op:audit=false"
            // gives opkey audit hidden, and "f:qty=true" gives fieldkey qty shown. Any item not
            // starting with "op:" is a field item, and an item without ':' is used whole.
            String[] kv = item.substring(item.indexOf(':') + 1).split("=");
            boolean op = item.startsWith("op:");
            set(tab.getDynamicObjectCollection(op ? "opentry" : "fieldentry").addNew(),
                    of(op ? "opkey" : "fieldkey", kv[0], "visible", Boolean.valueOf(kv[1])));
        }
        SaveServiceHelper.save(new DynamicObject[]{tab});
    }

    /** The host opens a form: a view for the show parameter (with its layout's controls), the plug-in, registerListener, then loadData. */
    public static FormView openForm(FormShowParameter parameter, IFormPlugin plugin) {
        FormView view = new FormView(parameter, null);
        view.addPlugin(plugin);
        // The controller is taken from this view's services, so registerListener and loadData act
        // on this view and the plug-in just added.
        IFormController controller = view.getService(IFormController.class);
        controller.registerListener();
        controller.loadData();
        return view;
    }

    /** The caption the form shows on a tab or label (its metadata text), or null. */
    @SuppressWarnings("unchecked")
    public static String caption(FormView view, String key) {
        Map<String, Object> metadata = view.getControlMetadata(key);
        // The text entry maps each locale to a caption and only zh_CN is read, so a caption
        // without a zh_CN value gives null.
        return metadata == null ? null : (String) ((Map<String, Object>) metadata.get("text")).get("zh_CN");
    }

    /** Stores the check mapping (pur_checkmapping) of a source bill: its plug-in and hand-check columns "target=source". */
    public static void checkMapping(String sourceBill, String plugin, String... columns) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("pur_checkmapping");
        set(mapping, of("sourcebill", sourceBill, "plugin", plugin));
        for (String column : columns) {
            // Columns take the same "target=source" form as invoiceScheme, split at the first '='
            // only.
            String[] col = column.split("=", 2);
            set(mapping.getDynamicObjectCollection("colentry").addNew(), of("targetcol", col[0], "sourcecol", col[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{mapping});
    }

    public static DynamicObject load(DynamicObject bill) {
        // Re-reads the stored copy by pk and entity name, so assertions see what was saved rather
        // than the in-memory object.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    public static DynamicObject line(DynamicObject bill, int index) {
        // Reloads the whole bill on each call; index is zero-based in materialentry row order.
        return load(bill).getDynamicObjectCollection("materialentry").get(index);
    }

    /** A request of the interface framework: {"data": [bills]}. */
    @SafeVarargs
    public static Map<String, Object> request(Map<String, Object>... bills) {
        // Copied into a HashMap because Map.of gives an immutable map, so callers can still add
        // keys to the request.
        return new HashMap<>(Map.of("data", Arrays.asList(bills)));
    }

    /** A bill of a request: header field/value pairs, and its lines under "entryentity". */
    public static Map<String, Object> requestBill(Object[] header, Object[]... lines) {
        Map<String, Object> bill = pairs(header);
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Object[] line : lines) {
            entries.add(pairs(line));
        }
        // With no lines given, entryentity is an empty list, not absent.
        bill.put("entryentity", entries);
        return bill;
    }

    /** A supplier whose business partner has this enabled admin user. */
    public static DynamicObject supplierWithAdmin(String number, long userId) {
        // The partner number is reused as the supplier number; enable is stored as the string "1",
        // while isadmin is a Boolean.
        DynamicObject partner = save("bd_bizpartner", "number", number);
        save("bos_bizpartneruser", "bizpartner", partner, "user", userId, "isadmin", true, "enable", "1");
        return save("bd_supplier", "number", number, "bizpartner", partner);
    }

    private static Map<String, Object> pairs(Object[] fields) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read as key then value, and a later duplicate key replaces the earlier one; an
        // odd-length array throws on its last key.
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        return map;
    }

    public static Object[] of(Object... fields) {
        // Returns its varargs array unchanged, so of("a", 1) reads as a field/value list at call
        // sites.
        return fields;
    }

    public static BigDecimal num(Object value) {
        // Going through String.valueOf turns Integer 30 into BigDecimal 30 with scale 0, and a
        // Double keeps its decimal text, so 0.1 gives exactly 0.1.
        return new BigDecimal(String.valueOf(value));
    }

    private static void set(DynamicObject obj, Object[] fields) {
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            // Only Integer values become BigDecimal; Long ids, booleans, strings and DynamicObject
            // references pass through as they are. Amounts and quantities should therefore be
            // written as int literals.
            obj.set((String) fields[i], value instanceof Integer ? num(value) : value);
        }
    }
}
