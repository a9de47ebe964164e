/*
 * Pushes a supplier order to a sales out-stock bill with PurOrderPushToSaloutStockIPlugin. It
 * checks that a quantity chosen per source line through custom parameters replaces the mapped one
 * and is converted into base and auxiliary units. The test declares the entities and a box-to-pcs
 * conversion, saves a two-line order, and registers a rule that copies the unit fields and links
 * entries line by line. It then pushes with parameters keyed by the source entry id.
 */
package kd.scm.common.form.botp;

import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurOrderPushToSaloutStockIPluginTest extends HostTestBase {

    @Test
    public void chosenShipQuantityIsConvertedToBaseAndAuxiliaryUnits() {
        // Each line carries four base-data references; the same list is reused for both bill
        // shapes, so source and target fields line up.
        String units = "material=bd_material,unit=bd_measureunits,basicunit=bd_measureunits,asstunit=bd_measureunits";
        EntityMetadataCache.declare("scp_order", "billno,materialentry(" + units + ",qty)");
        EntityMetadataCache.declare("scp_saloutstock", "origin,materialentry(" + units + ",srcentryid,qty,basicqty,asstqty)");
        EntityMetadataCache.declare("bd_measureunitconv", "material=bd_material,srcunit=bd_measureunits,desunit=bd_measureunits,numerator,denominator");
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject box = save("bd_measureunits", "number", "box");
        DynamicObject pcs = save("bd_measureunits", "number", "pcs");
        // For material M1, one box equals 12 / 1 = 12 pcs; this is the factor behind basicqty.
        save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        // Both lines use box as the order and auxiliary unit and pcs as the base unit, with
        // quantities 50 and 7.
        DynamicObject order = saveBill("scp_order", of("billno", "PO-1"),
                of("material", material, "unit", box, "basicunit", pcs, "asstunit", box, "qty", 50),
                of("material", material, "unit", box, "basicunit", pcs, "asstunit", box, "qty", 7));
        // Clearing just before registering leaves this rule as the only conversion from scp_order.
        ConvertMetaServiceHelper.clear();
        ConvertRuleElement rule = new ConvertRuleElement("toSalout", "scp_order", "scp_saloutstock")
                .addPlugin(PurOrderPushToSaloutStockIPlugin.class.getName());
        for (String field : new String[]{"material", "unit", "basicunit", "asstunit", "qty"}) {
            rule.addFieldMap("materialentry." + field, "materialentry." + field);
        }
        // srcentryid receives the order line id, the same id that the custom parameter keys end
        // with.
        rule.addFieldMap("materialentry.srcentryid", "materialentry.id");
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "materialentry"));
        ConvertMetaServiceHelper.register(rule);

        Object first = PurchaseData.line(order, 0).getPkValue();
        Object second = PurchaseData.line(order, 1).getPkValue();
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("scp_order");
        args.setTargetEntityNumber("scp_saloutstock");
        args.setSelectedRows(new ArrayList<>(Collections.singletonList(new ListSelectedRow(order.getPkValue()))));
        // Only the first line gets a chosen quantity, so 30 replaces 50; both lines name scp_order
        // as their source bill key.
        args.addCustomParam("curqty_" + first, "30");
        args.addCustomParam("sourcebillkey_" + first, "scp_order");
        args.addCustomParam("sourcebillkey_" + second, "scp_order");

        DynamicObject salout = ConvertServiceHelper.push(args)
                .loadTargetDataObjects(null, EntityMetadataCache.getDataEntityType("scp_saloutstock")).get(0);

        DynamicObjectCollection lines = salout.getDynamicObjectCollection("materialentry");
        // 30 box × 12 = 360 pcs base quantity; the auxiliary unit is box, so asstqty stays 30.
        assertEquals(0, num(30).compareTo(lines.get(0).getBigDecimal("qty")));
        assertEquals(0, num(360).compareTo(lines.get(0).getBigDecimal("basicqty")));
        assertEquals(0, num(30).compareTo(lines.get(0).getBigDecimal("asstqty")));
        // A line without a chosen quantity keeps the converted one.
        assertEquals(0, num(7).compareTo(lines.get(1).getBigDecimal("qty")));
        // The push sets the header origin to "1"; the test checks only that value.
        assertEquals("1", salout.getString("origin"));
    }
}
