/*
 * Sorts source bill type codes into instock, receipt and claim families for reconciliation and
 * invoicing, each family matching both the pur_ and scp_ forms.
 */
package kd.scm.common.util;

/**
 * 对账/开票来源单据类型判断工具类
 */
public class CheckUtils {

    private CheckUtils() {
    }

    /**
     * 来源单据是否为入库类单据：采购入库单、采购退货单，及其协同（scp_）单据。
     * Purchase returns count as instock bills, because their lines are written back together with
     * the instocks.
     */
    public static boolean isPurInstock(String billType) {
        // equals is called on the literals, so a null bill type gives false instead of throwing.
        return "pur_instock".equals(billType) || "scp_instock".equals(billType)
                || "pur_return".equals(billType) || "scp_return".equals(billType);
    }

    /**
     * 来源单据是否为收货类单据：采购收货单、收货退货单，及其协同（scp_）单据。
     */
    public static boolean isPurReciept(String billType) {
        // Receipt returns belong to the receipt family, not the instock one; for example,
        // pur_receipt_return gives true here.
        return "pur_receipt".equals(billType) || "scp_receipt".equals(billType)
                || "pur_receipt_return".equals(billType) || "scp_receipt_return".equals(billType);
    }

    /**
     * 来源单据是否为索赔单（pur_claim、scp_claim）。
     */
    public static boolean isPurClaim(String billType) {
        // A null bill type gives false here as well.
        return "pur_claim".equals(billType) || "scp_claim".equals(billType);
    }
}
