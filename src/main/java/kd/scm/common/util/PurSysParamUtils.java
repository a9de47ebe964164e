/*
 * Reads purchasing system parameters and turns each into a boolean, a status string or a URL, with
 * a fixed fallback when the value is not set. Most methods ask ParamUtil for a value under a fixed
 * app id and key. The org-scoped ones look the key up in a per-organization parameter map instead.
 * buildUrl queries the pur_updateparamconfig entity rather than the parameter service. The class
 * keeps no state, so the calls can be made in any order.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

public class PurSysParamUtils {

	/**
	 * 判断是否启用统一对账
	 */
	public static boolean enableUnifiedStatement() {
		// Boolean.parseBoolean returns false for null and for any text other than "true" (case
		// ignored), so an unset parameter reads as disabled.
		String enableUnifiedStatement = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "enable_unifiedstatement");
		return Boolean.parseBoolean(enableUnifiedStatement);
	}

	/**
	 * 启用序列号管理
	 */
	public static boolean enableSerialNumber() {
		return ParamUtil.getBooleanParam("eae607fb000143ac", "enableserialnumber");
	}

	/**
	 * 是否保存时生成
	 */
	public static boolean generateOnSave() {
		return ParamUtil.getBooleanParam("eae607fb000143ac", "generateonsave");
	}

	/**
	 * 提交校验的单据状态，未配置时默认为保存状态
	 */
	public static String checkbillstatus() {
		// A non-null value is returned as its String.valueOf text; only null falls back to the
		// SAVE value of BillStatusEnum.
		Object checkbillstatus = ParamUtil.getParamObj("eae607fb000143ac", "checkbillstatus");
		if (checkbillstatus != null) {
			return String.valueOf(checkbillstatus);
		}
		return BillStatusEnum.SAVE.getVal();
	}

	/**
	 * 按组织读取供应商交货计划参数，未配置时为false
	 *
	 * @param unitOrg
	 */
	public static boolean checkSupDeliverySchedule(Long unitOrg) {
		// The organization id is passed as its decimal text, so org 100 is looked up as "100".
		Map<String, Object> sysParaMap = ParamUtil.getSysParameter("eae607fb000143ac",
				unitOrg.toString());
		Object paramValue = sysParaMap.get("supdeliveryschedule");
		Boolean issupdeliveryschedule = false;
		if (paramValue != null) {
			// Boolean.valueOf on the text gives true only for "true" ignoring case; "1" or "yes"
			// give false, and a missing key keeps the false default.
			issupdeliveryschedule = Boolean.valueOf(paramValue.toString());
		}
		return issupdeliveryschedule;
	}

	/**
	 * 判断是否审核自动关闭
	 */
	public static boolean recbillauditautoclose() {
		// This reads the same key as recbillauditautocloseByOrg, but through the control-parameter
		// lookup with no organization.
		String recbillauditautoclose = ParamUtil.getSysCtrlParam("eae607fb000143ac", "recbillauditautoclose");
		return Boolean.parseBoolean(recbillauditautoclose);
	}

	/**
	 * 按组织判断是否审核自动关闭，未配置时为false
	 *
	 * @param unitOrg
	 */
	public static boolean recbillauditautocloseByOrg(Long unitOrg) {
		Map<String, Object> sysParaMap = ParamUtil.getSysParameter("eae607fb000143ac",
				unitOrg.toString());
		Object paramValue = sysParaMap.get("recbillauditautoclose");
		Boolean recbillauditautoclose = false;
		if (paramValue != null) {
			recbillauditautoclose = Boolean.valueOf(paramValue.toString());
		}
		return recbillauditautoclose;
	}

	/**
	 * 取参数配置中rfiurl的值作为url地址，未配置时返回传入的domainContextUrl
	 *
	 * @return 返回url地址
	 */
	public static String buildUrl(String domainContextUrl) {
		QFilter qFilter = new QFilter("paramkey", "=", "rfiurl");
		DynamicObjectCollection config = QueryServiceHelper.query("pur_updateparamconfig", "paramvalue", qFilter.toArray());
		// Only the first returned row is used; if several rows carry the key rfiurl, the winner
		// depends on query order.
		if (config.size() > 0) {
			String paramvalue = config.get(0).getString("paramvalue");
			// A blank value such as "  " leaves the caller's domainContextUrl unchanged.
			if (StringUtils.isNotBlank(paramvalue)) {
				domainContextUrl = paramvalue;
			}
		}
		return domainContextUrl;
	}
}
