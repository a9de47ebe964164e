/*
 * Turns one field-mapping configuration record into lookup tables between the columns of a source
 * bill and a target basedata, plus a list of select fields for querying the source. The
 * constructor does all the work in one pass over the mapping rows. It fills two mirror maps
 * (target column to source column or formula expression, and the reverse), a map from target
 * column to selection mode, a list of candidate-key target columns and a comma-joined select
 * string. The maps are then wrapped read-only, while the candidate list and the select builder are
 * handed out as the same objects the constructor built.
 */
package kd.scm.common.util.billfieldmapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.formula.FormulaEngine;
import kd.bos.util.StringUtils;

/**
 * 基础资料之间的字段映射
 *
 */
public class PbdBillColsMap implements Serializable {

	private static final long serialVersionUID = 8712832631977207911L;

	/**
	 * 存在映射关系的目标基础资料字段集合，包含用来取源单字段值,以及目标基础资料字段
	 */
	private Map<String, String> tarColMap = null;

	/**
	 * 目标基础资料字段与取值方式的映射
	 */
	private Map<String, String> tarColSelectValue = null;

	/**
	 * 源单据字段与目标基础资料字段的映射
	 */
	private Map<String, String> srcColMap = null;

	/**
	 * 字段映射的目标基础资料
	 */
	private String targetBill = null;

	/**
	 * 字段映射的源单据
	 */
	private String sourceBill = null;

	/**
	 * sql查询单据字段
	 */
	private StringBuilder srcSelectField = null;

	/**
	 * 判断相同的基础资料是只勾选了候选唯一标识
	 */
	private List<String> tarColCandidatekey = null;

	/**
	 * Reads the target and source numbers only when those references are set, leaving the fields
	 * null otherwise. Rows are processed in order, and a later row overwrites an earlier one for
	 * the same target column, or in the reverse map for the same source column or expression.
	 */
	@SuppressWarnings("deprecation")
	public PbdBillColsMap(DynamicObject dbColsMap) {
		StringBuilder srcSelectFieldNew = new StringBuilder();
		DynamicObject targetobj = dbColsMap.getDynamicObject(PbdColMapperConst.TARGET_OBJ);
		if (targetobj != null) {
			String targetBillKey = targetobj.getString("number");
			this.setTargetBill(targetBillKey);
		}
		DynamicObject sourcebill = dbColsMap.getDynamicObject(PbdColMapperConst.SOURCE_BILL);
		if (sourcebill != null) {
			String sourcebillKey = sourcebill.getString("number");
			this.setSourceBill(sourcebillKey);
		}
		// 字段映射列表
		DynamicObjectCollection rows = dbColsMap.getDynamicObjectCollection(PbdColMapperConst.COLS_MAP);
		String keyCol = PbdColMapperConst.TARGET_COL;
		String valCol = PbdColMapperConst.SOURCE_COL;
		Map<String, String> tempSrcColMap = new HashMap<String, String>(16);
		Map<String, String> tempTarColMap = new HashMap<String, String>(16);
		Map<String, String> tempTarColSelectValue = new HashMap<String, String>(16);
		List<String> tempTarColCandidatekey = new ArrayList<String>(8);
		List<String> tempTarCol = new ArrayList<String>(8);
		// 目标基础资料字段
        String keyVal = null;
		// 源单据字段
        String val = null;
		String selectValue = null;
		Boolean candidatekey = null;
        String formula = null;
        Map<String, String> formulaMap = null;
		for (DynamicObject row : rows) {
			val = row.getString(valCol);
			keyVal = row.getString(keyCol);
			// 取值方式
			selectValue = row.getString(PbdColMapperConst.SELECTVALUE);
			tempTarColSelectValue.put(keyVal, selectValue);
			candidatekey = row.getBoolean(PbdColMapperConst.CANDIDATEKEY);
			if (candidatekey) {
				tempTarColCandidatekey.add(keyVal);
			}
			// A row with a filled source column and a selection other than "1" ends here. For
			// example, {sourcebillcol "qty", targetobjcol "amount", selectvalue "0"} maps both
			// ways and appends "qty as amount,", while any other selection value is recorded only
			// in the selection-mode map.
			if (!StringUtils.isBlank(val) && !"1".equals(selectValue)) {
				if ("0".equals(selectValue)) {
					tempTarColMap.put(keyVal, val);
					tempSrcColMap.put(val, keyVal);
					srcSelectFieldNew.append(val).append(" as ").append(keyVal).append(",");
				}
				continue;
			}
			// Reached for selection "1" or a blank source column. The formula tag is JSON, and its
			// expression entry, when there is a tag, takes the place of the source column.
			formula = row.getString(PbdColMapperConst.FORMULA_TAG);
			formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
			val = formulaMap == null ? val : formulaMap.get(PbdColMapperConst.EXPRESSION);
			if (!StringUtils.isBlank(val)) {
				// Each formula variable is selected only once across all rows. For a candidate-key
				// row, every variable is also appended with the target column as alias, so
				// expression "a+b" on candidate target "name" adds "a,a name,b,b name," when a and
				// b are new.
				String[] vars = FormulaEngine.extractVariables(val);
				for (String var : vars) {
					if (!tempTarCol.contains(var)) {
						tempTarCol.add(var);
						srcSelectFieldNew.append(var).append(",");
					}
					if (candidatekey) {
						srcSelectFieldNew.append(var).append(" ").append(keyVal).append(",");
					}
				}
				tempTarColMap.put(keyVal, val);
				tempSrcColMap.put(val, keyVal);
				continue;
			}
			// With no source column and no expression, the target maps to the blank value, so all
			// such rows share one reverse-map key and only the last of them survives there.
			tempTarColMap.put(keyVal, val);
			tempSrcColMap.put(val, keyVal);
		}
		// Drops the trailing comma left by the last append.
		if (srcSelectFieldNew.length() > 1) {
			srcSelectFieldNew.deleteCharAt(srcSelectFieldNew.length() - 1);
		}
		setSrcSelectField(srcSelectFieldNew);
		this.tarColSelectValue = Collections.unmodifiableMap(tempTarColSelectValue);
		this.srcColMap = Collections.unmodifiableMap(tempSrcColMap);
		this.tarColMap = Collections.unmodifiableMap(tempTarColMap);
		this.tarColCandidatekey = tempTarColCandidatekey;
	}

