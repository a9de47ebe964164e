/*
 * Maps a bill entity key to the field name used for its receiving organization or bill number,
 * either as a bare name or as a one-entry filter map keyed by that field. It also resolves a
 * business partner user id to its linked user id.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 判断身份所属单据
 */
@SdkDeprecated
public final class BillAssistUtil {

    /**
     * 基于单据类型组装接收组织字段
     */
    public static Map<String, Map<String, Object>> assembleRCVORGFitBill(String billKey, Map<String, Object> orgKey) {
        // An unlisted bill key gives an empty map, and a null key throws from the string switch.
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        switch (billKey) {
            case "scp_saloutstock":
            case "pur_saloutstock":
                filterMap.put("org", orgKey);
                break;
            case "scp_order":
            case "pur_order":
                filterMap.put("materialentry.entryrcvorg", orgKey);
                break;
            case "scp_receive":
            case "pur_receive":
                filterMap.put("rcvorg", orgKey);
                break;
            default: break;
        }
        return filterMap;
    }

    public static final Object convertUserId(Object object){
        // Returns the linked user as a Long, or null when no bos_bizpartneruser row has the given
        // id.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_bizpartneruser", "id,user",
                new QFilter[]{new QFilter("id","=",object)});
        return null != dynamicObject ? dynamicObject.getLong("user") : null;
    }

    /**
     * 基于单据类型组装单据编号字段
     */
    public static final Map<String, Map<String, Object>> assembleBillNO(String billKey, Map<String, Object> billMap) {
        // Only the scp_ keys are recognised here. Sales delivery and receive bills filter on the
        // entry's pobillno, while orders and invoices filter on their own billno, and any other
        // key gives an empty map.
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        switch (billKey) {
            case "scp_saloutstock":
                filterMap.put("materialentry.pobillno", billMap);
                break;
            case "scp_order":
                filterMap.put("billno", billMap);
                break;
            case "scp_receive":
                filterMap.put("materialentry.pobillno", billMap);
                break;
            case "scp_invoice":
                filterMap.put("billno", billMap);
                break;
            default: break;
        }
        return filterMap;
    }

    /**
     * 基于单据类型获取接收组织字段
     *
     * @return String
     */
    public static String getReceiveOrgKey(String billKey) {
        // Unlike assembleRCVORGFitBill, an unlisted key still gets a field name here, because the
        // default "org" is returned unchanged.
        String orgkey = "org";
        switch (billKey) {
            case "scp_saloutstock":
            case "pur_saloutstock":
                orgkey = "org";
                break;
            case "scp_order":
            case "pur_order":
                orgkey = "materialentry.entryrcvorg";
                break;
            case "scp_receive":
            case "pur_receive":
                orgkey = "rcvorg";
                break;
            default:
                break;
        }
        return orgkey;
    }


}
