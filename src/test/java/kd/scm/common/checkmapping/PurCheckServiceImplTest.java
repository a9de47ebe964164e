/*
 * Runs PurCheckServiceImpl.getData, the hand check query, over bills read through the instock,
 * receipt, return and claim check mapping plug-ins. Setup declares the pur_handcheck entry form
 * and a defaultgroup check group summing by supplier and material. It also adds a stub
 * available-quantity service answering from the available map, plus the instock mapping; tests add
 * any other mappings they need. getData returns detail lines and per-group sum lines for bills
 * dated in January 2024. Form metadata and permissions are cleared before and after each test.
 */
package kd.scm.common.checkmapping;

import static kd.scm.PurchaseData.checkMapping;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

/** The four check mapping plug-ins and the hand check engine. */
public class PurCheckServiceImplTest extends HostTestBase {
    /**
     * Each entry maps a hand check column (left) to a source bill field path (right).
     */
    private static final String[] COLS = {"entryid=materialentry.id", "billno=billno", "billdate=billdate", "supplier=supplier",
        "material=materialentry.material", "qty=materialentry.qty", "taxamount=materialentry.taxamount",
        "unmatchqty=materialentry.unmatchqty"};
    /**
     * Returned by the stubbed service. Keys are entry ids as strings; values are the available
     * quantities that replace a line's unmatchqty.
     */
    private final Map<String, Object> available = new HashMap<>();
    private DynamicObject supplier;
    private DynamicObject org;
    private DynamicObject byInstock;

    @After
    public void clearRegistries() {
        FormMetadataCache.clear();
        PermissionServiceHelper.clear();
    }

    @Before
    public void handCheckConfiguration() {
        PurchaseData.declare();
        FormMetadataCache.clear();
        PermissionServiceHelper.clear();
        PurchaseData.entryForm("pur_handcheck", "entryentity", "entryid,billno,billdate,supplier,material,qty,taxamount,"
                + "unmatchqty,unmatchtaxamount", "qty,taxamount,unmatchqty,unmatchtaxamount");
        save("pur_checkgroup", "number", "defaultgroup", "groupfields", "supplier,material");
        DispatchServiceHelper.register("scm", "pur", "IPurAvailableStockBasicQtyService", "getAvailableMatchQty",
                args -> available);
        supplier = save("bd_supplier", "number", "S1");
        org = save("bos_org", "number", "O1");
        // Purchase type with checktype "2", used by the instock lines.
        byInstock = save("bd_purtype", "checktype", "2");
        checkMapping("pur_instock", PurInstockCheckMappingServicePlugin.class.getName(), COLS);
    }

    /**
     * month is zero-based, so day(0, 10) is 10 January 2024.
     */
    private static Date day(int month, int day) {
        return new GregorianCalendar(2024, month, day).getTime();
    }

    /**
     * Standard header dated 10 January with status C, the shared supplier and the shared org.
     * Extra name-value pairs are appended after it.
     */
    private Object[] header(String billno, Object... more) {
        List<Object> fields = new ArrayList<>(Arrays.asList("billno", billno, "billdate", day(0, 10),
                "billstatus", "C", "supplier", supplier, "org", org));
        fields.addAll(Arrays.asList(more));
        return fields.toArray();
    }

    /**
     * One entry line with unmatchqty equal to qty, taxamount qty × 10 and sumcheckamt 5. related
     * is the quantity already linked to invoices.
     */
    private Object[] line(Object purType, int qty, int related, Object material) {
        return of("purtype", purType, "qty", qty, "unmatchqty", qty, "relateinvoiceqty", related, "taxamount", qty * 10,
                "relateinvoiceamt", 0, "sumcheckqty", 0, "sumcheckamt", 5, "entrysettleorg", org, "settlesup", supplier,
                "material", material);
    }

    private Map<String, Object> getData(String... extendFields) {
        Map<String, Object> billdate = new LinkedHashMap<>();
        billdate.put(">=", day(0, 1));
        billdate.put("<=", day(0, 31));
        // The billdate condition is an operator-to-value map giving the range 1 to 31 January,
        // which reappears as the sum lines' checkperiod.
        return new PurCheckServiceImpl(new HashSet<>(Arrays.asList(extendFields)), null, null, null, true)
                .getData(Collections.singletonMap("billdate", billdate), new HashMap<>(), null);
    }

