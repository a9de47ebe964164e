/*
 * Tests the delivery dynamic list plug-in against two saved orders and one invoice scheme. Setup
 * declares the data, saves the orders and registers scheme SO01, whose mappings copy order, line
 * and plan fields into the grid, then opens the list form with the plug-in attached. Tests read
 * the "detail_entryentity" grid, drive the query and reset toolbar, and call afterDoOperation with
 * "tosalout" to ship the selected rows. Shipping tests first call shippingRuleAndStock, so the
 * push and the quantity check have a rule and a stock answer to use.
 */
package kd.scm.common.form;

import static kd.scm.PurchaseData.invoiceScheme;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.openForm;
import static kd.scm.PurchaseData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.scm.common.checkmapping.PurSaloutCfgByOrderService;
import kd.scm.common.form.botp.PurOrderPushToSaloutStockIPlugin;

/** The delivery dynamic list finds shippable order plan lines and ships the chosen ones. */
public class PurSaloutstockListdyPluginTest extends HostTestBase {
    /**
     * The plug-in bound to the opened view; tests call its afterDoOperation directly to stand for
     * the ship button.
     */
    private PurSaloutstockListdyPlugin plugin;
    private FormView view;
    /**
     * PO1, kept so the shipping test can compare the delivery line's srcentryid with PO1's first
     * order line.
     */
    private DynamicObject order;

    @Before
    public void ordersSchemeAndForm() {
        PurchaseData.declare();
        // PO1 has qty 100 with 70 already shipped and plans of 60 and 40; the 70 fills the first
        // plan, leaving 30 open on the second.
        order = order("PO1", "M1", 100, 70, 60, 40);
        // PO2 has qty 5, nothing shipped and one plan of 5, so it shows in full and lets the
        // material filter narrow the grid to one row.
        order("PO2", "M2", 5, 0, 5);
        // The array entry ties pur_order to the check service class and to rule "po2salout", the
        // id shippingRuleAndStock registers; each later string maps a grid field to an order
        // expression, and the condition limits the scheme to orders.
        invoiceScheme("SO01", "pur_saloutstock", "pur_saloutstock_listdy",
                new String[]{"pur_order=" + PurSaloutCfgByOrderService.class.getName() + "=po2salout"},
                "de_sourcetype='pur_order'", "de_sourcebillid=id", "de_sourceentryid=materialentry.id",
                "de_sourceplanid=materialentry.materialentry_deliver.id", "de_pobillno=billno",
                "de_material=materialentry.material", "de_unit=materialentry.unit", "de_basicunit=materialentry.basicunit",
                "de_relateoutstockqty=materialentry.relateoutstockqty");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pur_saloutstock_listdy");
        // invoiceCfgNumber selects the scheme saved above; the entry-key test removes entryKey
        // from these params after opening.
        parameter.setCustomParam("invoiceCfgNumber", "SO01");
        parameter.setCustomParam("isPur", "true");
        parameter.setCustomParam("entryKey", "pur_saloutstock");
        plugin = new PurSaloutstockListdyPlugin();
        // openForm binds the plug-in and loads data, so the grid is already filled when each test
        // starts.
        view = openForm(parameter, plugin);
    }

    /** An audited order with one line (qty, already shipped) and one delivery plan row per planned quantity. */
    private static DynamicObject order(String billno, String material, int qty, int shipped, int... plans) {
        // One unit serves as both unit and base unit, so plan quantities equal base quantities.
        DynamicObject unit = save("bd_measureunits", "number", "pcs");
        DynamicObject bill = PurchaseData.bill("pur_order", of("billno", billno, "billstatus", "C"),
                of("material", save("bd_material", "number", material), "unit", unit, "basicunit", unit, "qty", qty,
                        "basicqty", qty, "relateoutstockqty", shipped, "rowlogstatus", "B", "entrystatus", "A"));
        // Plans are dated one day apart in index order, so a grid row's delivery date shows which
        // plan it came from.
        for (int i = 0; i < plans.length; i++) {
            DynamicObject plan = bill.getDynamicObjectCollection("materialentry").get(0)
                    .getDynamicObjectCollection("materialentry_deliver").addNew();
            plan.set("plandeliverdate", new GregorianCalendar(2024, 0, 5 + i).getTime());
            plan.set("planqty", num(plans[i]));
            plan.set("planbasicqty", num(plans[i]));
        }
        // The plans are added after PurchaseData.bill returns, so this second save stores them
        // with the order.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private DynamicObjectCollection rows() {
        return view.getModel().getEntryEntity("detail_entryentity");
    }

    @Test
    public void planLinesWithQuantityLeftToShipFillTheGrid() {
        // PO1: plan rows of 60 and 40 share 70 shipped, so only the second shows, with 30 left.
        assertEquals(2, rows().size());
        // Row order is not asserted, so PO1's row is found by its bill number.
        DynamicObject po1 = "PO1".equals(rows().get(0).getString("de_pobillno")) ? rows().get(0) : rows().get(1);
        // 30 open is plan 40 minus the 10 of the 70 shipped that the first plan of 60 could not
        // take; that 10 shows as this plan's shipped quantity, while ship and base quantity
        // default to the 30 left.
        assertEquals(0, num(30).compareTo(po1.getBigDecimal("de_reavailableqty")));
        assertEquals(0, num(30).compareTo(po1.getBigDecimal("de_qty")));
        assertEquals(0, num(10).compareTo(po1.getBigDecimal("de_relateoutstockqty")));
        assertEquals(0, num(40).compareTo(po1.getBigDecimal("de_planqty")));
        assertEquals(0, num(30).compareTo(po1.getBigDecimal("de_baseqty")));
        assertEquals(new GregorianCalendar(2024, 0, 6).getTime(), (Date) po1.get("de_delidate"));
        // With isPur true the supplier filter is hidden and the expand button is shown.
        assertEquals(Boolean.FALSE, view.isVisible("supplier"));
        assertEquals(Boolean.TRUE, view.isVisible("barexpand"));

        // The user looks for material M2 by code, then resets the filters.
        view.getModel().setValue("materialcode", "M2");
        // The query applies the material code filter, and seq restarts at 1 in the filtered grid.
        view.<Button>getControl("barquery").fireClick();
        assertEquals(1, rows().size());
        assertEquals("PO2", rows().get(0).getString("de_pobillno"));
        assertEquals(1, rows().get(0).getInt("seq"));
        // Reset clears the code to an empty string without requerying; the explicit query after it
        // brings both rows back.
        view.<Toolbar>getControl("tbmain").fireItemClick("barreset");
        assertEquals("", view.getModel().getValue("materialcode"));
        view.<Toolbar>getControl("tbmain").fireItemClick("barquery");
        assertEquals(2, rows().size());
    }

