/*
 * Static BigDecimal formulas for unit price, discount amount, discount rate and tax on document
 * lines. Public methods turn nulls into zero through nvl and decide whether a discount applies
 * through isDisRate. Every division whose divisor can be zero goes through divide, which returns
 * zero there instead of throwing ArithmeticException. The methods keep no state and can be called
 * in any order.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;

/**
 * 单价、金额、税额、折扣计算工具类。
 * Tax and discount rates are percentages (13 = 13%). A discount applies only with the discount
 * type DISRATE (discount rate); any other type, blank included, means no discount. Null numbers
 * count as zero. Results are rounded half-up to the scale the caller passes, which is a working
 * scale: callers round to the currency precision themselves.
 */
public class CalculateUtils {

    /**
     * Converts between percent and fraction: rates are divided by it, and a derived rate is
     * multiplied by it.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 由价税合计反算含税单价：taxAmount / (qty × (1 - dctRate%)). Zero qty, or a discount of 100%,
     * gives zero.
     */
    public static BigDecimal calTaxPriceNoScale(String discountType, BigDecimal taxAmount, BigDecimal qty,
            BigDecimal discountRate, int scale) {
        // Both reverse-price methods share unitPrice; which price comes out depends only on
        // whether a tax-inclusive or tax-exclusive amount is passed in.
        return unitPrice(discountType, taxAmount, qty, discountRate, scale);
    }

    /**
     * 由金额反算不含税单价：amount / (qty × (1 - dctRate%)). Zero qty, or a discount of 100%, gives
     * zero.
     */
    public static BigDecimal calPriceNoScale(String discountType, BigDecimal amount, BigDecimal qty,
            BigDecimal discountRate, int scale) {
        return unitPrice(discountType, amount, qty, discountRate, scale);
    }

    /**
     * 按折扣率计算折扣额：qty × unit price × dctRate%. With a tax-inclusive tax type
     * (TAXSEXPRICE_INTAX, TAXSINPRICE_INTAX) the unit price is the tax-inclusive price; with any
     * other tax type the discount is on the tax-exclusive price taxPrice / (1 + taxRate%).
     */
    public static BigDecimal calDiscountAmountByPercentNoScale(String discountType, BigDecimal discountRate,
            BigDecimal qty, BigDecimal taxPrice, String taxType, BigDecimal taxRate, int scale) {
        if (!isDisRate(discountType)) {
            return BigDecimal.ZERO.setScale(scale);
        }
        // Example: qty 2, taxPrice 113 and dctRate 10 give 2260 before scaling; the tax-inclusive
        // case yields 22.60, the tax-exclusive case with taxRate 13 yields 2260 / 113 = 20.
        BigDecimal discount = nvl(qty).multiply(nvl(taxPrice)).multiply(nvl(discountRate));
        if (isContainTax(taxType)) {
            return discount.divide(HUNDRED, scale, RoundingMode.HALF_UP);
        }
        // qty × taxPrice / (1 + r%) × dctRate% = qty × taxPrice × dctRate / (100 + r)
        return divide(discount, HUNDRED.add(nvl(taxRate)), scale);
    }

    /**
     * 价外税：价税合计中的税额 = taxAmount × taxRate / (100 + taxRate).
     */
    public static BigDecimal calTaxWhenPriceExludeTax(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
        // Example: taxAmount 113 and taxRate 13 give 1469 / 113 = 13; a taxRate of -100 makes the
        // divisor zero and the result zero.
        return divide(nvl(taxAmount).multiply(nvl(taxRate)), HUNDRED.add(nvl(taxRate)), scale);
    }

    /**
     * 价内税：价税合计中的税额 = taxAmount × taxRate%.
     */
    public static BigDecimal calTax(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
        return nvl(taxAmount).multiply(nvl(taxRate)).divide(HUNDRED, scale, RoundingMode.HALF_UP);
    }

