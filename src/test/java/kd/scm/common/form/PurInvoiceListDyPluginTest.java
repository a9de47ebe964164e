/*
 * Opens the invoicing list form pur_invoice_listdy with PurInvoiceListDyPlugin for a scheme number
 * passed as a custom parameter. It checks how the plugin fills detail_entryentity with open source
 * lines and how it handles invoicing. The @Before setup declares the instock scheme INV01 and its
 * view. Each test then saves source bills, calls open(), and works the form through its model,
 * toolbar, F7 controls and grid selection. The toinvoice path is driven by calling
 * afterDoOperation directly: it checks the selected rows' quantities and reports all errors in one
 * message, or else pushes the rows through a registered conversion rule into a saved pur_invoice
 * that it opens for editing.
 */
package kd.scm.common.form;

import static kd.scm.PurchaseData.invoiceScheme;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.openForm;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static kd.scm.PurchaseData.schemeView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.scm.common.form.botp.PurPushToInvoicePlugin;

/** The invoicing dynamic list finds open instock lines and invoices the chosen ones. */
public class PurInvoiceListDyPluginTest extends HostTestBase {
    private DynamicObject purType;
    private DynamicObject org;
    private PurInvoiceListDyPlugin plugin;
    private FormView view;
    /**
     * open() reads this as the invoiceCfgNumber parameter; tests switch it to INV02 or null before
     * reopening.
     */
    private String scheme = "INV01";

    @Before
    public void schemeAndForm() {
        PurchaseData.declare();
        // purType has checktype 4 and is set as purtype on every instock line. org is the line's
        // settlement org and the only org the user is later permitted.
        purType = save("bd_purtype", "checktype", "4");
        org = save("bos_org", "number", "O1");
        // Scheme INV01 lists pur_instock lines via PurInvoiceCfgByInStockService with rule in2inv,
        // filling de_srcbillid, de_srcentryid, de_srcbillno and de_billdate from the bill.
        invoiceScheme("INV01", "pur_invoice", "pur_invoice_listdy",
                new String[]{"pur_instock=kd.scm.common.checkmapping.PurInvoiceCfgByInStockService=in2inv"},
                "de_srctype='pur_instock'", "de_srcbillid=id", "de_srcentryid=materialentry.id", "de_srcbillno=billno",
                "de_billdate=billdate");
        // The scheme view hides de_billdate and shows de_srcbillno, which the visibility asserts
        // below rely on.
        schemeView("INV01", "入库开票", "de_billdate=false", "de_srcbillno=true");
    }

    /**
     * Fills the last-but-two and the last slot of each line array, which hold the purtype and
     * entrysettleorg values that line() leaves null. Those two pairs must therefore stay at the
     * end of line().
     */
    private DynamicObject instock(String billno, String direction, Object[]... lines) {
        for (Object[] line : lines) {
            line[line.length - 3] = purType;
            line[line.length - 1] = org;
        }
        return saveBill("pur_instock", of("billno", billno, "billstatus", "C", "businessdirect", direction), lines);
    }

    /**
     * The open quantity equals qty and the tax amount is ten per unit; for example, line(10, 4)
     * gives taxamount 100 with 4 already invoiced.
     */
    private static Object[] line(int qty, int invoiced) {
        return of("qty", qty, "unmatchqty", qty, "relateinvoiceqty", invoiced, "taxamount", qty * 10, "purtype", null, "entrysettleorg", null);
    }