	/**
	 * 字段与取值方式的映射
	 */
	public Map<String, String> getTarColSelectValue() {
		return this.tarColSelectValue;
	}

	/**
	 * 源单字段映射目标基础资料的候选唯一标识
	 */
	public List<String> getTarColCandidatekey() {
		return tarColCandidatekey;
	}

	public Map<String, String> getTarColMap() {
		return this.tarColMap;
	}

	public Map<String, String> getSrcColMap() {
		return this.srcColMap;
	}

	/**
	 * 根据目标基础资料字段得到源单据字段
	 *
	 * @param tarCol 目标基础资料字段
	 * @return 源单据字段
	 */
	public String getSrcCol(String tarCol) {
		// Gives the formula expression for formula rows and null for a target column that has no
		// row.
		return this.tarColMap.get(tarCol);
	}

	/**
	 * 根据源单据字段得到目标基础资料字段
	 *
	 * @param srcCol 源单据字段
	 * @return 目标基础资料字段
	 */
	public String getTarCol(String srcCol) {
		// Keys for formula rows are the whole expression text, so a single formula variable finds
		// nothing here.
		return this.srcColMap.get(srcCol);
	}

	public String getTargetBill() {
		return this.targetBill;
	}

	public void setTargetBill(String targetBill) {
		this.targetBill = targetBill;
	}

	public String getSourceBill() {
		return this.sourceBill;
	}

	public void setSourceBill(String sourceBill) {
		this.sourceBill = sourceBill;
	}

	public StringBuilder getSrcSelectField() {
		return this.srcSelectField;
	}

	public void setSrcSelectField(StringBuilder srcSelectField) {
		this.srcSelectField = srcSelectField;
	}
}