    /**
     * 由折扣额反算折扣率(%)：dctAmount / (qty × taxPrice) × 100, the discount amount being on the
     * tax-inclusive price. No discount type, zero qty or zero price gives zero.
     */
    public static BigDecimal calDiscountByPercent(String discountType, BigDecimal discountAmount, BigDecimal qty,
            BigDecimal taxPrice, int scale) {
        if (!isDisRate(discountType)) {
            return BigDecimal.ZERO.setScale(scale);
        }
        BigDecimal gross = nvl(qty).multiply(nvl(taxPrice));
        // Example: dctAmount 22.60, qty 2 and taxPrice 113 give 2260 / 226 = 10 (percent).
        return divide(nvl(discountAmount).multiply(HUNDRED), gross, scale);
    }

    /**
     * 由不含税折扣额反算折扣率(%)：the discount amount is on the tax-exclusive price
     * taxPrice / (1 + taxRate%), so the rate is dctAmount × (100 + taxRate) / (qty × taxPrice).
     * No discount type, zero qty or zero price gives zero.
     */
    public static BigDecimal calDiscountByPercentByExTax(String discountType, BigDecimal discountAmount,
            BigDecimal qty, BigDecimal taxPrice, BigDecimal taxRate, int scale) {
        if (!isDisRate(discountType)) {
            return BigDecimal.ZERO.setScale(scale);
        }
        BigDecimal gross = nvl(qty).multiply(nvl(taxPrice));
        // Example: dctAmount 20, taxRate 13, qty 2 and taxPrice 113 give 20 × 113 / 226 = 10.
        return divide(nvl(discountAmount).multiply(HUNDRED.add(nvl(taxRate))), gross, scale);
    }

    /**
     * 按折扣率计算折后金额：qty × price × (1 - dctRate%); with no discount type qty × price. The
     * price decides what the amount is: a tax-inclusive price gives the tax-inclusive amount.
     */
    public static BigDecimal calTaxAmountByDiscountPercent(String discountType, BigDecimal qty, BigDecimal price,
            BigDecimal discountRate, int scale) {
        BigDecimal gross = nvl(qty).multiply(nvl(price));
        // Example: qty 2, price 113 and dctRate 10 give 226 × 0.90 = 203.40 at scale 2; there is
        // no division here, so no zero guard is needed.
        return gross.multiply(keptRate(discountType, discountRate)).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 由金额计算税额：amount × taxRate%.
     */
    public static BigDecimal calTaxNoScale(BigDecimal amount, BigDecimal taxRate, int scale) {
        return nvl(amount).multiply(nvl(taxRate)).divide(HUNDRED, scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal unitPrice(String discountType, BigDecimal amount, BigDecimal qty,
            BigDecimal discountRate, int scale) {
        // Example: amount 203.40, qty 2 and dctRate 10 give base 1.80 and a price of 113; a zero
        // base from qty 0 or dctRate 100 goes to divide and returns zero.
        BigDecimal base = nvl(qty).multiply(keptRate(discountType, discountRate));
        return divide(nvl(amount), base, scale);
    }

    /**
     * The share left after the discount: 1 - dctRate% for DISRATE, else 1.
     */
    private static BigDecimal keptRate(String discountType, BigDecimal discountRate) {
        if (!isDisRate(discountType)) {
            return BigDecimal.ONE;
        }
        // movePointLeft(2) divides by 100 exactly, so 10 gives 0.90, 100 gives 0 and a rate above
        // 100 gives a negative share.
        return BigDecimal.ONE.subtract(nvl(discountRate).movePointLeft(2));
    }

    private static boolean isDisRate(String discountType) {
        // Calling equals on the enum value means a null discountType gives false rather than a
        // NullPointerException.
        return DiscountTypeEnum.DISRATE.getVal().equals(discountType);
    }

    private static boolean isContainTax(String taxType) {
        // Only these two tax types count as tax-inclusive; null and every other value fall to the
        // tax-exclusive formulas.
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    /**
     * A zero divisor gives zero.
     */
    private static BigDecimal divide(BigDecimal value, BigDecimal divisor, int scale) {
        // The zero result keeps the requested scale, so callers get a consistently scaled value.
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return value.divide(divisor, scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
