/*
 * Checks three AbstractCheckImpl helpers: turning a warehouse search string into an "in" filter on
 * materialentry.warehouse, appending the warehouse column to a select list once, and reading
 * warehouse ids from a bill whose warehouse field holds either a single reference or a
 * multi-valued collection.
 */
package kd.scm.common.util.check;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;

public class AbstractCheckImplTest extends HostTestBase {
    private final AbstractCheckImpl check = new AbstractCheckImpl();

    @Test
    public void warehouseSearchBecomesAnInFilterOnTheEntry() {
        // "101, 102,101" yields Long ids 101 and 102, so the blanks around a comma do not stop the
        // parse; the ids are compared as a set.
        Map<String, Map<String, Object>> filter = check.wrapCustomFilterMap(
                Collections.singletonMap("warehouse", "101, 102,101"), "pur_instock");
        Object[] ids = (Object[]) filter.get("materialentry.warehouse").get("in");
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), new HashSet<>(Arrays.asList(ids)));
        // A blank search adds no filter at all, while a non-numeric id such as "w1" throws
        // NumberFormatException.
        assertTrue(check.wrapCustomFilterMap(Collections.singletonMap("warehouse", " "), "pur_instock").isEmpty());
        assertThrows(NumberFormatException.class,
                () -> check.wrapCustomFilterMap(Collections.singletonMap("warehouse", "w1"), "pur_instock"));
    }

    @Test
    public void warehouseIsAddedToTheSelectOnlyOnce() {
        StringBuilder select = new StringBuilder("id,billno");
        check.getCustomSearchSelects("materialentry", "materialentry", select);
        assertEquals("id,billno,materialentry.warehouse warehouse", select.toString());
        // A second call with the same builder leaves it unchanged, so the column is never appended
        // twice.
        check.getCustomSearchSelects("materialentry", "materialentry", select);
        assertEquals("id,billno,materialentry.warehouse warehouse", select.toString());
    }

    @Test
    public void paramByInstockReadsSingleOrMultipleWarehouses() {
        // warehouse=bd_warehouse declares a single reference, and warehouse[] declares a
        // multi-valued one.
        EntityMetadataCache.declare("pur_checkone", "warehouse=bd_warehouse");
        EntityMetadataCache.declare("pur_checkmany", "warehouse[]=bd_warehouse");
        DynamicObject first = BusinessDataServiceHelper.newDynamicObject("bd_warehouse");
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("bd_warehouse");
        SaveServiceHelper.save(new DynamicObject[]{first, second});

        DynamicObject one = BusinessDataServiceHelper.newDynamicObject("pur_checkone");
        // With no warehouse set, the result map is empty.
        assertTrue(check.getParamByInstock(one).isEmpty());
        one.set("warehouse", first.getPkValue());
        assertEquals(first.getPkValue(), check.getParamByInstock(one).get("warehouse"));

        DynamicObject many = BusinessDataServiceHelper.newDynamicObject("pur_checkmany");
        // Each row of the multi-valued field holds its warehouse under fbasedataid.
        many.getDynamicObjectCollection("warehouse").addNew().set("fbasedataid", first);
        many.getDynamicObjectCollection("warehouse").addNew().set("fbasedataid", second);
        // Several warehouses come back as their ids joined by commas, in row order.
        assertEquals(first.getPkValue() + "," + second.getPkValue(), check.getParamByInstock(many).get("warehouse"));
        // A null bill gives an empty map rather than an exception.
        assertArrayEquals(new Object[0], check.getParamByInstock(null).keySet().toArray());
    }
}
