/*
 * After purchase orders are converted, applies quantities passed in the operation's variables to
 * the target bill. Each entry's srcentryid picks "curqty_<id>", which sets qty. That quantity is
 * converted to the basic unit, and from there to the auxiliary unit. The "sourcebillkey_<id>" of
 * the last entry decides whether the bill's origin is set to "1".
 */
package kd.scm.common.form.botp;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scm.common.util.CommonUtil;

public class PurOrderPushToSaloutStockIPlugin extends AbstractConvertPlugIn {
	
	
	@SuppressWarnings("unused")
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
		
		// The conversion option is cast to read its string variables; with no variables at all,
		// nothing is changed.
		OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
		Map<String, String> paramMap = operation.getVariables(); 
		if(paramMap.size() == 0) {
			return;
		}
		
		for(ExtendedDataEntity entity: entitys) {
			DynamicObject bill = entity.getDataEntity();
			DynamicObjectCollection entityentrys = bill.getDynamicObjectCollection("materialentry");
			String srcentryid = "0";
			for(DynamicObject entityentry : entityentrys) {
				String sourcebillkey = paramMap.get("sourcebillkey_" + srcentryid);
				// The entry's srcentryid keys both the quantity and the source bill key in the
				// variable map.
				srcentryid = entityentry.getString("srcentryid");
				setEntryProp(paramMap, entityentry, srcentryid, sourcebillkey);
			}
			// 取最后一条分录的来源单据标识
			String billKey = paramMap.get("sourcebillkey_" + srcentryid);
			if(billKey != null && billKey.contains("scp_")) {
				bill.set("origin", "1"); // 来源为 scp_ 单据时设置来源标识
			}
		}
	}
	
	/**
	 * A missing or blank "curqty_<id>" leaves the entry unchanged; a non-numeric value makes the
	 * BigDecimal constructor throw.
	 */
	private void setEntryProp(Map<String, String> paramMap, DynamicObject entry, String srcentryid, String sourcebillkey) {
		String curqtyStr = paramMap.get("curqty_" + srcentryid);
		if(StringUtils.isNotBlank(curqtyStr)) {
			BigDecimal qty = new BigDecimal(curqtyStr);
			// 计算基本数量
			DynamicObject material = entry.getDynamicObject("material");
			DynamicObject baseUnit = entry.getDynamicObject("basicunit");
			DynamicObject unit = entry.getDynamicObject("unit");
			// The conversions chain: qty goes from the entry unit to the basic unit, and that
			// result to the auxiliary unit. For example, if one unit converts to 12 basic units,
			// qty 5 gives basicqty 60.
			BigDecimal baseqty = CommonUtil.getDesQtyConv(material, unit, qty, baseUnit);

			// 计算辅助数量
			DynamicObject auxptyUnit = entry.getDynamicObject("asstunit");
			BigDecimal asstqty = CommonUtil.getDesQtyConv(material, baseUnit, baseqty, auxptyUnit);
			entry.set("qty", qty);
			entry.set("basicqty", baseqty);
			entry.set("asstqty", asstqty);
		}
		
	}

}
