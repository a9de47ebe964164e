/*
 * Holds the entity key and field keys of the field-mapping configuration that PbdBillColsMap
 * reads: the target and source references, the mapping-row collection, and per row the target and
 * source columns, selection mode, candidate-key flag and a JSON formula tag whose expression entry
 * replaces the source column.
 */
package kd.scm.common.util.billfieldmapping;

public class PbdColMapperConst {

	/**
	 * pbd_billfieldmapping
	 */
	public static final String ENTITY = "pbd_billfieldmapping";


	/**
	 * 目标单
	 */
	public static final String TARGET_OBJ = "targetobj";

	/**
	 * 目标列
	 */
	public static final String TARGET_COL = "targetobjcol";

	/**
	 * 目标列名称
	 */
	public static final String TARGET_COL_NAME = "targetobjcolno";

	/**
	 * 源列
	 */
	public static final String SOURCE_COL = "sourcebillcol";

	/**
	 * 源单据
	 */
	public static final String SOURCE_BILL = "sourcebill";

	/**
	 * 源列名称
	 */
	public static final String SOURCE_COL_NAME = "sourcebillcolno";

	/**
	 * 字段映射列表
	 */
	public static final String COLS_MAP = "colsmap";

	/**
	 * 取值方式
	 */
	public static final String SELECTVALUE = "selectvalue";

	/**
	 * 候选唯一标识
	 */
	public static final String CANDIDATEKEY = "candidatekey";

	/**
	 * 自定义字段存储字段
	 */
	public static final String FORMULA_TAG = "formula_tag";

	/**
	 * 公式字段
	 */
	public static final String EXPRESSION = "expression";

}