    @Test
    public void withoutASchemeTheListOpensEmpty() {
        // No invoiceCfgNumber is passed, so no scheme is found and the grid stays empty.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pur_saloutstock_listdy");
        view = openForm(parameter, new PurSaloutstockListdyPlugin());
        assertEquals(0, rows().size());
    }

    @Test
    public void withoutAnEntryKeyTheNewDeliveryOpensInTheDeliveryBill() {
        shippingRuleAndStock();
        // entryKey is removed after opening, so only the ship step sees it missing.
        view.getFormShowParameter().getCustomParams().remove("entryKey");
        int row = "PO1".equals(rows().get(0).getString("de_pobillno")) ? 0 : 1;
        // selectRows takes the selected indexes and then the focused row.
        view.<EntryGrid>getControl("detail_entryentity").selectRows(new int[]{row}, row);
        // 30 equals the stubbed available quantity, so the check passes and the delivery is
        // created.
        rows().get(row).set("de_qty", num(30));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "tosalout", null));
        assertEquals("pur_saloutstock", view.getLastShownForm().getFormId());
    }

    /** The order-to-delivery rule, and the purchase module answering 30 available for every order line. */
    private static void shippingRuleAndStock() {
        // Rule "po2salout" matches the id named in the scheme and pushes pur_order to
        // pur_saloutstock with the push plug-in attached.
        ConvertRuleElement rule = new ConvertRuleElement("po2salout", "pur_order", "pur_saloutstock")
                .addPlugin(PurOrderPushToSaloutStockIPlugin.class.getName());
        for (String field : new String[]{"material", "unit", "basicunit", "qty"}) {
            rule.addFieldMap("materialentry." + field, "materialentry." + field);
        }
        // The delivery line's srcentryid receives the order line id, which the shipping test
        // compares with PO1's line.
        rule.addFieldMap("materialentry.srcentryid", "materialentry.id");
        // Links order lines to delivery lines entry by entry.
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "materialentry"));
        ConvertMetaServiceHelper.register(rule);
        // The stub answers every order line id in args[0] with 30 under "qty", whatever the order,
        // and the plug-in compares the chosen ship quantity with that.
        DispatchServiceHelper.register("scm", "pur", "IPurAvailableStockBasicQtyService", "getOrderStockAvailableBasicQty", args -> {
            Map<Long, Map<String, BigDecimal>> available = new HashMap<>();
            for (Object entryId : (Collection<?>) args[0]) {
                available.put((Long) entryId, Collections.singletonMap("qty", num(30)));
            }
            return available;
        });
    }

    @Test
    public void chosenQuantityIsCheckedThenShippedInADelivery() {
        shippingRuleAndStock();
        int row = "PO1".equals(rows().get(0).getString("de_pobillno")) ? 0 : 1;
        EntryGrid grid = view.getControl("detail_entryentity");
        grid.selectRows(new int[]{row}, row);

        // 35 is over the stubbed 30, so the row is rejected and no delivery is saved.
        rows().get(row).set("de_qty", num(35));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "tosalout", null));
        FormView.Message failed = view.getMessages().get(0);
        assertEquals("发货失败。", failed.getText());
        // The detail names the 1-based grid row, the limit 30 and the order number, and ends with
        // a line separator.
        assertEquals("第" + (row + 1) + "行：“本次发货数量”总数超过最大可执行数量:30。（订单号：PO1）" + System.lineSeparator(),
                failed.getDetail());
        assertEquals(0, BusinessDataServiceHelper.load("pur_saloutstock", "id", null).length);

        // Lowering the row to 30 lets it pass, and exactly one delivery bill is saved.
        rows().get(row).set("de_qty", num(30));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "tosalout", null));
        DynamicObject[] deliveries = BusinessDataServiceHelper.load("pur_saloutstock", "id", null);
        assertEquals(1, deliveries.length);
        DynamicObject line = deliveries[0].getDynamicObjectCollection("materialentry").get(0);
        assertEquals(0, num(30).compareTo(line.getBigDecimal("qty")));
        assertEquals(String.valueOf(PurchaseData.line(order, 0).getPkValue()), line.getString("srcentryid"));
        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("pur_saloutstock", shown.getFormId());
        // The shown form is the delivery just saved, opened by its primary key.
        assertEquals(deliveries[0].getPkValue(), shown.getPkId());

        // With no rows selected and focus -1, the ship step stops with a tip before any check.
        grid.selectRows(new int[0], -1);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "tosalout", null));
        assertEquals("请选择数据再发货。", view.getMessageTexts("tip").get(0));
    }
}
