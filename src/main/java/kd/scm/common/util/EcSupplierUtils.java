/*
 * Lists the ids of suppliers bound to an e-commerce platform. It collects the value text of every
 * EcPlatformEnum constant, then queries bd_supplier for the ids of rows whose ecplatform is one of
 * them.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 电商供应商工具类：an e-commerce supplier is a supplier (bd_supplier) bound to an e-commerce
 * platform (ecplatform, an EcPlatformEnum value).
 */
public class EcSupplierUtils {

    /**
     * The class has only static members, and the private constructor prevents instances.
     */
    private EcSupplierUtils() {
    }

    /**
     * 电商供应商 id
     */
    public static List<Long> getEcSupplieridList() {
        List<String> platforms = new ArrayList<>(4);
        for (EcPlatformEnum platform : EcPlatformEnum.values()) {
            // Every constant of the enum is included, so a newly added platform is matched without
            // changing this method.
            platforms.add(platform.getVal());
        }
        List<Long> supplierIds = new ArrayList<>(4);
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "id",
                new QFilter("ecplatform", "in", platforms).toArray())) {
            // Ids come back in the order the query returns them; the result is empty when no
            // supplier has a platform.
            supplierIds.add(supplier.getLong("id"));
        }
        return supplierIds;
    }
}
