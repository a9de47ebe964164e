/*
 * Exercises PurSummaryConfigUtils on unsaved pur_check bills, covering four things. First, which
 * summary plans the check form offers and which one it picks. Second, how the chosen plan hides
 * summary columns. Third, how check lines and deductions are grouped by material into the summary
 * entry. Fourth, how the plan editor's combos are built. Before each test the summary entities are
 * declared, and two materials, a unit and one dimension record for pur_check's entryentity1 are
 * saved while the current user is 10.
 */
package kd.scm.common;

import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.rows;
import static kd.scm.PurchaseData.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurSummaryConfigUtilsTest extends HostTestBase {
    private static final String CONFIG = "pur_summary_config";

    /**
     * Saved fresh before each test; plan() points every plan at dimension unless a change replaces
     * summaryplan.
     */
    private DynamicObject m1;
    private DynamicObject m2;
    private DynamicObject pcs;
    private DynamicObject dimension;

    @Before
    public void declare() {
        EntityMetadataCache.declare("pur_summary_dimension", "name,sourcebill,sourceentrykey,summarydimension,summaryfield");
        EntityMetadataCache.declare(CONFIG, "name,summaryplan=pur_summary_dimension,isenable,ecommerce,global,"
                + "creator=bos_user,default,summarydimension,summaryfield");
        EntityMetadataCache.declare("pur_check", "billno,summaryplan,srcinvtype,"
                + "entryentity1(material1=bd_material,unit1=bd_measureunits,qty1,actchecktaxamount),"
                + "deductentry(materialde=bd_material,unitde=bd_measureunits,deducttaxamount),"
                + "summentryentity(summmaterial1=bd_material,summunit1=bd_measureunits,summqty1,summactchecktaxamount)");
        m1 = save("bd_material", "number", "M1");
        m2 = save("bd_material", "number", "M2");
        pcs = save("bd_measureunits", "number", "PCS");
        // User 10 is also plan()'s default creator, so those plans count as the user's own;
        // creator 11 makes a plan belong to another user.
        RequestContext.get().setCurrUserId(10L);
        // summarydimension and summaryfield hold comma lists of entryentity1 field keys, and the
        // editor combos are expected in this same order.
        dimension = save("pur_summary_dimension", "name", "check lines", "sourcebill", "pur_check",
                "sourceentrykey", "entryentity1", "summarydimension", "material1,unit1",
                "summaryfield", "qty1,actchecktaxamount");
    }

    /** An enabled, non-ecommerce plan of the check lines, with the given changes. */
    private DynamicObject plan(String name, String dims, String fields, Object... changes) {
        List<Object> values = new ArrayList<>(Arrays.asList("name", name, "summaryplan", dimension, "isenable", true,
                "ecommerce", false, "global", false, "creator", 10L, "default", false,
                "summarydimension", dims, "summaryfield", fields));
        // Changes go after the defaults and pairs are applied in order, so "creator", 11L
        // overrides the default 10L.
        values.addAll(Arrays.asList(changes));
        return save(CONFIG, values.toArray());
    }

    /** The check form open on a new check, with its plan combo. */
    private FormView checkView(DynamicObject check) {
        FormView view = new FormView("pur_check");
        // The model wraps this check object itself, so a plan chosen in the view can be read back
        // from check, as the first test does.
        view.setModel(new DataModel(check));
        view.addControl(new ComboEdit("summaryplan"));
        return view;
    }

    private static List<String> captions(ComboEdit combo) {
        List<String> captions = new ArrayList<>();
        for (ComboItem item : combo.getComboItems()) {
            // Captions are collected in combo order, which the assertions compare.
            captions.add(item.getCaption().getLocaleValue());
        }
        return captions;
    }

    /** pur_check's form: the check lines and the summary grid, each field "key:caption"; "a>b" shows a property of b. */
    private static void checkForm() {
        FormMetadata form = new FormMetadata();
        form.setKey("pur_check");
        grid(form, "entryentity1", "material1:Material", "unit1:Unit", "qty1:Quantity", "actchecktaxamount:Amount");
        // summmaterialname1 is a property field of summmaterial1, standing for the material's
        // name; isv_summqty1 and remark match no plan field.
        grid(form, "summentryentity", "summmaterial1:Material", "summmaterialname1>summmaterial1:Material name",
                "summunit1:Unit", "summqty1:Quantity", "summactchecktaxamount:Amount", "isv_summqty1:ISV quantity",
                "remark:Remark");
        FormMetadataCache.putFormMetadata(form);
    }

    private static void grid(FormMetadata form, String key, String... fields) {
        ControlAp<EntryGrid> grid = new ControlAp<>();
        grid.setId(key + "_id");
        grid.setKey(key);
        form.getItems().add(grid);
        for (String text : fields) {
            // For example, "summmaterialname1>summmaterial1:Material name" gives key
            // summmaterialname1, caption "Material name", and a property field referring to
            // control id summmaterial1_id.
            String[] keyAndCaption = text.split(":");
            String[] keyAndRef = keyAndCaption[0].split(">");
            EntryFieldAp ap = new EntryFieldAp();
            // Control ids are key + "_id", the scheme that the property field reference relies on.
            ap.setId(keyAndRef[0] + "_id");
            ap.setKey(keyAndRef[0]);
            ap.setName(new LocaleString(keyAndCaption[1]));
            ap.setParentId(grid.getId());
            if (keyAndRef.length > 1) {
                BasedataPropField field = new BasedataPropField();
                field.setRefBaseFieldId(keyAndRef[1] + "_id");
                ap.setField(field);
            } else {
                ap.setField(new Field<>());
            }
            form.getItems().add(ap);
        }
    }

    @Test
    public void checkFormOffersTheUsersPlansHidesOtherColumnsAndSumsLinesByMaterial() {
        // mine is user 10's default plan and shared is another user's global plan. The other three
        // must be left out: a private plan of user 11, a disabled plan and an ecommerce plan.
        DynamicObject mine = plan("Mine", "material1", "actchecktaxamount", "default", true);
        DynamicObject shared = plan("Shared", "material1,unit1", "qty1,actchecktaxamount", "global", true, "creator", 11L);
        plan("Someone else's", "material1", "qty1", "creator", 11L);
        plan("Disabled", "material1", "qty1", "isenable", false);
        plan("Ecommerce", "material1", "qty1", "ecommerce", true);
        checkForm();

        // The default plan comes first, before the global one, and is chosen.
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject("pur_check");
        FormView view = checkView(check);
        PurSummaryConfigUtils.initSummaryPlan(view, "pur_check", "entryentity1", "summaryplan", false);
        assertEquals(Arrays.asList("Mine", "Shared"), captions(view.getControl("summaryplan")));
        // The chosen value is the plan's pk as a String, not the pk object.
        assertEquals(String.valueOf(mine.getPkValue()), view.getModel().getValue("summaryplan"));

        List<String> dims = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        // mine's lists come back split: one dimension, material1, and one field,
        // actchecktaxamount.
        PurSummaryConfigUtils.getPurSummaryConfig(check.getString("summaryplan"), dims, fields);
        assertEquals(Arrays.asList("material1"), dims);
        assertEquals(Arrays.asList("actchecktaxamount"), fields);

        // Summary columns of the plan stay, and so does the material's name; the rest of the summary columns go.
        PurSummaryConfigUtils.setVisiable(view, dims, fields, "pur_check", "summentryentity", "summ");
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("summmaterial1", true);
        expected.put("summmaterialname1", true);
        expected.put("summunit1", false);
        expected.put("summqty1", false);
        expected.put("summactchecktaxamount", true);
        expected.put("isv_summqty1", false);
        expected.put("remark", true);
        // Equality also shows that no entryentity1 column was touched, since only summary columns
        // appear in the map.
        assertEquals(expected, view.getVisibility());

        // Two M1 lines (30 and 20, the second without a unit) and one M2 line (5). Grouping is by
        // material only, so M1 sums to 50.
        rows(check, "entryentity1", of("material1", m1, "unit1", pcs, "qty1", 2, "actchecktaxamount", 30),
                of("material1", m2, "unit1", pcs, "qty1", 1, "actchecktaxamount", 5),
                of("material1", m1, "qty1", 3, "actchecktaxamount", 20));
        DynamicObjectCollection summary = check.getDynamicObjectCollection("summentryentity");
        PurSummaryConfigUtils.calSummaryData(summary, dims, fields, check.getDynamicObjectCollection("entryentity1"), "summ");
        assertArrayEquals(of("M1", 50, "M2", 5), sums(summary, "summmaterial1", "summactchecktaxamount"));
        // qty1 is not a plan field, so summqty1 stays unset instead of holding M1's 2 + 3 = 5.
        assertNull(summary.get(0).get("summqty1"));

        // The plan editor offers the dimension record's fields, captioned from the form.
        DynamicObject record = PurSummaryConfigUtils.getPurSummaryDimension("pur_check", "entryentity1");
        // The record is found by source bill and entry key alone.
        assertEquals(dimension.getPkValue(), record.get("id"));
        FormView editor = new FormView(CONFIG);
        editor.addControl(new MulComboEdit("summarydimension"));
        editor.addControl(new MulComboEdit("summaryfield"));
        PurSummaryConfigUtils.bulidMulComboList(editor, record, "pur_check", "entryentity1");
        assertEquals(Arrays.asList("Material(material1)", "Unit(unit1)"), captions(editor.getControl("summarydimension")));
        // Each caption is the form's field name followed by the key in brackets, in the record's
        // list order, for example "Quantity(qty1)".
        assertEquals(Arrays.asList("Quantity(qty1)", "Amount(actchecktaxamount)"), captions(editor.getControl("summaryfield")));

        // Making another plan the default first clears this plan's default: the global plan now comes first.
        PurSummaryConfigUtils.setDefaultSummaryPlan((Long) dimension.getPkValue(), false);
        assertFalse(PurchaseData.load(mine).getBoolean("default"));
        FormView next = checkView(BusinessDataServiceHelper.newDynamicObject("pur_check"));
        PurSummaryConfigUtils.initSummaryPlan(next, "pur_check", "entryentity1", "summaryplan", false);
        assertEquals(String.valueOf(shared.getPkValue()), next.getModel().getValue("summaryplan"));
    }

    @Test
    public void withNoPlanTheComboIsEmptyAndNothingIsChosen() {
        // The only plan is enabled and the user's own, but it points at a pur_invoice dimension
        // record, so nothing matches pur_check's entryentity1.
        plan("Other bill", "material1", "qty1", "summaryplan",
                save("pur_summary_dimension", "sourcebill", "pur_invoice", "sourceentrykey", "entryentity1"));
        FormView view = checkView(BusinessDataServiceHelper.newDynamicObject("pur_check"));
        PurSummaryConfigUtils.initSummaryPlan(view, "pur_check", "entryentity1", "summaryplan", false);
        assertTrue(captions(view.getControl("summaryplan")).isEmpty());
        // With no plan the model value stays null, not an empty string.
        assertNull(view.getModel().getValue("summaryplan"));
    }

    @Test
    public void deductionsAreSummedByMaterial() {
        // Deduction amounts are negative: M1 gives -30 + -20 = -50 and M2 gives -5, and only the
        // first M1 line has a unit.
        DynamicObject check = rows(BusinessDataServiceHelper.newDynamicObject("pur_check"), "deductentry",
                of("materialde", m1, "unitde", pcs, "deducttaxamount", -30),
                of("materialde", m2, "deducttaxamount", -5),
                of("materialde", m1, "deducttaxamount", -20));
        // "2" is the srcinvtype under which deductSummary sums; the next test shows that "1" adds
        // nothing.
        check.set("srcinvtype", "2");
        DynamicObjectCollection summary = check.getDynamicObjectCollection("summentryentity");
        PurSummaryConfigUtils.deductSummary(check, summary);
        assertArrayEquals(of("M1", -50, "M2", -5), sums(summary, "summmaterial1", "summactchecktaxamount"));
        for (DynamicObject row : summary) {
            // The M1 summary row is expected to carry PCS from its one line with a unit, and M2's
            // row to have no unit at all.
            assertEquals("M1".equals(row.getString("summmaterial1.number")) ? "PCS" : null, row.getString("summunit1.number"));
        }
    }

    @Test
    public void deductionsOfAnInvoiceSourcedCheckAreNotSummed() {
        DynamicObject check = rows(BusinessDataServiceHelper.newDynamicObject("pur_check"), "deductentry",
                of("materialde", m1, "deducttaxamount", -30));
        check.set("srcinvtype", "1");
        PurSummaryConfigUtils.deductSummary(check, check.getDynamicObjectCollection("summentryentity"));
        // The summary entry stays empty: no row is created even for the one deduction line.
        assertTrue(check.getDynamicObjectCollection("summentryentity").isEmpty());
    }

    /** Material number and amount of each summary row, ordered by material number. */
    private static Object[] sums(DynamicObjectCollection summary, String material, String amount) {
        List<Object> out = new ArrayList<>();
        // Sorting by material number makes the result independent of summary row order.
        summary.stream().sorted((a, b) -> a.getString(material + ".number").compareTo(b.getString(material + ".number")))
                .forEach(row -> {
                    out.add(row.getString(material + ".number"));
                    // intValueExact throws on any fraction, so the sums must be whole numbers for
                    // the comparison.
                    out.add(row.getBigDecimal(amount).intValueExact());
                });
        assertEquals(summary.size() * 2, out.size());
        return out.toArray();
    }
}
