/*
 * Fills a supplier contact property on purchase bill entities with the business person tied to the
 * first admin user id returned for each bill's business partner. setSupplierContacter batch-loads
 * suppliers whose partner is not loaded and resolves a partner id per entity through
 * getBizpartnerid. It then maps partners to admin users and admin users to scp_bizperson records,
 * and writes both the contact object and its id.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 采购单据供应商联系人赋值工具
 */
public class PurSupplierContacterUtils {

    /**
     * Later steps look bills up by their id, so an entity with a resolved partner but id 0 takes
     * an id from a batch generated up front, one per entity at the same index. property names the
     * contact object and property_id its id field; both are set on the entity.
     */
    public static void setSupplierContacter(ExtendedDataEntity[] entities, String property, String property_id) {
        Map<Long, Long> billIdofBizpartnerMap = new HashMap<>(entities.length);
        DynamicProperty supplierlinkPro = null;
        // 1.获取entities对应partnerIds
        long[] genGlobalLongIds = DB.genGlobalLongIds(entities.length);
        // 补空数据从缓存中获取
        List<Object> supplierIds = new ArrayList<>(8);
        // Suppliers are collected only when neither the entity nor the supplier has a loaded
        // bizpartner, so the cache is queried once for all of them.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
            if (bizpartner == null) {
                DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                if (supplier != null) {
                    bizpartner = supplier.getDynamicObject("bizpartner");
                    if (bizpartner == null) {
                        supplierIds.add(supplier.getPkValue());
                    }
                }
            }
        }
        Map<Object, DynamicObject> suppliersFromCache = null;
        if (!CollectionUtils.isEmpty(supplierIds)) {
            suppliersFromCache = BusinessDataServiceHelper.loadFromCache(supplierIds.toArray(), "bd_supplier");
        }

        for (int i = 0; i < entities.length; i++) {
            DynamicObject dataEntity = entities[i].getDataEntity();
            // The property is read from the first entity's type; if that type lacks it, the method
            // ends before assigning anything.
            if (i == 0 && supplierlinkPro == null) {
                supplierlinkPro = dataEntity.getDynamicObjectType().getProperty(property);
            }
            // bizpartner->dysupplier->bizpartner
            Long bizpartnerid = getBizpartnerid(dataEntity, suppliersFromCache);
            if (bizpartnerid != null) {
                long id = dataEntity.getLong("id");
                //如果当前分录未生成单据id，则赋值
                if (id == 0) {
                    dataEntity.set("id", genGlobalLongIds[i]);
                }
                billIdofBizpartnerMap.put(dataEntity.getLong("id"), bizpartnerid);
            }
        }
        if (CollectionUtils.isEmpty(billIdofBizpartnerMap)) {
            return;
        }
        if (supplierlinkPro == null) {
            return;
        }
        // 2.获取每个partnerId对应第一个启用的管理员
        Map<Long, List<Long>> adminSupUserId = BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(
            new HashSet<>(billIdofBizpartnerMap.values()));
        Map<Long, Long> adminUserIdByBizpartner = new HashMap<>(8);
        // Only the first user in each partner's list is kept, and partners with an empty list are
        // dropped.
        for (Map.Entry<Long, List<Long>> entry : adminSupUserId.entrySet()) {
            List<Long> value = entry.getValue();
            if (!CollectionUtils.isEmpty(value)) {
                adminUserIdByBizpartner.put(entry.getKey(), value.get(0));
            }
        }
        if (CollectionUtils.isEmpty(adminUserIdByBizpartner)) {
            return;
        }
        // 3.获取对应的管理员联系人
        QFilter filter = new QFilter("scpuser", "in", adminUserIdByBizpartner.values().toArray());
        Map<Object, DynamicObject> bizPersons =
            BusinessDataServiceHelper.loadFromCache("scp_bizperson", "id,name,number,scpuser", new QFilter[] {filter});
        if (bizPersons == null) {
            return;
        }
        // 4.赋值
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long bizpartnerid = billIdofBizpartnerMap.get(dataEntity.getLong("id"));
            if (bizpartnerid != null) {
                Long adminUserId = adminUserIdByBizpartner.get(bizpartnerid);
                if (adminUserId != null) {
                    // Each bill scans all loaded business persons, and when several share the
                    // admin user, the last one iterated is the value left on the entity.
                    for (Map.Entry<Object, DynamicObject> bizPersonEntry : bizPersons.entrySet()) {
                        DynamicObject bizPerson = bizPersonEntry.getValue();
                        DynamicObject supUser = bizPerson.getDynamicObject("scpuser");
                        Long supUserId = (Long)supUser.getPkValue();
                        if (supUserId.equals(adminUserId)) {
                            dataEntity.set(property_id, bizPerson.getPkValue());
                            dataEntity.set(property, bizPerson);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the partner id in order: the entity's own bizpartner, then the supplier's loaded
     * bizpartner, then the bizpartner of the supplier taken from the cache. It returns null if the
     * supplier, the cache or the cache entry is missing.
     */
    private static Long getBizpartnerid(DynamicObject dataEntity, Map<Object, DynamicObject> suppliersFromCache) {
        Long bizpartnerid = null;
        DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
        if (bizpartner != null) {
            bizpartnerid = bizpartner.getLong("id");
        } else {
            DynamicObject supplier = dataEntity.getDynamicObject("supplier");
            if (supplier == null) {
                return null;
            }
            bizpartner = supplier.getDynamicObject("bizpartner");
            if (bizpartner != null) {
                bizpartnerid = bizpartner.getLong("id");
            } else {
                if (suppliersFromCache == null) {
                    return null;
                }
                DynamicObject supplierDy = suppliersFromCache.get(supplier.getPkValue());
                if (supplierDy == null) {
                    return null;
                }
                bizpartner = supplierDy.getDynamicObject("bizpartner");
                if (bizpartner != null) {
                    bizpartnerid = bizpartner.getLong("id");
                }
            }
        }
        return bizpartnerid;
    }
}
