/*
 * Implements Icheck around a single warehouse filter: one custom search entry maps the key
 * "warehouse" to a query path prefixed with the entity key and to the operator "in".
 * getParamByInstock pulls that field's value from a bill, wrapCustomFilterMap turns such values
 * into filters from path to operator to value, and getCustomSearchSelects adds the path to a
 * select list. All three read the entries through getCustomSearchMap, so overriding it changes
 * them together, and the select, union-data and union-key methods return null.
 */
package kd.scm.common.util.check;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.login.utils.StringUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;

public class AbstractCheckImpl implements Icheck {
	@Override
	public String getSelectFields(String entityKey, String entryKey, boolean isNegative) {
		return null;
	}

	@Override
	public DataSet getUnionData(String entityKey, Map<String, Map<String, Object>> param) {
		return null;
	}

	@Override
	public List<String> getUnionKey(String entityKey, boolean isReturn) {
		return null;
	}

	/**
	 * Appends ", path alias" for each entry of two or more elements whose path does not already
	 * occur anywhere in the builder; entries come from getCustomSearchMap(entityKey), and entryKey
	 * only gates the step. For example, "id,billno" with entity "materialentry" becomes
	 * "id,billno,materialentry.warehouse warehouse". Removing the last comma drops the trailing
	 * one, or the leading one when nothing is added, which leaves the builder unchanged.
	 */
	public void getCustomSearchSelects(String entryKey, String entityKey, StringBuilder selectFieldSb) {
		if (selectFieldSb != null) {
			StringBuilder newQuerySelects = new StringBuilder(",");
			if (StringUtils.isNotBlank(entryKey)) {
				Map<String, String[]> customSearchMap = this.getCustomSearchMap(entityKey);
				if (customSearchMap != null) {
					Set<Map.Entry<String, String[]>> entries = customSearchMap.entrySet();
					for (Map.Entry<String, String[]> entry : entries) {
						if (entry.getValue() != null && entry.getValue().length > 1 && selectFieldSb.indexOf(entry.getValue()[0]) < 0) {
							newQuerySelects.append(entry.getValue()[0]).append(" ").append(entry.getKey()).append(",");
						}
					}
				}
			}
			newQuerySelects.deleteCharAt(newQuerySelects.lastIndexOf(","));
			selectFieldSb.append(newQuerySelects);
		}
	}

	@Override
	public Map<String, String[]> getCustomSearchMap(String entityKey) {
		Map<String, String[]> customSearchMap = new HashMap<>();
		customSearchMap.put("warehouse", new String[]{entityKey + ".warehouse", "in"});

		return customSearchMap;
	}

	@Override
	public Map<String, Object> getParamByInstock(DynamicObject dataEntity) {
		// Always reads the entries for "materialentry"; keys the bill type lacks are skipped, and
		// a null dataEntity yields an empty map.
		Map<String, String[]> customSearchMap = this.getCustomSearchMap("materialentry");
		Map<String, Object> map = new HashMap<>(1);
		if (customSearchMap == null || dataEntity == null) {
			return map;
		}
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		Set<Map.Entry<String, String[]>> entries = customSearchMap.entrySet();
		for (Map.Entry<String, String[]> entry : entries) {
			String key = entry.getKey();
			if (properties.containsKey(key)) {
				DynamicObjectCollection dyc;
				IDataEntityProperty iDataEntityProperty = properties.get(key);
				// Multi-basedata fields become their ids passed through CommonUtil.objs2str,
				// single basedata fields their primary key and other fields their raw value, while
				// null values are left out.
				if (iDataEntityProperty instanceof MulBasedataProp) {
					dyc = dataEntity.getDynamicObjectCollection(key);
					map.put(key, CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(dyc)));
				} else {
					Object value = dataEntity.get(key);
					if (value == null) {
						continue;
					}
					if (iDataEntityProperty instanceof BasedataProp) {
						value = ((DynamicObject) value).getPkValue();
					}
					map.put(key, value);
				}
			}
		}

		return map;
	}

	@Override
	public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
		Map<String, Map<String, Object>> filterMap = new HashMap<>();
		Map<String, String[]> customSearchMap = this.getCustomSearchMap("materialentry");
		if (customSearchMap == null) {
			return filterMap;
		}
		Set<Map.Entry<String, String[]>> entries = customSearchMap.entrySet();
		if (params != null) {
			for (Map.Entry<String, String[]> entry : entries) {
				Map<String, Object> warehouseMap = new HashMap<>(1);
				switch (entry.getKey()) {
					case "warehouse": {
						// The warehouse parameter must be a String of comma-separated ids: "12,
						// 15,12" becomes {"in": [12, 15]}, with duplicates removed and no set
						// order, and each piece must parse as a long.
						String info = (String) params.get(entry.getKey());
						if (StringUtils.isNotBlank(info)) {
							warehouseMap.put(entry.getValue()[1], Arrays.stream(info.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet()).toArray());
						}
						break;
					}
					default: {
						Object infoValue = params.get(entry.getKey());
						if (infoValue != null && StringUtils.isNotBlank(String.valueOf(infoValue))) {
							warehouseMap.put(entry.getValue()[1], infoValue);
						}
						break;
					}
				}
				// An entry with no usable parameter adds no filter, so empty params give an empty
				// result.
				if (!warehouseMap.isEmpty()) {
					filterMap.put(entry.getValue()[0], warehouseMap);
				}
			}
		}

		return filterMap;
	}
}
