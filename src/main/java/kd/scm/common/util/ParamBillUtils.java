/*
 * Reads the ispassivewriteback bill parameter of pur_saloutstock as a Boolean, giving FALSE when
 * the parameter is absent or when reading or casting it throws; a throw is logged as a warning.
 */
package kd.scm.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>参数工具类</p>
 */
public class ParamBillUtils {

    private static Log log = LogFactory.getLog(ParamBillUtils.class);


    public static Boolean ispassivewriteback() {
        Boolean isPassiveWriteBack = null;
        try {
            Object billParam = ParamUtil.getBillParam("pur_saloutstock", "ispassivewriteback");
            if (null != billParam) {
                isPassiveWriteBack = (Boolean) billParam;
            }
        } catch (Exception exception) {
            log.warn(exception);
        }
        return null == isPassiveWriteBack ? Boolean.FALSE : isPassiveWriteBack;
    }
}
