/*
 * Classifies purchase business types by their number: "150" marks outsourcing and "140" marks mall
 * purchasing. The checks accept either a number or a business type object. For an object whose
 * number is not loaded, getNumber queries bd_biztype by id, so a check may hit the database.
 * getOmBussnissTypeIds maps the outsourcing numbers back to stored ids.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型（bd_biztype）工具类。Business types are told apart by their number.
 */
public class BussinessTypeUtils {

    private static final String BIZTYPE_ENTITY = "bd_biztype";

    /**
     * 委外类采购业务类型编码
     */
    private static final Set<String> OM_BIZTYPE_NUMBERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("150")));

    /**
     * 商品类（商城）采购业务类型编码
     */
    private static final String MAL_PURCHASING_BIZTYPE_NUMBER = "140";

    private BussinessTypeUtils() {
    }

    /**
     * 业务类型编码是否为委外类采购。A null number gives false.
     */
    public static boolean isPmOmBussinessType(String businessTypeNumber) {
        return businessTypeNumber != null && OM_BIZTYPE_NUMBERS.contains(businessTypeNumber);
    }

    /**
     * 业务类型是否为委外类采购。A null business type gives false.
     */
    public static boolean checkOmBussinessType(DynamicObject businessType) {
        return isPmOmBussinessType(getNumber(businessType));
    }

    /**
     * 业务类型是否为商城（商品类）采购。A null business type gives false.
     */
    public static boolean checkIsMalPurchasingBussinessType(DynamicObject businessType) {
        // Calling equals on the constant keeps a null number from throwing; it simply gives false.
        return MAL_PURCHASING_BIZTYPE_NUMBER.equals(getNumber(businessType));
    }

    /**
     * 委外类采购业务类型的id；none stored gives an empty list.
     */
    public static List<Long> getOmBussnissTypeIds() {
        List<Long> ids = new ArrayList<>(4);
        // The in-filter takes the whole set, so each stored outsourcing number adds its id.
        for (DynamicObject row : QueryServiceHelper.query(BIZTYPE_ENTITY, "id",
                new QFilter[] {new QFilter("number", "in", OM_BIZTYPE_NUMBERS)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The number of the business type; a reference that carries only its id is looked up.
     */
    private static String getNumber(DynamicObject businessType) {
        if (businessType == null) {
            return null;
        }
        String number = businessType.getString("number");
        // Only a null number triggers the lookup, for example on a reference loaded with its id
        // alone. A missing stored row gives null.
        if (number == null && businessType.getPkValue() != null) {
            DynamicObject stored = QueryServiceHelper.queryOne(BIZTYPE_ENTITY, "number",
                    new QFilter[] {new QFilter("id", "=", businessType.getPkValue())});
            number = stored == null ? null : stored.getString("number");
        }
        return number;
    }
}
