/*
 * Supplies the no-extension default of the logistics extension point, so each method answers an
 * empty map.
 */
package kd.scm.common.form;

import java.util.Collections;
import java.util.Map;

import kd.sdk.scm.pur.extpoint.IGenericLogisticsSupport;

/**
 * Default implementation: the standard query has no extension fields.
 */
public class GenericLogisticsSupportDefault implements IGenericLogisticsSupport {
    @Override
    public Map<String, String> getExtendFields() {
        // Collections.emptyMap is immutable, so a caller that puts into this result gets
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> assembleExtPro() {
        return Collections.emptyMap();
    }
}
