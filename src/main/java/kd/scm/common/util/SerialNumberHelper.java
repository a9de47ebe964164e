/*
 * Handles serial numbers on the materialentry rows of a sales outbound bill. A toolbar click on
 * the bill form is checked step by step: one selected row, a material with the serial flag, a
 * unit, and a saved bill and row. It then opens a modal form with a parameter map that describes
 * the row. On audit or unaudit, handleSnMainFile reads the serial numbers recorded per entry in
 * sbs_billsnrelation and creates or deletes matching bd_snmainfile records. isEnableSerial is the
 * gate for both the form side and the operation side.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SerialNumberHelper {

	private static final Log log = LogFactory.getLog(SerialNumberHelper.class);

	/**
	 * The checks run in a fixed order, and the first failure shows a tip and returns: selection,
	 * material, serial flag, unit, saved bill, saved entry. The parameter map is built before the
	 * two save checks but is only passed on once both pass.
	 */
	public static void handleSNNumber(AbstractBillPlugIn plugin, ItemClickEvent evt) {
		IDataModel model = plugin.getView().getModel();
		IFormView view = plugin.getView();
		String itemKey = evt.getItemKey();
		DynamicObject bill = model.getDataEntity();
		Object pkValue = bill.getPkValue();
		DynamicObject org = (DynamicObject) bill.get("org");
		int[] selectRows = ((EntryGrid) view.getControl("materialentry")).getSelectRows();
		// Zero selected rows and several selected rows are both rejected, because the map
		// describes exactly one entry.
		if (selectRows.length != 1) {
			view.showTipNotification(
					ResManager.loadKDString("请选择一行数据。", "SerialNumberHelper_0", "scm-sccore-common", new Object[0]));
			return;
		}
		DynamicObject entry = model.getEntryEntity("materialentry").get(selectRows[0]);
		DynamicObject material = entry.getDynamicObject("materialinventory");
		DynamicObject baseUnit = entry.getDynamicObject("basicunit");
		BigDecimal baseQty = entry.getBigDecimal("basicqty");
		if (material == null) {
			view.showTipNotification(
					ResManager.loadKDString("物料库存信息为空。", "SerialNumberHelper_1", "scm-sccore-common", new Object[0]));
			return;
		}

		if (!isEnableSerial(material)) {
			view.showTipNotification(ResManager.loadKDString("当前物料未启用序列号管理，无法处理序列号。", "SerialNumberHelper_2",
					"scm-sccore-common", new Object[0]));
			return;
		}
		if (baseUnit == null) {
			view.showTipNotification(
					ResManager.loadKDString("当前计量单位为空。", "SerialNumberHelper_3", "scm-sccore-common", new Object[0]));
			return;
		}
		Object entryid = entry.getPkValue();
		Map<String, Object> param = new HashMap<>();
		param.put("material", material.getPkValue());
		param.put("unit", baseUnit.getPkValue());
		// intValue drops any fraction, so a base quantity of 2.9 is sent as 2.
		param.put("qty", baseQty.intValue());
		param.put("billid", pkValue);
		// The bill type is fixed to scp_saloutstock whichever bill form calls this method.
		param.put("billtype", "scp_saloutstock");
		param.put("entryid", entryid);
		param.put("entrykey", "materialentry");
		param.put("invorg", org != null ? org.getPkValue() : null);
		boolean isFromDataBase = entry.getDataEntityState().getFromDatabase();
		// A primary key of 0L counts as unsaved, the same as null.
		if ((pkValue == null) || (pkValue.equals(0L))) {
			view.showTipNotification(
					ResManager.loadKDString("当前单据未保存，无法添加或查看序列号。", "SerialNumberHelper_4", "scm-sccore-common", new Object[0]));
			return;
		}
		// Rows added after the bill was loaded are not from the database, so they are rejected
		// even if they already have an id.
		if ((entryid == null) || (entryid.equals(0L)) || (!isFromDataBase)) {
			view.showTipNotification(ResManager.loadKDString("当前分录未保存，无法添加或查看序列号。", "SerialNumberHelper_5",
					"scm-sccore-common", new Object[0]));
			return;
		}
		showSerialNumberPage(plugin, itemKey, param);
	}

	private static void showSerialNumberPage(AbstractBillPlugIn plugin, String itemKey, Map<String, Object> param) {
		IDataModel model = plugin.getView().getModel();
		IFormView view = plugin.getView();
		// Item keys not listed here do nothing. Entering and importing both require billstatus
		// "A"; viewing does not.
		switch (itemKey) {
		case "entersnnumber":
			if (!"A".equals(model.getValue("billstatus"))) {
				view.showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能录入序列号。", "SerialNumberHelper_6",
						"scm-sccore-common", new Object[0]));
				return;
			}
			showPageEnterSNNumber(plugin, param);
			break;
		case "checksnnumber":
			showPageCheckSNNumber(plugin, param);
			break;
		case "importsnnumber":
			if (!"A".equals(model.getValue("billstatus"))) {
				view.showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能录入序列号。", "SerialNumberHelper_6",
						"scm-sccore-common", new Object[0]));
				return;
			}
			showPageImportSNNumber(plugin, param);
		}
	}

	public static void showPageCheckSNNumber(AbstractBillPlugIn bill, Map<String, Object> showCheckSNNumberParam) {
		// The flag is put into the caller's own map, so it stays there after this call returns.
		showCheckSNNumberParam.put("checkmodel", Boolean.TRUE);
		showPageEnterSNNumber(bill.getView(), showCheckSNNumberParam, true);
	}

	public static void showPageEnterSNNumber(AbstractBillPlugIn bill, Map<String, Object> showEnterSNNumberParam) {
		showPageEnterSNNumber(bill.getView(), showEnterSNNumberParam, false);
	}

	/**
	 * The view and enter actions open the same form, scp_entryserialnumber; checksn only picks the
	 * caption. That form tells the two modes apart through the checkmodel entry in the custom
	 * params.
	 */
	private static void showPageEnterSNNumber(IFormView view, Map<String, Object> showEnterSNNumberParam,
			boolean checksn) {
		FormShowParameter fsp = new FormShowParameter();
		if (checksn) {
			fsp.setCaption(
					ResManager.loadKDString("查看序列号", "SerialNumberHelper_7", "scm-sccore-common", new Object[0]));
		} else {
			fsp.setCaption(
					ResManager.loadKDString("录入序列号", "SerialNumberHelper_8", "scm-sccore-common", new Object[0]));
		}
		fsp.setCustomParams(showEnterSNNumberParam);
		fsp.setFormId("scp_entryserialnumber");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(fsp);
	}

	/**
	 * Entries whose material lacks the serial flag are never collected, so their relations are
	 * neither queried nor turned into records. The entry id serves as the join key between the
	 * bill rows and the relation rows. Any operation key other than audit or unaudit still runs
	 * the query but changes nothing.
	 */
	public static void handleSnMainFile(BeforeOperationArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();

		Map<Long, Long> entryid2materialIdMap = new HashMap<>(16);
		Map<Long, Long> entryid2orgIdMap = new HashMap<>(16);

		String[] billtypes = { "pur_saloutstock", "scp_saloutstock" };
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : materialentry) {
				DynamicObject material = entry.getDynamicObject("materialinventory");
				if (!isEnableSerial(material)) {
					continue;
				}
				long entryId = entry.getLong("id");
				// The material id stored here comes from material.id, while the serial flag was
				// read from materialinventory.
				entryid2materialIdMap.put(entryId, entry.getLong("material.id"));
				entryid2orgIdMap.put(entryId, dataEntity.getLong("org.id"));
			}
		}
		QFilter filter = new QFilter("entryid", "in", entryid2materialIdMap.keySet())
				.and(new QFilter("billtype", "in", billtypes))
				.and(new QFilter("entrykey", "=", "materialentry"));

		// Reading entryentity fields returns one row per recorded serial number, so an entry with
		// three numbers yields three rows that share the same entryid.
		DynamicObjectCollection sbsBillsnrelations = QueryServiceHelper.query("sbs_billsnrelation",
				"id,billid,entryid,entrykey,billtype,entryentity.snnumber snnumber,entryentity.remark remark",
				filter.toArray());
		if ("audit".equals(operationKey)) {
			List<DynamicObject> snMainFileList = new ArrayList<>(sbsBillsnrelations.size());
			for (DynamicObject sbsBillsnrelation : sbsBillsnrelations) {
				long entryid = sbsBillsnrelation.getLong("entryid");

				// Each relation row becomes a new master-file record with fixed status values;
				// material and invorg are looked up by entryid in the maps built above.
				DynamicObject snmainfile = BusinessDataServiceHelper.newDynamicObject("bd_snmainfile");
				snmainfile.set("number", sbsBillsnrelation.getString("snnumber"));
				snmainfile.set("material", entryid2materialIdMap.get(entryid));
				snmainfile.set("snstatus", "A");
				snmainfile.set("enable", "1");
				snmainfile.set("status", "C");

				snmainfile.set("invorg", entryid2orgIdMap.get(entryid));
				snmainfile.set("sbillinvfluctuation", "1");
				snmainfile.set("isimport", "1");
				snmainfile.set("comment", sbsBillsnrelation.getString("remark"));

				snmainfile.set("masterfiletype", 1401417099242528768L);

				snMainFileList.add(snmainfile);
			}
			log.info("save serialnumber snMainFileList=" + snMainFileList);
			// All new records are saved in one call.
			SaveServiceHelper.save(snMainFileList.toArray(new DynamicObject[0]));
		} else if ("unaudit".equals(operationKey)) {
			Map<Long, Set<String>> materialId2SnNumberMap = new HashMap<>(16);
			for (DynamicObject sbsBillsnrelation : sbsBillsnrelations) {
				long entryid = sbsBillsnrelation.getLong("entryid");

				// Grouping by material allows one delete per material, and the set merges repeated
				// numbers. For example, two entries of the same material holding {A1, A2} and {A2}
				// give a single delete for {A1, A2}.
				materialId2SnNumberMap.computeIfAbsent(entryid2materialIdMap.get(entryid),
						k -> new HashSet<>(16)).add(sbsBillsnrelation.getString("snnumber"));
			}

			log.info("delete serialnumber materialId2SnNumberMap=" + materialId2SnNumberMap);
			for (Map.Entry<Long, Set<String>> entry : materialId2SnNumberMap.entrySet()) {
				Long materialId = entry.getKey();
				Set<String> snNumbers = entry.getValue();
				QFilter qFilter = new QFilter("material", "=", materialId).and(new QFilter("number", "in", snNumbers.toArray()));

				// The filter matches only on material and number, not on bill or entry.
				DeleteServiceHelper.delete("bd_snmainfile", qFilter.toArray());
			}
		}
	}

	public static void showPageImportSNNumber(AbstractBillPlugIn bill, Map<String, Object> showImportSNNumberParam) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sbs_importsn");
		showParameter.setCustomParams(showImportSNNumberParam);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The callback returns to the calling plugin under the action id sbs_importsn, so the
		// plugin's close handler can react to the import result.
		showParameter.setCloseCallBack(new CloseCallBack(bill, "sbs_importsn"));
		showParameter.setHasRight(true);
		bill.getView().showForm(showParameter);
	}

	public static boolean isEnableSerial(DynamicObject material) {
		// The method returns false when the material is null or its type has no enableserial
		// property, so a material loaded without that field counts as not serial-managed.
		if ((material != null) && (material.containsProperty("enableserial"))) {
			return material.getBoolean("enableserial");
		}
		return false;
	}
}
