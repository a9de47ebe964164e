/*
 * Adjusts source check rows before they are grouped into standard invoices, working on the entry
 * business type. First, each non-deduction row has its businesstype_in replaced through the split
 * mapping, keeping the original when no mapping exists. Then every deduction row (source bill type
 * in the deduct set) gets the business type of the last non-deduction row processed. This lets
 * deduction rows group with that row. The second pass depends on the first having finished, since
 * it reads the final carried value.
 */
package kd.scm.common.form.botp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 采购检验单推标准发票-按分录业务类型分组！
 */
public final class PurCheckToScpInvoiceBusiTypeGByPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterGetSourceData(final AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        final Map<Long, Long> splitBusinessTypes = PurCheckMappingUtils.getSplitBusinessTypes();
        final List<DynamicObject> sourceRows = e.getSourceRows();
        final Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        final DynamicProperty businesstype_in = fldProperties.get("businesstype_in");
        final DynamicProperty srcbilltypeDy = fldProperties.get("srcbilltype");
        final Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
        // Carries the business type of the last non-deduction row seen; stays null if there is
        // none, and then deduction rows are left untouched.
        Object deductBillBusinesstypeInId = null;
        // 对于非扣减行
        for (final DynamicObject source : sourceRows) {
            final String srcbilltype = source.getString(srcbilltypeDy.getName());
            // When the source rows carry no businesstype_in property, neither pass changes
            // anything.
            if (businesstype_in != null && !deductBill.contains(srcbilltype)) {
                this.setBusinessType(source, businesstype_in, splitBusinessTypes);
                deductBillBusinesstypeInId = source.get(businesstype_in);
            }
        }
        // 扣减行，业务类型取最后一个非扣减行的
        for (final DynamicObject source : sourceRows) {
            final String srcbilltype = source.getString(srcbilltypeDy.getName());
            if (businesstype_in != null && deductBill.contains(srcbilltype) && deductBillBusinesstypeInId != null) {
                source.set(businesstype_in.getName(), deductBillBusinesstypeInId);
            }
        }
    }

    private void setBusinessType(final DynamicObject source, final DynamicProperty dynamicProperty,
            final Map<Long, Long> splitBusinessTypes) {
        // The current id is looked up in the split map; an id with no entry keeps its value.
        final Long businesstypeInId = source.getLong(dynamicProperty.getName());
        // 获取转换后的业务类型，有映射则转换，否则保留原值
        final Long bizType = splitBusinessTypes.get(businesstypeInId);
        if (bizType != null) {
            source.set(dynamicProperty.getName(), bizType);
        }
    }

    @Override
    public void afterBuildQueryParemeter(final AfterBuildQueryParemeterEventArgs e) {
        // businesstype_in
        e.addSrcField("materialentry.businesstype_in");
    }

}