    private void open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pur_invoice_listdy");
        parameter.setCustomParam("invoiceCfgNumber", scheme);
        parameter.setCustomParam("entryKey", "pur_invoice");
        plugin = new PurInvoiceListDyPlugin();
        view = openForm(parameter, plugin);
    }

    /** Registers the rule from source to pur_invoice that fills srcentryid1 and qty1 of each line. */
    private static void invoiceRule(String id, String source, String srcentryid, String qty) {
        // Declares pur_invoice with the entry entryentity1 before the rule maps into its fields
        // srcentryid1 and qty1.
        EntityMetadataCache.declare("pur_invoice", "billno,entryentity1(srcentryid1,qty1)");
        ConvertRuleElement rule = new ConvertRuleElement(id, source, "pur_invoice").addPlugin(PurPushToInvoicePlugin.class.getName())
                .addFieldMap("entryentity1.srcentryid1", srcentryid).addFieldMap("entryentity1.qty1", qty);
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "entryentity1"));
        ConvertMetaServiceHelper.register(rule);
    }

    private DynamicObjectCollection rows() {
        return view.getModel().getEntryEntity("detail_entryentity");
    }

    /**
     * Finds a source line's grid index through de_srcentryid, since the test does not rely on grid
     * order. seq is 1-based, hence the minus one, and -1 means the line is not listed.
     */
    private int row(DynamicObject bill, int line) {
        Object entryId = PurchaseData.line(bill, line).getPkValue();
        for (DynamicObject row : rows()) {
            if (String.valueOf(entryId).equals(row.getString("de_srcentryid"))) {
                return row.getInt("seq") - 1;
            }
        }
        return -1;
    }

    @Test
    public void openLinesOfTheSchemeFillTheGrid() {
        // IN-1's second line has all 5 of 5 invoiced, so only IN-1's first line and IN-2's line
        // remain: two rows.
        DynamicObject in1 = instock("IN-1", "", line(10, 4), line(5, 5));
        instock("IN-2", "", line(8, 0));
        save("bos_org", "number", "O2");
        // The current user may settle only in O1, while O2 also exists.
        PermissionServiceHelper.setPermOrgs(RequestContext.get().getCurrUserId(), "pur_invoice",
                Collections.singletonList((Long) org.getPkValue()));
        open();

        assertEquals(2, rows().size());
        DynamicObject first = rows().get(row(in1, 0));
        // The open quantity is 10 - 4 = 6, and the quantity to invoice starts at that same 6.
        assertEquals(0, num(6).compareTo(first.getBigDecimal("de_unmatchqty")));
        assertEquals(0, num(6).compareTo(first.getBigDecimal("de_curinvoiceqty")));
        assertEquals("pur_instock", first.getString("de_srctype"));
        // The bill-date filter starts in the past when the form opens.
        assertTrue(((Date) view.getModel().getValue("billdatefrom")).before(new Date()));
        assertEquals(Boolean.FALSE, view.isVisible("de_billdate"));
        assertEquals(Boolean.TRUE, view.isVisible("de_srcbillno"));
        // The org filter stays hidden until the expand button is clicked.
        assertEquals(Boolean.FALSE, view.isVisible("org"));
        view.<Button>getControl("barexpand").fireClick();
        assertEquals(Boolean.TRUE, view.isVisible("org"));

        // The user filters by source bill number and queries, then resets the filters.
        view.getModel().setValue("srcbillno", "IN-2");
        view.<Toolbar>getControl("tbmain").fireItemClick("barquery");
        assertEquals(1, rows().size());
        assertEquals("IN-2", rows().get(0).getString("de_srcbillno"));
        view.<Toolbar>getControl("tbmain").fireItemClick("barreset");
        assertEquals("", view.getModel().getValue("srcbillno"));

        // The settlement org F7 offers only the orgs the user may settle in.
        List<DynamicObject> orgs = QueryServiceHelper.query("bos_org", "id", view.<BasedataEdit>getControl("settleorg")
                .fireBeforeF7Select(0).getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        // Running the F7's own filters against bos_org returns only O1, not O2.
        assertEquals(1, orgs.size());
        assertEquals(org.getPkValue(), orgs.get(0).get("id"));
    }

    @Test
    public void theSupplierF7FollowsTheSettlementOrgsChosenAndNoSchemeOpensEmpty() {
        // S1 was created by O1 and S2 by the new org O2.
        save("bd_supplier", "number", "S1", "createorg", org);
        save("bd_supplier", "number", "S2", "createorg", save("bos_org", "number", "O2"));
        open();
        // With O1 chosen as settlement org, the supplier F7 filter keeps only suppliers created by
        // O1.
        view.getModel().setValue("settleorg", new Object[]{org});
        List<DynamicObject> suppliers = QueryServiceHelper.query("bd_supplier", "number", view.<BasedataEdit>getControl("supplier")
                .fireBeforeF7Select(0).getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        assertEquals(1, suppliers.size());
        assertEquals("S1", suppliers.get(0).getString("number"));

        // Without a scheme number, the form opens with an empty grid.
        scheme = null;
        open();
        assertEquals(0, rows().size());
    }

    @Test
    public void aReturnLineShowsWhatIsLeftToInvoice() {
        DynamicObject back = instock("IN-R", "return", line(-6, -2));
        open();
        DynamicObject shown = rows().get(row(back, 0));
        // A return line of -6 with -2 already invoiced leaves -6 - (-2) = -4 to invoice.
        assertEquals(0, num(-4).compareTo(shown.getBigDecimal("de_unmatchqty")));
        assertEquals(0, num(-4).compareTo(shown.getBigDecimal("de_curinvoiceqty")));
    }

    @Test
    public void aCheckLineIsListedAndInvoicedFromTheCheckBill() {
        // The check rule maps the check line's inqty into qty1.
        invoiceRule("ck2inv", "pur_check", "materialentry.srcentryid", "materialentry.inqty");
        // Scheme INV02 lists pur_check lines via PurInvoiceCfgByCheckService and carries the check
        // line's srcbillid and srcentryid into the grid.
        invoiceScheme("INV02", "pur_invoice", "pur_invoice_listdy",
                new String[]{"pur_check=kd.scm.common.checkmapping.PurInvoiceCfgByCheckService=ck2inv"},
                "de_sourcetype='pur_check'", "de_sourcebillid=id", "de_sourceentryid=materialentry.id",
                "de_srcbillid=materialentry.srcbillid", "de_srcentryid=materialentry.srcentryid");
        // Check CK-1 is audited, with cfmstatus B and an open line of 5.
        saveBill("pur_check", of("billno", "CK-1", "billstatus", "C", "cfmstatus", "B", "org", org), of("entrystatus", "A", "inqty", 5,
                "unmatchqty", 5, "suminvqty", 0, "relateinvoiceqty", 0, "srcbillid", 70L, "srcentryid", 71L));
        scheme = "INV02";
        open();
        assertEquals(1, rows().size());
        rows().get(0).set("de_curinvoiceqty", num(3));
        view.<EntryGrid>getControl("detail_entryentity").selectRows(new int[]{0}, 0);
        // Calling afterDoOperation with toinvoice plays the invoicing click on the selected row.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "toinvoice", null));
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice", "id", null);
        // qty1 is 3, the chosen quantity, not the inqty of 5 that the rule maps.
        assertEquals(0, num(3).compareTo(invoices[0].getDynamicObjectCollection("entryentity1").get(0).getBigDecimal("qty1")));
    }

    @Test
    public void chosenQuantitiesAreCheckedThenPushedIntoAnInvoice() {
        invoiceRule("in2inv", "pur_instock", "materialentry.id", "materialentry.qty");
        DynamicObject in1 = instock("IN-1", "", line(10, 4), line(8, 0));
        // Lines a and b are open for 6 and 8; the return line r is open for -5.
        DynamicObject back = instock("IN-R", "return", line(-5, 0));
        open();
        int a = row(in1, 0);
        int b = row(in1, 1);
        int r = row(back, 0);
        assertEquals(0, num(-5).compareTo(rows().get(r).getBigDecimal("de_unmatchqty")));

        // An edited zero is refused at once and the old quantity comes back.
        view.getModel().setValue("de_curinvoiceqty", BigDecimal.ZERO, a);
        // Setting the value through the model is checked at once: the tip carries the row number a
        // + 1, and the previous 6 is put back.
        assertEquals(Arrays.asList("第" + (a + 1) + "行：本次开票数量不能等于0。"), view.getMessageTexts("tip"));
        assertEquals(0, num(6).compareTo(rows().get(a).getBigDecimal("de_curinvoiceqty")));

        // Zero, over the open quantity and the wrong sign are reported together; nothing is pushed.
        rows().get(a).set("de_curinvoiceqty", num(0));
        rows().get(b).set("de_curinvoiceqty", num(9));
        rows().get(r).set("de_curinvoiceqty", num(2));
        EntryGrid grid = view.getControl("detail_entryentity");
        grid.selectRows(new int[]{a, b, r}, a);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "toinvoice", null));
        // The failure is the latest message. Its detail ends each row's text with a line
        // separator, hence the trailing empty string in the join.
        FormView.Message failed = view.getMessages().get(view.getMessages().size() - 1);
        assertEquals("开票失败。", failed.getText());
        assertEquals(String.join(System.lineSeparator(), "第1行：本次开票数量不能等于0。",
                "第2行的“可开票数量”大于0时，“本次开票数量”须满足：0<本次开票数量<=可开票数量。",
                "第3行：“可开票数量”小于0时，“本次开票数量”需满足条件：可开票数量<=本次开票数量<0。", ""), failed.getDetail());
        // With nothing selected, the plugin shows a second tip and still saves no invoice.
        grid.selectRows(new int[0], -1);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "toinvoice", null));
        assertEquals("请选择数据再开票。", view.getMessageTexts("tip").get(1));
        assertEquals(0, BusinessDataServiceHelper.load("pur_invoice", "id", null).length);

        // Valid quantities go into one saved invoice, which opens for editing.
        rows().get(a).set("de_curinvoiceqty", num(4));
        rows().get(b).set("de_curinvoiceqty", num(6));
        grid.selectRows(new int[]{a, b}, a);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "toinvoice", null));
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice", "id", null);
        // Both selected rows go into one invoice, with a's 4 first and b's 6 second.
        assertEquals(1, invoices.length);
        DynamicObjectCollection lines = invoices[0].getDynamicObjectCollection("entryentity1");
        assertEquals(0, num(4).compareTo(lines.get(0).getBigDecimal("qty1")));
        assertEquals(0, num(6).compareTo(lines.get(1).getBigDecimal("qty1")));
        // The new invoice is shown by its key in edit status, and the first client action is
        // loaddata.
        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("pur_invoice", shown.getFormId());
        assertEquals(invoices[0].getPkValue(), shown.getPkId());
        assertEquals(BillOperationStatus.EDIT, shown.getBillStatus());
        assertEquals("loaddata", ((Map<?, ?>) view.getClientActions().get(0).getParam()).get("name"));
    }
}
