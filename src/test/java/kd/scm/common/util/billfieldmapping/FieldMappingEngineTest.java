/*
 * Checks that a stored field mapping from srm_supplier to bd_supplier is read back as a column map
 * and then applied to queried source rows. Each test stores a mapping, seeds source and target
 * records, and reads the enabled mapping with getEnableBFMBillObjs. It then queries the source
 * with the map's own select list and hands the rows, with the ids of candidate target records, to
 * pushTargetBill. The results show that a source row matching a stored target updates that record,
 * other rows become new targets, and formula fields are worked out per row.
 */
package kd.scm.common.util.billfieldmapping;

import static kd.scm.PurchaseData.mapColumn;
import static kd.scm.PurchaseData.mapFormula;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveFieldMapping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.HostTestBase;

/** The field-mapping engine merging configured source rows into target base data. */
public class FieldMappingEngineTest extends HostTestBase {
    /**
     * Runs before each test; bd_supplier's capitalwan and enable get values only through formulas,
     * never from a same-named source column.
     */
    @Before
    public void declare() {
        EntityMetadataCache.declare("srm_supplier", "number,name,capital");
        EntityMetadataCache.declare("bd_supplier", "number,name,capitalwan,enable");
    }

    @Test
    public void sourceRowsUpdateMatchingRecordsAndAddNewOnesWithFormulaValues() {
        // Only number is flagged true, and it is what pairs source S1 with the stored bd_supplier
        // S1, whose name "old name" differs from Acme.
        saveFieldMapping("srm_supplier", "bd_supplier",
                mapColumn("number", "number", true),
                mapColumn("name", "name", false),
                mapFormula("capitalwan", "capital/10000", false),
                mapFormula("enable", "1", false));
        save("srm_supplier", "number", "S1", "name", "Acme", "capital", 5000000);
        save("srm_supplier", "number", "S2", "name", "Bolt", "capital", 120000);
        DynamicObject existing = save("bd_supplier", "number", "S1", "name", "old name");

        PbdBillColsMap map = PbdBillfieldmappingUtils.getEnableBFMBillObjs("srm_supplier", "bd_supplier");
        assertEquals("bd_supplier", map.getTargetBill());
        // Column mappings appear as "source as target", while the formula's variable capital is
        // added bare; the constant formula "1" adds no column.
        assertEquals("number as number,name as name,capital", map.getSrcSelectField().toString());
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_supplier", map.getSrcSelectField().toString(), null);
        List<DynamicObject> targets = PbdBillfieldmappingUtils.pushTargetBill("entryentity", map, "bd_supplier", rows,
                Collections.singletonList((Long) existing.getPkValue()), true);

        assertEquals(2, targets.size());
        DynamicObject s1 = targets.get(0);
        DynamicObject s2 = targets.get(1);
        // The matched target keeps its primary key, so the stored record is updated rather than a
        // second S1 being created.
        assertEquals(existing.getPkValue(), s1.getPkValue());
        assertEquals("Acme", s1.getString("name"));
        assertEquals(0, num(500).compareTo(s1.getBigDecimal("capitalwan")));
        assertEquals("1", s1.getString("enable"));
        assertEquals("S2", s2.getString("number"));
        assertEquals(0, num(12).compareTo(s2.getBigDecimal("capitalwan")));
        // A formula can also be run against one row on its own: 500 + 1 = 501 comes back as a
        // BigDecimal, while the constant "100" comes back as the string "100".
        assertEquals(0, num(501).compareTo((BigDecimal) PbdBillfieldmappingUtils.execFieldFormula("capital/10000+1", rows.get(0))));
        assertEquals("100", PbdBillfieldmappingUtils.execFieldFormula("100", rows.get(0)));
    }

    @Test
    public void aFormulaKeySharingAVariableAndABlankRowStillMatchTheRecord() {
        // Both name and the key number use a formula on the same variable name; the extra mapping
        // row has only a target column, enable.
        saveFieldMapping("srm_supplier", "bd_supplier", mapFormula("name", "name", false),
                mapFormula("number", "name", true), of("targetobjcol", "enable"));
        save("srm_supplier", "name", "Acme");
        DynamicObject existing = save("bd_supplier", "number", "Acme");
        PbdBillColsMap map = PbdBillfieldmappingUtils.getEnableBFMBillObjs("srm_supplier");

        List<DynamicObject> targets = PbdBillfieldmappingUtils.pushTargetBill("entryentity", map, "bd_supplier",
                QueryServiceHelper.query("srm_supplier", map.getSrcSelectField().toString(), null),
                Collections.singletonList((Long) existing.getPkValue()), true);
        // The source name Acme gives number Acme through the key formula, so the single result is
        // the stored record.
        assertEquals(1, targets.size());
        assertEquals("Acme", targets.get(0).getString("name"));
    }

    @Test
    public void withoutCandidateKeysNothingIsPushed() {
        saveFieldMapping("srm_supplier", "bd_supplier", mapColumn("name", "name", false));
        save("srm_supplier", "number", "S1", "name", "Acme");
        PbdBillColsMap map = PbdBillfieldmappingUtils.getEnableBFMBillObjs("srm_supplier");

        // With no key-flagged mapping and an empty id list, pushTargetBill returns an empty list.
        assertTrue(PbdBillfieldmappingUtils.pushTargetBill("entryentity", map, "bd_supplier",
                QueryServiceHelper.query("srm_supplier", map.getSrcSelectField().toString(), null),
                Collections.emptyList(), true).isEmpty());
    }
}
