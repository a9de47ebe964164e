/*
 * Declares a contract for loading check data by entity name and nested filter maps. It also covers
 * select fields, union datasets and keys, custom search fields, in-stock parameters and wrapping
 * custom filters. The type carries the SDK deprecation annotation.
 */
package kd.scm.common.util.check;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface Icheck {
    /**
     * All four getData overloads default to returning null. An implementation overrides only the
     * variants it supports, and callers must cope with a null result from the rest.
     */
    default Map<String, Object> getData(String entityName, Map<String, Map<String, Object>> param){return  null;}

    default Map<String, Object> getData(String entityName, Map<String, Map<String, Object>> param, String jointChannelData){return  null;}

    default Map<String, Object> getData(String algoKey, String entityName, String selectFields,
                                        Map<String, Map<String, Object>> param,String orderBys,String[] materialgroupBys,String[] checkGroupBys){return  null;}

    default Map<String, Object> getData(String algoKey, String entityName, DynamicObject checkScheme,
                                        Map<String, Map<String, Object>> param,String orderBys,String[] materialgroupBys,String[] checkGroupBys){return  null;}

    String getSelectFields(String key, String entryEntity, boolean onlyForListShow);

    DataSet getUnionData(String algoKey, Map<String, Map<String, Object>> param);

    List<String> getUnionKey(String key, boolean needSelectFields);

    Map<String, String[]> getCustomSearchMap(String algoKey);

    Map<String,Object> getParamByInstock(DynamicObject dataEntity);

    Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String,Object> customFilter, String usage);
}
