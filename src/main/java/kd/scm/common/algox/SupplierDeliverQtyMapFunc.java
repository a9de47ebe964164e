/*
 * Rewrites each row of a group of order-delivery rows and emits it with the same layout, putting
 * each row's basic quantity into either an on-time or a delayed column. reduce buffers copied rows
 * in batches of 1000 and passes each batch to handleRows, together with two maps that last for the
 * whole group. One map caches each material's purchase unit, looked up in bd_materialpurchaseinfo.
 * The other records which order entries have already given their order quantity. Field positions
 * are resolved once, at construction, into idxs, so the row meta must contain every field name
 * that handleRows reads or writes.
 */
package kd.scm.common.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 供应商交货数量（及时/延迟）统计
 * 
 */
public class SupplierDeliverQtyMapFunc extends GroupReduceFunction {

	private RowMeta rowMeta;

	private Map<String, Integer> idxs;
	/**
	 * Chooses the due-date field: "2" selects promiseday, and any other value, including null,
	 * selects entrydelidate.
	 */
	private String purdatetype;

	public SupplierDeliverQtyMapFunc(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		buildIndexs();
	}

	public SupplierDeliverQtyMapFunc(RowMeta rowMeta, String purdatetype) {
		this.rowMeta = rowMeta;
		this.purdatetype = purdatetype;
		buildIndexs();
	}

	@Override
	public void reduce(Iterable<RowX> it, Collector collector) {
		int batchSize = 1000;
		Map<String, BigDecimal> poentryidMap = new HashMap<>(batchSize);
		Map<Long, Long> matUnitIdMap = new HashMap<>(100);
		// Rows are copied before buffering because handleRows changes them with set before
		// collecting them.
		List<RowX> rows = new ArrayList<>(batchSize);
		for (RowX row : it) {
			rows.add(row.copy());
			if (rows.size() >= batchSize) {
				// Every batch gets the same two maps, so the order-quantity dedup and the unit
				// cache span the whole group, not just 1000 rows.
				handleRows(rows, collector, matUnitIdMap, poentryidMap);
				rows.clear();
			}
		}
		if (!rows.isEmpty()) {
			handleRows(rows, collector, matUnitIdMap, poentryidMap);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		// Output rows keep the input layout, because results are written into columns that already
		// exist.
		return rowMeta;
	}

	private void handleRows(List<RowX> rows, Collector collector, Map<Long, Long> matUnitIdMap,
			Map<String, BigDecimal> poentryidMap) {
		for (RowX row : rows) {
			Long matId = row.getLong(idxs.get("material"));
			if (matId != null && matId.longValue() != 0) {
				Long unitId = matUnitIdMap.get(matId);
				// A unit that is found is stored, so later rows of the same material skip the
				// query; when no purchase info is found, the unit column is left as it was.
				if (unitId == null) {
					String selectFields = "id,masterid,purchaseunit";
					QFilter qFilter = new QFilter("masterid", "=", matId);
					DynamicObject materialPurchaseInfo = QueryServiceHelper.queryOne("bd_materialpurchaseinfo",
							selectFields, new QFilter[] { qFilter });
					if (null != materialPurchaseInfo) {
						unitId = materialPurchaseInfo.getLong("purchaseunit");
					}
					matUnitIdMap.put(matId, unitId);
				}
				// 使用物料的采购单位
				if (unitId != null) {
					row.set(idxs.get("unit"), unitId);
				}
			}

			String poentryid = row.getString(idxs.get("poentryid"));
			BigDecimal orderqty = poentryidMap.get(poentryid);
			// Only the first row of each order entry keeps its order quantity, and later rows get
			// zero, so a sum over the group counts the order line once. Three rows of one entry
			// with order quantity 10 end up as 10, 0, 0.
			if (orderqty == null) {
				orderqty = row.getBigDecimal(idxs.get("orderqty"));
				poentryidMap.put(poentryid, orderqty);
			} else {
				row.set(idxs.get("orderqty"), BigDecimal.ZERO);
			}
			BigDecimal basicqty = row.getBigDecimal(idxs.get("basicqty"));
			basicqty = basicqty == null ? BigDecimal.ZERO : basicqty;
			// 单据日期<=交货日期为及时
			Date billdate = row.getDate(idxs.get("billdate"));
			String delidatefield = "entrydelidate";
			if (purdatetype != null && "2".equals(purdatetype)) {
				delidatefield = "promiseday";
			}
			// Formatting to yyyy-MM-dd and parsing back drops the time of day, so a bill dated
			// later on the due day itself still counts as on time.
			billdate = billdate == null ? null
					: DateUtil.string2date(DateUtil.date2str(billdate, "yyyy-MM-dd"), "yyyy-MM-dd");

			Date entrydelidate = row.getDate(idxs.get(delidatefield));
			entrydelidate = entrydelidate == null ? null
					: DateUtil.string2date(DateUtil.date2str(entrydelidate, "yyyy-MM-dd"), "yyyy-MM-dd");
			// A row with no bill date counts as delayed, and one with no due date as on time. Each
			// row fills exactly one of delayqty and ontimeqty.
			if (billdate == null || (entrydelidate != null && billdate.after(entrydelidate))) {
				// 延迟数量
				row.set(idxs.get("delayqty"), basicqty);
			} else {
				// 及时数量
				row.set(idxs.get("ontimeqty"), basicqty);
			}
			collector.collect(row);
		}
	}

	private void buildIndexs() {
		Field[] fields = rowMeta.getFields();
		List<String> cols = new ArrayList<>(fields.length);
		for (Field field : fields) {
			cols.add(field.getName());
		}
		this.idxs = buildIndexs(rowMeta, cols);
	}

	private Map<String, Integer> buildIndexs(RowMeta rowMeta, Collection<String> cols) {
		Map<String, Integer> indexs = new HashMap<>(cols.size());
		for (String col : cols) {
			indexs.put(col, rowMeta.getFieldIndex(col));
		}
		return indexs;
	}
}