    @Test
    public void eachSourcePluginGivesItsOpenLines() {
        DynamicObject byReceipt = save("bd_purtype", "checktype", "1");
        // A return-direction instock bill. The -3 line has nothing invoiced and is kept; the 3
        // line, with 3 already invoiced, is left out.
        saveBill("pur_instock", header("IN1", "businessdirect", "return"), line(byInstock, -3, 0, null),
                line(byInstock, 3, 3, null));
        saveBill("pur_receipt", header("RC1", "isreturn", "0"), line(byReceipt, 4, 0, null));
        saveBill("pur_return", header("RT1"), line(byInstock, 2, 0, null), line(byReceipt, 2, 0, null));
        // CL0 has nothing invoiced against its 100 and is kept. CL100 is fully invoiced and drops
        // out.
        for (int related : new int[]{0, 100}) {
            saveBill("pur_claim", header("CL" + related, "cfmstatus", "B", "processingtype", "1", "settlementtype", "1",
                    "sumtaxamount", 100, "checksumtaxamount", 0, "relateinvsumtaxamount", related, "controlcriterion", "1"),
                    of("qty", 1, "claimtaxamount", 100, "checktaxamount", 0));
        }
        checkMapping("pur_receipt", PurReceiptCheckMappingServicePlugin.class.getName(), COLS);
        checkMapping("pur_return", PurReturnCheckMappingServicePlugin.class.getName(), COLS);
        checkMapping("pur_claim", PurClaimCheckMappingServicePlugin.class.getName(), "entryid=materialentry.id",
                "billno=billno", "billdate=billdate", "qty=materialentry.qty", "taxamount=materialentry.claimtaxamount");

        Map<String, String> rows = new HashMap<>();
        List<?> detail = (List<?>) getData().get("detail");
        for (Object row : detail) {
            DynamicObject line = (DynamicObject) row;
            rows.put(line.getString("billno"), line.getBigDecimal("sumcheckamt").intValue() + " "
                    + line.getString("businessdirect") + " " + line.getString("controlcriterion"));
        }
        // One line each from IN1, RC1, RT1 and CL0.
        assertEquals(4, detail.size());
        Map<String, String> expected = new HashMap<>();
        // Return-direction bills report sumcheckamt 5 as -5. The claim line reports
        // controlcriterion 1; the other sources report 0.
        expected.put("IN1", "-5 return 0");
        expected.put("RC1", "5 normal 0");
        expected.put("RT1", "-5 return 0");
        expected.put("CL0", "0 normal 1");
        assertEquals(expected, rows);
    }

    @Test
    public void candidateLinesAreGroupedWithTheirAvailableQuantity() {
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        DynamicObject otherOrg = save("bos_org", "number", "O2");
        // Of the four bills only IN1's lines come back. IN2 is dated 1 February, IN3's line
        // settles to another org, and IN4's line settles to a supplier with an ecplatform.
        DynamicObject in1 = saveBill("pur_instock", header("IN1"), line(byInstock, 3, 0, m1), line(byInstock, 5, 0, m1),
                line(byInstock, 2, 0, m2));
        // Only IN1's first line (qty 3) gets an available quantity, 2.
        available.put(String.valueOf(in1.getDynamicObjectCollection("materialentry").get(0).getPkValue()), num(2));
        saveBill("pur_instock", header("IN2", "billdate", day(1, 1)), line(byInstock, 4, 0, m1));
        saveBill("pur_instock", header("IN3"), of("purtype", byInstock, "qty", 4, "unmatchqty", 4, "relateinvoiceqty", 0,
                "sumcheckqty", 0, "entrysettleorg", otherOrg, "material", m1));
        DynamicObject ecSupplier = save("bd_supplier", "number", "S2", "ecplatform", "jd");
        saveBill("pur_instock", header("IN4"), of("purtype", byInstock, "qty", 4, "unmatchqty", 4, "relateinvoiceqty", 0,
                "sumcheckqty", 0, "entrysettleorg", org, "settlesup", ecSupplier, "material", m1));
        // The user may check for org O1 only.
        PermissionServiceHelper.setPermOrgs(RequestContext.get().getCurrUserId(), "pur_check",
                Collections.singletonList((Long) org.getPkValue()));

        Map<String, Object> result = getData();
        assertEquals(3, ((List<?>) result.get("detail")).size());
        List<?> sums = (List<?>) result.get("sum");
        assertEquals(2, sums.size());
        DynamicObject sum = (DynamicObject) sums.get(0);
        assertEquals(m1.getPkValue(), sum.get("material"));
        // For M1, qty sums to 3 + 5 = 8. unmatchqty sums to 2 + 5 = 7, because the first line's 3
        // was replaced by its available 2.
        assertEquals(0, num(8).compareTo(sum.getBigDecimal("qty")));
        assertEquals(0, num(7).compareTo(sum.getBigDecimal("unmatchqty")));
        // checkperiod joins the start and end dates of the billdate range.
        assertEquals("2024-01-01:2024-01-31:", sum.getString("checkperiod"));
        assertEquals("0", sum.getString("controlcriterion"));
    }

    @Test
    public void detailRowsComeByBillDateDescending() {
        saveBill("pur_instock", header("IN1"), line(byInstock, 3, 0, null));
        // RC1 is dated 20 January, later than IN1's 10 January, so it comes first.
        saveBill("pur_receipt", header("RC1", "billdate", day(0, 20), "isreturn", "0"),
                line(save("bd_purtype", "checktype", "1"), 4, 0, null));
        checkMapping("pur_receipt", PurReceiptCheckMappingServicePlugin.class.getName(), COLS);
        assertEquals("RC1", ((DynamicObject) ((List<?>) getData().get("detail")).get(0)).getString("billno"));
    }

    @Test
    public void aPlainHeaderExtendedFieldKeepsItsValue() {
        saveBill("pur_instock", header("IN1", "replenishtype", "R1"), line(byInstock, 3, 0, null));
        // replenishtype is passed as an extend field, so the header value R1 is carried onto the
        // detail line.
        List<?> detail = (List<?>) getData("replenishtype").get("detail");
        assertEquals("R1", ((DynamicObject) detail.get(0)).getString("replenishtype"));
    }

    @Test(expected = KDException.class)
    public void aPluginThatCannotBeCreatedFailsTheQuery() {
        // The class named for the receipt plug-in cannot be loaded, so getData throws KDException.
        checkMapping("pur_receipt", "kd.scm.common.checkmapping.NoSuchCheckMappingPlugin");
        getData();
    }
}
