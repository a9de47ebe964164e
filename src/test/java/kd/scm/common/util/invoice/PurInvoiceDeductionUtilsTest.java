/*
 * Checks the claim-deduction flow of a check bill in a host form. A plug-in button calls
 * selectDeductData, which opens a filtered lookup over claims, and closing that lookup runs
 * deductCallback, which adds deduction rows. Setup declares the claim and check entities and saves
 * the org, supplier, currency and line type that the claims must share with the check. The claim
 * helper builds a claim that passes the lookup filter, and each test varies one field to show
 * which claims are left out. setDeductInfo is also checked by copying a check line into a
 * deduction row.
 */
package kd.scm.common.util.invoice;

import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.rows;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurInvoiceDeductionUtilsTest extends HostTestBase {
    private static final String CLAIM = "pur_claim";

    /** The check form's plug-in as the host runs it: a button opens the claim lookup, its close adds the rows. */
    public static class CheckPlugin extends AbstractBillPlugIn {
        @Override
        public void registerListener(EventObject e) {
            // Without this registration, the button's fireClick never reaches click.
            addClickListeners("selectdeduct");
        }

        @Override
        public void click(EventObject e) {
            // Passes the plug-in's class name, the view, the check bill and the claim entity; the
            // lookup this opens is read back in offered().
            PurInvoiceDeductionUtils.selectDeductData(getClass().getName(), getView(), getModel().getDataEntity(), CLAIM);
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            if ("claimSelectCallback".equals(e.getActionId())) {
                PurInvoiceDeductionUtils.deductCallback(e, getView(), getModel().getDataEntity(), CLAIM);
            }
        }
    }

    private DynamicObject org;
    private DynamicObject supplier;
    private DynamicObject curr;
    private DynamicObject byQty;
    /**
     * Set by open() and read by offered() and by the callback steps of each test.
     */
    private FormView view;

    @Before
    public void declare() {
        EntityMetadataCache.declare(CLAIM, "billno,billdate,purorg,person,claimtype,claimdesc,processingtype,cfmstatus,"
                + "billstatus,controlcriterion,settlementtype,sumtaxamount,checksumtaxamount,relateinvsumtaxamount,"
                + "org=bos_org,supplier=bd_supplier,curr=bd_currency,materialentry(qty,pobillno,receiptbillno,"
                + "goods=mal_goods,goodsdesc,materialid=bd_material,materialname,unit=bd_measureunits,remark,"
                + "claimtaxamount,relateinvoicetaxamount,checktaxamount,srcbillentity,srcbillnumber,srcbillid,"
                + "srcbillentryid,srcbillentryseq,mainbillentity,mainbillnumber,mainbillid,mainbillentryid,mainbillentryseq)");
        EntityMetadataCache.declare("pur_check", "billno,org=bos_org,supplier=bd_supplier,curr=bd_currency,"
                + "materialentry(linetype=bd_linetype),entryentity1(pobillno1,sourcebill1,inbillno1,inbilldate1,note1,"
                + "material1,materialnametext1,qty1,unit1,goods1,goodsdesc1,srcbilltype1,srcbillid1,srcentryid1,"
                + "pobillid1,poentryid1,entrystatus1,actchecktaxamount),"
                + "deductentry(pobillnode,sourcebillde,billnode,billdatede,notede,materialde,materialnamede,qtyde,unitde,"
                + "goodsde,goodsdescde,srcbilltypede,srcbillnumberde,srcbillidde,srcentryidde,srcbillentryseqde,"
                + "mainbillentityde,mainbillnumberde,mainbillidde,mainbillentryidde,mainbillentryseqde,entrystatusde,"
                + "deducttaxamount)");
        org = save("bos_org", "number", "ORG");
        supplier = save("bd_supplier", "number", "SUP");
        curr = save("bd_currency", "number", "CNY");
        // The check's line type has controlcriterion "0", the same value the default claim
        // carries.
        byQty = save("bd_linetype", "number", "010", "controlcriterion", "0");
    }

    @After
    public void closePages() {
        // Clears the pages opened during a test so the next test starts with none.
        FormView.clearPages();
    }

    /** An audited, confirmed claim of the check's org, supplier and currency, by quantity, with the given changes. */
    private DynamicObject claim(String billno, Object[] changes, Object[]... lines) {
        // By default the claim's open amount is 1000 - max(300 checked, 400 invoiced) = 600.
        List<Object> header = new ArrayList<>(Arrays.asList("billno", billno, "org", org, "supplier", supplier,
                "curr", curr, "processingtype", "1", "cfmstatus", "B", "billstatus", "C", "controlcriterion", "0",
                "settlementtype", "1", "sumtaxamount", 1000, "checksumtaxamount", 300, "relateinvsumtaxamount", 400,
                "claimdesc", billno + " desc"));
        header.addAll(Arrays.asList(changes));
        return saveBill(CLAIM, header.toArray(), lines);
    }

    /** The host opens the check's form with the plug-in and a select-deduction button. */
    private void open(DynamicObject check) {
        view = new FormView("pur_check");
        view.setModel(new DataModel(check));
        view.addControl(new Button("selectdeduct"));
        CheckPlugin plugin = new CheckPlugin();
        view.addPlugin(plugin);
        // Called by hand to mirror the host, so the button click is wired to the plug-in.
        plugin.registerListener(new EventObject(view));
    }

    /** Clicks the button; gives back the claim bills and lines the shown lookup list offers, as "billno/line". */
    private List<String> offered() {
        // Cleared first so the next assertion counts only the form this click opens.
        view.getShownForms().clear();
        view.<Button>getControl("selectdeduct").fireClick();
        assertEquals(1, view.getShownForms().size());
        ListShowParameter lookup = (ListShowParameter) view.getLastShownForm();
        List<String> offered = new ArrayList<>();
        // Runs the lookup's own filter against the claims, one row per claim line sorted by
        // billno; a claim with no lines gives a null line, hence "CL-A/null".
        for (DynamicObject row : QueryServiceHelper.query(CLAIM, "billno,materialentry.pobillno line",
                new QFilter[]{lookup.getListFilterParameter().getFilter()}, "billno")) {
            offered.add(row.getString("billno") + "/" + row.getString("line"));
        }
        return offered;
    }

    @Test
    public void pickedClaimsAndClaimLinesBecomeDeductionRowsWithTheirOpenAmount() {
        DynamicObject header = claim("CL-A", of());
        DynamicObject lines = claim("CL-B", of("sumtaxamount", 300),
                of("pobillno", "PO-1", "materialid", 7L, "materialname", "螺丝", "qty", 2, "remark", "破损",
                        "claimtaxamount", 200, "checktaxamount", 0, "relateinvoicetaxamount", 50,
                        "mainbillentity", "pur_order", "mainbillnumber", "PO-1", "mainbillid", 70L),
                of("pobillno", "PO-2", "claimtaxamount", 100));
        DynamicObject deducted = claim("CL-F", of());
        claim("CL-OTHERSUP", of("supplier", save("bd_supplier", "number", "SUP2")));
        claim("CL-BYAMOUNT", of("controlcriterion", "1"));
        claim("CL-INVOICEONLY", of("settlementtype", "2"));
        claim("CL-DRAFT", of("billstatus", "A"));
        claim("CL-CHECKED", of("checksumtaxamount", 1000));
        claim("CL-INVOICED", of("relateinvsumtaxamount", -1000));
        Object line2 = lines.getDynamicObjectCollection("materialentry").get(1).getPkValue();

        // The check already deducts line PO-2 of CL-B and the whole of CL-F.
        DynamicObject check = PurchaseData.bill("pur_check", of("org", org, "supplier", supplier, "curr", curr),
                of("linetype", byQty));
        // A row with a line id deducts that claim line, and a row with entry id 0 deducts the
        // whole claim.
        rows(check, "deductentry", of("srcbillidde", lines.getPkValue(), "srcentryidde", line2),
                of("srcbillidde", deducted.getPkValue(), "srcentryidde", 0L));
        open(check);

        // CL-B offers only PO-1 because PO-2 is already deducted, and CL-F is absent because the
        // whole claim is.
        assertEquals(Arrays.asList("CL-A/null", "CL-B/PO-1"), offered());
        ListShowParameter lookup = (ListShowParameter) view.getLastShownForm();
        // The lookup is the list F7 form over the claim bill, modal, with row merging turned off.
        assertEquals("bos_listf7", lookup.getFormId());
        assertEquals(CLAIM, lookup.getBillFormId());
        assertTrue(lookup.isLookUp());
        assertEquals(ShowType.Modal, lookup.getOpenStyle().getShowType());
        assertEquals(Boolean.FALSE, lookup.getCustomParam("ismergerows"));
        assertEquals("claimSelectCallback", lookup.getCloseCallBack().getActionId());

        // The user picks the header claim and line PO-1 of CL-B.
        DynamicObject line1 = lines.getDynamicObjectCollection("materialentry").get(0);
        // Setting the entry key picks a single claim line, while a row with only the bill key
        // picks the whole claim.
        ListSelectedRow pickedLine = new ListSelectedRow(lines.getPkValue());
        pickedLine.setEntryPrimaryKeyValue(line1.getPkValue());
        view.fireClosedCallBack(lookup, new ListSelectedRowCollection(
                Arrays.asList(new ListSelectedRow(header.getPkValue()), pickedLine)));

        DynamicObjectCollection deductions = check.getDynamicObjectCollection("deductentry");
        // Two rows were added to the two already present, and the line row comes before the header
        // row although the header was picked first.
        assertEquals(4, deductions.size());
        DynamicObject fromLine = deductions.get(2);
        assertEquals(Arrays.asList("PO-1", "CL-B", CLAIM, CLAIM, lines.getPkValue(), line1.getPkValue(), 7L,
                        "螺丝", "破损", "pur_order", 70L),
                Arrays.asList(fromLine.get("pobillnode"), fromLine.get("billnode"), fromLine.get("sourcebillde"),
                        fromLine.get("srcbilltypede"), fromLine.get("srcbillidde"), fromLine.get("srcentryidde"),
                        fromLine.get("materialde"), fromLine.get("materialnamede"), fromLine.get("notede"),
                        fromLine.get("mainbillentityde"), fromLine.get("mainbillidde")));
        assertEquals(0, num(2).compareTo(fromLine.getBigDecimal("qtyde")));
        // Line amount: claimtaxamount 200 - max(checked 0, invoiced 50) = 150, stored negated as
        // -150.
        assertEquals(0, num(-150).compareTo(fromLine.getBigDecimal("deducttaxamount")));
        DynamicObject fromHeader = deductions.get(3);
        assertEquals(Arrays.asList("CL-A", header.getPkValue(), 0L, "CL-A desc"),
                Arrays.asList(fromHeader.get("billnode"), fromHeader.get("srcbillidde"),
                        fromHeader.get("srcentryidde"), fromHeader.get("notede")));
        // A whole-claim row has no material.
        assertNull(fromHeader.get("materialde"));
        // 1000 - max(300 checked, 400 invoiced)
        assertEquals(0, num(-600).compareTo(fromHeader.getBigDecimal("deducttaxamount")));

        // The rows just added are no longer offered.
        assertTrue(offered().isEmpty());

        // A check line copied into a deduction row: the suffixed fields, and the unsuffixed actual check amount.
        DynamicObject checkLine = rows(check, "entryentity1", of("pobillno1", "PO-9", "inbillno1", "IN-9",
                "srcbilltype1", "pur_instock", "srcbillid1", 90L, "srcentryid1", 91L, "pobillid1", 80L,
                "poentryid1", 81L, "qty1", 5, "actchecktaxamount", -40)).getDynamicObjectCollection("entryentity1").get(0);
        DynamicObject row = deductions.addNew();
        PurInvoiceDeductionUtils.setDeductInfo(row, checkLine, "1");
        // billnode and srcbillnumberde both come from inbillno1, and mainbillnumberde comes from
        // pobillno1; qtyde takes qty1 and deducttaxamount takes -40 unchanged.
        assertEquals(Arrays.asList("PO-9", "IN-9", "IN-9", "pur_instock", 90L, 91L, "PO-9", 80L, 81L),
                Arrays.asList(row.get("pobillnode"), row.get("billnode"), row.get("srcbillnumberde"),
                        row.get("srcbilltypede"), row.get("srcbillidde"), row.get("srcentryidde"),
                        row.get("mainbillnumberde"), row.get("mainbillidde"), row.get("mainbillentryidde")));
        assertEquals(0, num(5).compareTo(row.getBigDecimal("qtyde")));
        assertEquals(0, num(-40).compareTo(row.getBigDecimal("deducttaxamount")));
    }

    @Test
    public void closingTheLookupWithoutASelectionAddsNoRow() {
        claim("CL-A", of());
        DynamicObject check = PurchaseData.bill("pur_check", of("org", org, "supplier", supplier, "curr", curr),
                of("linetype", byQty));
        open(check);
        assertEquals(Arrays.asList("CL-A/null"), offered());
        // A null selection on close leaves the deduction entry empty.
        view.fireClosedCallBack(view.getLastShownForm(), null);
        assertFalse(check.getDynamicObjectCollection("deductentry").iterator().hasNext());
    }
}
