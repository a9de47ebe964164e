package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 对账/开票映射工具类
 */
public class PurCheckMappingUtils {

    /**
     * 扣款类来源单据：索赔单
     */
    private static final List<String> DEDUCT_BILLS = Arrays.asList("pur_claim", "scp_claim");

    /**
     * 单据状态：已提交
     */
    private static final String BILLSTATUS_SUBMIT = "B";

    private PurCheckMappingUtils() {
    }

    /**
     * 扣款类来源单据类型（srcbilltype 取值）。A new mutable set on every call.
     */
    public static Set<String> getDeductBill() {
        return new HashSet<>(DEDUCT_BILLS);
    }

    /**
     * 开票拆分业务类型：业务类型id → 开票时替换成的业务类型id。Read from the business types
     * (bd_biztype) whose "splitbiztype" reference is set; types without it are left out.
     */
    public static Map<Long, Long> getSplitBusinessTypes() {
        Map<Long, Long> splitBusinessTypes = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "id,splitbiztype", null)) {
            long splitBizTypeId = row.getLong("splitbiztype");
            if (splitBizTypeId != 0L) {
                splitBusinessTypes.put(row.getLong("id"), splitBizTypeId);
            }
        }
        return splitBusinessTypes;
    }

    /**
     * 分录物料id（"material" + suffix）；0 when the row has no material. A purchase-info material
     * (with masterid) gives its master material, so rows and deductions compare alike.
     */
    public static long getMaterialId(DynamicObject entry, String suffix) {
        Object material = entry.get("material" + suffix);
        if (material instanceof DynamicObject) {
            DynamicObject materialDy = (DynamicObject) material;
            Object master = materialDy.containsProperty("masterid") ? materialDy.get("masterid") : null;
            material = master != null ? master : materialDy.getPkValue();
        }
        if (material instanceof DynamicObject) {
            material = ((DynamicObject) material).getPkValue();
        }
        if (material instanceof Number) {
            return ((Number) material).longValue();
        }
        return material == null || StringUtils.isBlank(material.toString()) ? 0L : Long.parseLong(material.toString().trim());
    }

    /**
     * 按未对账数量回写未对账金额：field = taxamount × unmatchqty / qty (fields with the suffix),
     * rounded half-up to the tax amount's scale (at least 2). A row with a zero qty is left
     * unchanged.
     */
    public static void assembleDetailUnmatchtaxamount(DynamicObject row, String field, String suffix) {
        BigDecimal qty = row.getBigDecimal("qty" + suffix);
        if (qty.signum() == 0) {
            return;
        }
        BigDecimal taxAmount = row.getBigDecimal("taxamount" + suffix);
        BigDecimal unmatchQty = row.getBigDecimal("unmatchqty" + suffix);
        int scale = Math.max(taxAmount.scale(), 2);
        row.set(field, taxAmount.multiply(unmatchQty).divide(qty, scale, RoundingMode.HALF_UP));
    }

    /**
     * 保存下推生成的单据并按单据状态提交、审核；strict: one failing bill fails the whole batch.
     */
    public static Set<Long> save(String entity, List<DynamicObject> bills, String billStatus, StringBuilder errorMsg) {
        return save(entity, bills, billStatus, errorMsg, true);
    }

    /**
     * 保存单据，billStatus 为 B 时再提交，为 C 时再提交并审核；other values (null, A) only save.
     * isStrict goes to the operations: true fails the whole batch on one failure, false keeps the
     * bills that pass. Each failure message is appended to errorMsg followed by ';'. Returns the
     * ids of the saved bills, also those that then fail to submit or audit.
     */
    public static Set<Long> save(String entity, List<DynamicObject> bills, String billStatus, StringBuilder errorMsg,
            boolean isStrict) {
        Set<Long> successIds = new LinkedHashSet<>(8);
        if (bills == null || bills.isEmpty()) {
            return successIds;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(isStrict));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));

        OperationResult saveResult = SaveServiceHelper.saveOperate(entity, bills.toArray(new DynamicObject[0]), option);
        appendErrors(errorMsg, saveResult);
        for (Object pk : saveResult.getSuccessPkIds()) {
            successIds.add(Long.valueOf(String.valueOf(pk)));
        }
        boolean submit = BILLSTATUS_SUBMIT.equals(billStatus) || BillStatusEnum.AUDIT.getVal().equals(billStatus);
        if (successIds.isEmpty() || !submit) {
            return successIds;
        }
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entity, successIds.toArray(), option);
        appendErrors(errorMsg, submitResult);
        if (BillStatusEnum.AUDIT.getVal().equals(billStatus) && !submitResult.getSuccessPkIds().isEmpty()) {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", entity,
                    submitResult.getSuccessPkIds().toArray(), option);
            appendErrors(errorMsg, auditResult);
        }
        return successIds;
    }

    private static void appendErrors(StringBuilder errorMsg, OperationResult result) {
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos != null && !infos.isEmpty()) {
            for (IOperateInfo info : infos) {
                errorMsg.append(info.getMessage()).append(';');
            }
        } else if (!result.isSuccess() && result.getMessage() != null) {
            errorMsg.append(result.getMessage()).append(';');
        }
    }
}
