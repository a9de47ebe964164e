/*
 * Supports available-quantity checks for sales outbound bills. getJointSalOutStockData flattens
 * the materialentry rows of the given bills into plain DynamicObjects carrying the bill id, bill
 * number, entry id, channel id, poentryid and business type. assmibleSalOutStockAvailableBasicQty
 * sends such rows to the manualquerystockavailableqty ERP scene through
 * OrderAvailableStockQtyHelper.getErpStockBasicQty and returns the received and inbound sums per
 * key.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public final class SalOutStockAvailableBasicQtyHelper {
	
	private static final Log log = LogFactory.getLog(SalOutStockAvailableBasicQtyHelper.class);

	public static Map<String, Map<String,BigDecimal>> assmibleSalOutStockAvailableBasicQty(List<DynamicObject> salOutStocks,
																						  Map<String, String> customParamMap) {
		// With the default keyField "id" the rows are keyed by bill id, because the flattened rows
		// keep the entry id under "entryid".
		return OrderAvailableStockQtyHelper.getErpStockBasicQty("manualquerystockavailableqty",salOutStocks,customParamMap);
	}

	public static List<DynamicObject> getJointSalOutStockData(DynamicObject[] dynamicObjects) {
		List<DynamicObject> dynamicObjectList = new ArrayList<>(1024);
		Collection<DynamicObject> allRows = new ArrayList<>(1024);

		// Entries from every bill are gathered first; an empty array yields an empty list.
		for(DynamicObject bill:dynamicObjects){
			allRows.addAll(bill.getDynamicObjectCollection("materialentry"));
		}
		Iterator<DynamicObject> allRowsIterator = allRows.iterator();
		// The field order here must match the order of the array built in next(), since the
		// DataSet reads values by position.
		RowMeta rowMeta = new RowMeta(new Field[] {
				new Field("id", DataType.LongType),
				new Field("billno", DataType.StringType),
				new Field("entryid", DataType.LongType),
				new Field("jointdatachannelid", DataType.StringType),
				new Field("poentryid", DataType.StringType),
				new Field("businesstype", DataType.AnyType)
		});

		DataSet dataSet = null;
		try {
			dataSet = Algo.create("SalOutStockAvailableBasicQtyHelperAlgo").createDataSet(new Iterator<Object[]>() {
				@Override
				public boolean hasNext() {
					return allRowsIterator.hasNext();
				}
				@Override
				public Object[] next() {
					// Each row is read only when the DataSet pulls it, and the header values (id,
					// billno, businesstype) come from the row's parent bill.
					DynamicObject row = allRowsIterator.next();
					DynamicObject bill = (DynamicObject)row.getParent();
					Long id = bill.getLong("id");
					DynamicObject businesstype = bill.getDynamicObject("businesstype");
					String billNo = bill.getString("billno");
					Long entryid = row.getLong("id");
					String jointdatachannelid = row.getString("jointdatachannelid");
					String poentryid = row.getString("poentryid");

					return new Object[] {id, billNo, entryid, jointdatachannelid,poentryid,businesstype};
				}
			}, rowMeta);
			ORM orm = ORM.create();
			// The rows are copied into plain objects before the finally block closes the DataSet,
			// so the returned list outlives it.
			dynamicObjectList.addAll(orm.toPlainDynamicObjectCollection(dataSet));
			return dynamicObjectList;
		} finally {
			if(null != dataSet) {
				dataSet.close();
			}
		}
	}

}
