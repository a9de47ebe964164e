/*
 * Mutable, serializable holder that collects check write-back data between steps. It holds
 * quantities per purchase order row and source entry, source entry to bill id, outbound bill
 * numbers, ids and entry ids, summed write-back quantities per key, and per-entity property maps.
 * CheckRelationUtil.setRelationData reads its entity keys and getSrcBillId when filling a link
 * object, so the entry-to-bill map and the entity keys must be set before that call. Most getters
 * hand out the live collections; getPoEntryIdList returns a read-only view.
 */
package kd.scm.common.util.check;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CheckWriteDataEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	// 需要写回到目标核对单的来源采购单行数据
	private List<Object> poEntryIdList;
	// 来源采购单行数据
	private Map<String, DynamicObject> entryId_entryObjMap;
	// poEntryId -> (srcEntryId -> qty)
	private Map<String, Map<String, BigDecimal>> writeDataMap;
	// entryId -> billId
	private Map<String, String> entryId_billIdMap;

	private String tarEntityKey;
	private String srcEntityKey;
	private List<String> saloutBillNoList;
	private List<String> saloutBillIdList;
	private List<String> saloutBillEntryIdList;
	// 同一key的值累加
	private HashMap<String, BigDecimal> saloutWriteBackMap;
	
	/**
	 * Keyed by entity key; the inner map is stored by reference, and getWritePropertyMap returns
	 * null for an unknown key.
	 */
	private final Map<String, Map<String, String>> writePropertyMap;

	public CheckWriteDataEntity() {
		super();
		poEntryIdList = new ArrayList<>(1024);
		entryId_entryObjMap = new HashMap<>(1024);
		writeDataMap = new HashMap<>(1024);
		entryId_billIdMap = new HashMap<>(1024);
		saloutBillNoList = new ArrayList<>(1024);
		saloutBillIdList = new ArrayList<>(1024);
		saloutBillEntryIdList = new ArrayList<>(1024);
		saloutWriteBackMap = new HashMap<>(1024);
		writePropertyMap = new HashMap<>(1024);
	}
	
	public Map<String, String> getWritePropertyMap(String entityKey) {
		return writePropertyMap.get(entityKey);
	}

	public void putWritePropertyMap(String entityKey, Map<String, String> writePropertyDimMap) {
		writePropertyMap.put(entityKey, writePropertyDimMap);
	}
	
	public List<Object> getPoEntryIdList() {
		if (poEntryIdList.isEmpty()) {
		}
		// Read-only view of the live list, so later setWriteData calls show through it while
		// callers cannot change it.
		return Collections.unmodifiableList(poEntryIdList);
	}

	public void setPoEntryIdList(List<Object> poEntryIdList) {
		// Copies the argument, so later changes to the caller's list do not reach this object.
		this.poEntryIdList = new ArrayList<>(poEntryIdList);
	}

	public Map<String, DynamicObject> getEntryIdEntryObjMap() {
		return entryId_entryObjMap;
	}

	public void setEntryIdEntryObjMap(Map<String, DynamicObject> entryId_entryObjMap) {
		this.entryId_entryObjMap = entryId_entryObjMap;
	}

	public Map<String, Map<String, BigDecimal>> getWriteDataMap() {
		return writeDataMap;
	}

	public Map<String, BigDecimal> getWriteDataMap(String poEntryId) {
		return writeDataMap.get(poEntryId);
	}

	public void setWriteDataMap(Map<String, Map<String, BigDecimal>> writeDataMap) {
		this.writeDataMap = writeDataMap;
	}

	/**
	 * Both ids are required and throw KDBizException when null; qty may be null.
	 */
	public void setWriteData(String poEntryId, String srcEntryId, BigDecimal qty) {
		if (null == poEntryId || null == srcEntryId) {
			throw new KDBizException(ResManager.loadKDString("poEntryId,srcEntryId不能为空。", "CheckWriteDataEntity_0", "scm-common"));
		}

		Map<String, BigDecimal> srcEntryId_qtyMap = writeDataMap.get(poEntryId);
		if (null == srcEntryId_qtyMap) {
			srcEntryId_qtyMap = new HashMap<>(8);
		}
		// A second call with the same poEntryId and srcEntryId replaces the earlier qty rather
		// than adding to it.
		srcEntryId_qtyMap.put(srcEntryId, qty);
		writeDataMap.put(poEntryId, srcEntryId_qtyMap);
		// Appended on every call, so the list holds a poEntryId once per call and may repeat it.
		poEntryIdList.add(poEntryId);
	}

	public Map<String, String> getEntryIdBillIdMap() {
		return entryId_billIdMap;
	}

	public String getSrcBillId(String entryId) {
		return entryId_billIdMap.get(entryId);
	}

	public void setEntryIdBillIdMap(String entryId, String billId) {
		entryId_billIdMap.put(entryId, billId);
	}

	public String getTarEntityKey() {
		return tarEntityKey;
	}

	public void setTarEntityKey(String tarEntityKey) {
		this.tarEntityKey = tarEntityKey;
	}

	public String getSrcEntityKey() {
		return srcEntityKey;
	}

	public void setSrcEntityKey(String srcEntityKey) {
		this.srcEntityKey = srcEntityKey;
	}

	public List<String> getSaloutBillNoList() {
		return saloutBillNoList;
	}

	public void setSaloutBillNoList(List<String> saloutBillNoList) {
		this.saloutBillNoList = saloutBillNoList;
	}

	public void setSaloutBillNoListOne(String saloutBillNo) {
		// Recreated here because the list setter accepts null.
		if (null == saloutBillNoList) {
			this.saloutBillNoList = new ArrayList<>(1024);
		}
		if (StringUtil.isNotEmpty(saloutBillNo)) {
			this.saloutBillNoList.add(saloutBillNo);
		}
	}

	public List<String> getSaloutBillIdList() {
		return saloutBillIdList;
	}

	public void setSaloutBillIdList(List<String> saloutBillIdList) {
		this.saloutBillIdList = saloutBillIdList;
	}

	public void setSaloutBillIdListOne(String saloutBillId) {
		if (null == saloutBillIdList) {
			this.saloutBillIdList = new ArrayList<>(1024);
		}
		// Empty ids and the id "0" are not recorded.
		if (StringUtil.isNotEmpty(saloutBillId) && !"0".equals(saloutBillId)) {
			this.saloutBillIdList.add(saloutBillId);
		}
	}

	public List<String> getSaloutBillEntryIdList() {
		return saloutBillEntryIdList;
	}

	public void setSaloutBillEntryIdList(List<String> saloutBillEntryIdList) {
		this.saloutBillEntryIdList = saloutBillEntryIdList;
	}

	public void setSaloutBillEntryIdListOne(String saloutBillEntryId) {
		if (null == saloutBillEntryIdList) {
			this.saloutBillEntryIdList = new ArrayList<>(1024);
		}
		if (StringUtil.isNotEmpty(saloutBillEntryId) && !"0".equals(saloutBillEntryId)) {
			this.saloutBillEntryIdList.add(saloutBillEntryId);
		}
	}

	/**
	 * Each of the three values is filtered on its own, so one skipped value does not stop the
	 * others, and the three lists can differ in length.
	 */
	public void setSaloutBillInfoList(String saloutBillNo, String saloutBillId, String saloutBillEntryId) {
		setSaloutBillNoListOne(saloutBillNo);
		setSaloutBillIdListOne(saloutBillId);
		setSaloutBillEntryIdListOne(saloutBillEntryId);
	}
	
	public HashMap<String, BigDecimal> getSaloutWriteBackMap() {
		return saloutWriteBackMap;
	}
	
	public BigDecimal getSaloutWriteBackMapOneVal(String key) {
		if (null == saloutWriteBackMap) {
			return null;
		}
		return saloutWriteBackMap.get(key);
	}

	public void setSaloutWriteBackMap(HashMap<String, BigDecimal> saloutWriteBackMap) {
		this.saloutWriteBackMap = saloutWriteBackMap;
	}
	
	/**
	 * Adds to any value already stored: calling with key K and 2, then with K and 3, leaves 5; a
	 * null val is ignored and does not clear the key.
	 */
	public void setSaloutWriteBackMapOne(String key, BigDecimal val) {
		if (null == val) {
			return;
		}
		if (null == saloutWriteBackMap) {
			saloutWriteBackMap = new HashMap<>(1024);
		}
		
		if (null != saloutWriteBackMap.get(key)) {
			val = val.add(saloutWriteBackMap.get(key));
		}

		saloutWriteBackMap.put(key, val);
	}

}
