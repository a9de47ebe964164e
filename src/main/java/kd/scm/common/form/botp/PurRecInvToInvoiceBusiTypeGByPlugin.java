/*
 * Rewrites the business type of each source row read by the conversion before target bills are
 * built from it. afterBuildQueryParemeter adds "businesstype" to the source query, so
 * afterGetSourceData can look each row's id up in the split mapping and replace it with the mapped
 * id.
 */
package kd.scm.common.form.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.mal.MalNewOrderUtils;

public class PurRecInvToInvoiceBusiTypeGByPlugin extends AbstractConvertPlugIn {
	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		// Loaded once per batch and reused for every row.
		Map<Long, Long> splitBusinessTypes = PurCheckMappingUtils.getSplitBusinessTypes();
		List<DynamicObject> sourceRows = e.getSourceRows();
		Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		DynamicProperty businesstype = fldProperties.get("businesstype");
		for (DynamicObject source : sourceRows) {
			setBusinessType(source, businesstype, splitBusinessTypes);
		}
		super.afterGetSourceData(e);
	}

	private void setBusinessType(DynamicObject source, DynamicProperty dynamicProperty,
			Map<Long, Long> splitBusinessTypes) {
		// A row whose id has no entry in the mapping keeps its original business type.
		Long businesstypeInId = source.getLong(dynamicProperty.getName());
		Long bizType = splitBusinessTypes.get(businesstypeInId);
		if (bizType != null) {
			source.set(dynamicProperty.getName(), bizType);
		}
	}

	/**
	 * Sets the value stored under "140" when the id passes the goods business type check, and
	 * otherwise the value under "110"; a missing key writes null.
	 */
	@Deprecated
	public void changeBusinessType(DynamicObject source, DynamicProperty dynamicProperty,
			Map<String, Object> baseBusinessTypes) {
		Long businesstypeInId = source.getLong(dynamicProperty.getName());
		if (MalNewOrderUtils.checkIsGoodsBizTypeId(businesstypeInId)) {
			source.set(dynamicProperty.getName(), baseBusinessTypes.get("140"));
		} else {
			source.set(dynamicProperty.getName(), baseBusinessTypes.get("110"));
		}
	}

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		e.addSrcField("businesstype");
	}
}
