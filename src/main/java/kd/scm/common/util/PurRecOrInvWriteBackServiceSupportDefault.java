/*
 * Default implementation of the write-back filter support point that adds no filter: each of its
 * three methods, for purchase instock, receipt and return, returns null.
 */
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.sdk.scm.common.extpoint.IPurRecOrInvWriteBackQfilterSupport;

public class PurRecOrInvWriteBackServiceSupportDefault implements IPurRecOrInvWriteBackQfilterSupport {
    @Override
    public QFilter getExtPurInstockQFilter() {
        return null;
    }

    @Override
    public QFilter getExtPurReceiptQFilter() {
        return null;
    }

    @Override
    public QFilter getExtPurReturnQFilter() {
        return null;
    }
}
