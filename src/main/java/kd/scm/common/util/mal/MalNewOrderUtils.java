/*
 * Holds two static lookups for mall orders: one derives an order entity key from a platform code
 * without touching the database, the other queries bd_biztype by id and compares the record's
 * number with the goods type.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城订单工具类
 */
public class MalNewOrderUtils {

    /**
     * 商城自营订单
     */
    private static final String MAL_ORDER = "mal_order";

    /**
     * 商品类业务类型编码
     */
    private static final String GOODS_BIZTYPE_NUMBER = "140";

    /**
     * Entity key of the local order table of an e-commerce platform: "mal_" + platform code +
     * "order", e.g. "jd" gives "mal_jdorder". A blank platform gives the mall's own orders
     * (mal_order).
     */
    public static String getPlatformId(String platform) {
        if (StringUtils.isBlank(platform)) {
            return MAL_ORDER;
        }
        // Trimming and lower-casing make " JD " and "jd" both give mal_jdorder.
        return "mal_" + platform.trim().toLowerCase() + "order";
    }

    /**
     * True when the business type (bd_biztype) with this id is the goods business type (number
     * "140"). Null, zero or an unknown id gives false.
     */
    public static boolean checkIsGoodsBizTypeId(Long bizTypeId) {
        // Null and zero skip the query and count as not goods.
        if (bizTypeId == null || bizTypeId == 0L) {
            return false;
        }
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "id,number",
                new QFilter("id", "=", bizTypeId).toArray());
        // A missing record leaves bizType null, which also reads as false.
        return bizType != null && GOODS_BIZTYPE_NUMBER.equals(bizType.getString("number"));
    }
}
