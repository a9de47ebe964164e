/*
 * Recalculates amounts, tax, tax-inclusive totals, discount amounts and unit prices on a bill's
 * entry rows, then totals them on the header. createCal returns a DefaultCalDynamic, whose public
 * methods choose a Names field set and a Driver and pass each row to calRow. calRow reads figures
 * through a Context built per call from the header taxtype and currency precisions. write stores
 * the results, mirroring act-check results onto the plain fields. sumHead then adds the plain row
 * fields into header totals; nothing persists between calls.
 */
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.CurrencyUtils;

/**
 * 动态计算器工厂
 */
public class CalDynamicFactory {

    /**
     * 创建单据动态计算器
     */
    public ICalDynamic createCal() {
        return new DefaultCalDynamic();
    }

    /**
     * Says which value a recalculation keeps fixed: QTY computes amounts forward from qty and unit
     * price, while TAXAMOUNT and AMOUNT keep the entered total and derive tax and unit prices back
     * from it.
     */
    private enum Driver {
        /** 数量×单价 */
        QTY,
        /** 价税合计不变 */
        TAXAMOUNT,
        /** 金额不变 */
        AMOUNT
    }

    /**
     * Field names of one entry row. The plain names are qty, price, taxprice, taxrate, dctrate,
     * dctamount, amount, tax and taxamount, each with the entry suffix. The act-check names use
     * actcheckprice, actchecktaxprice, actcheckamount, actchecktax and actchecktaxamount for the
     * prices and amounts and copy the results to the suffixed price and amount fields the row has.
     */
    private static final class Names {
        private final String qty;
        private final String taxRate;
        private final String dctRate;
        private final String dctAmount;
        private final String price;
        private final String taxPrice;
        private final String amount;
        private final String tax;
        private final String taxAmount;
        /** plain names the results are copied to, or null */
        private final Names copyTo;

        /**
         * Quantity, rate and discount names always take the suffix; price and amount names are
         * passed whole because the act-check names carry no suffix.
         */
        private Names(String suffix, String price, String taxPrice, String amount, String tax, String taxAmount,
                Names copyTo) {
            this.qty = "qty" + suffix;
            this.taxRate = "taxrate" + suffix;
            this.dctRate = "dctrate" + suffix;
            this.dctAmount = "dctamount" + suffix;
            this.price = price;
            this.taxPrice = taxPrice;
            this.amount = amount;
            this.tax = tax;
            this.taxAmount = taxAmount;
            this.copyTo = copyTo;
        }

        private static Names plain(String suffix) {
            String s = suffix == null ? "" : suffix;
            return new Names(s, "price" + s, "taxprice" + s, "amount" + s, "tax" + s, "taxamount" + s, null);
        }

        private static Names actCheck(String suffix) {
            String s = suffix == null ? "" : suffix;
            // The act-check set shares the suffixed qty, rate and discount fields with plain(s)
            // and points copyTo at it, so calRow can fall back on the plain prices and copy
            // results to the plain amounts.
            return new Names(s, "actcheckprice", "actchecktaxprice", "actcheckamount", "actchecktax",
                    "actchecktaxamount", plain(s));
        }
    }

    /**
     * 默认计算器。Rates are percentages (13 = 13%). With a tax-inclusive tax type the tax-inclusive
     * price drives the amounts: TAXSEXPRICE_INTAX takes tax = taxamount × rate / (1 + rate),
     * TAXSINPRICE_INTAX takes tax = taxamount × rate; any other tax type takes tax = amount × rate.
     * The discount is by rate: dctamount = qty × unit price × dctrate. Amounts are rounded half-up
     * to the currency amount precision, derived unit prices to the price precision. A field the
     * row lacks is read as zero; optional fields (unit prices in quantity mode, dctamount, copies,
     * header totals) are only written when the object has them.
     */
    private static final class DefaultCalDynamic implements ICalDynamic {

        /** Fields whose change recalculates the row from quantity and unit price. */
        private static final Set<String> QTY_DRIVEN_FIELDS = new HashSet<>(
                Arrays.asList("qty", "price", "taxprice", "taxrate", "dctrate", "discounttype"));

        @Override
        public void reCalBill(DynamicObject bill, String entryKey) {
            // One Context serves every row, so the tax type and precisions are read once per bill.
            Context ctx = new Context(bill);
            Names names = Names.plain("");
            // Unlike calRows, this loop recalculates every row, including rows with zero quantity,
            // whose amounts become zero.
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                calRow(ctx, row, names, Driver.QTY);
            }
            sumHead(bill, entryKey);
        }

        @Override
        public void calByEntryActCheckTaxAmountChange(DynamicObject bill, String entryKey, String suffix) {
            // The act-check methods recalculate rows only and leave the header totals as they are.
            calRows(bill, entryKey, Names.actCheck(suffix), Driver.TAXAMOUNT);
        }

        @Override
        public void calByEntryActCheckAmountChange(DynamicObject bill, String entryKey, String suffix) {
            calRows(bill, entryKey, Names.actCheck(suffix), Driver.AMOUNT);
        }

        @Override
        public void calByEntryActQtyChange(DynamicObject bill, String entryKey, String suffix) {
            calRows(bill, entryKey, Names.actCheck(suffix), Driver.QTY);
        }

        @Override
        public void proChanged(DynamicObject bill, String entryKey, String field, int rowIndex) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            // A null field or an index outside the rows leaves the bill untouched.
            if (field == null || rowIndex < 0 || rowIndex >= rows.size()) {
                return;
            }
            // Matching ignores case but compares only against unsuffixed names; a suffixed field
            // such as qty1 falls to the last branch and changes nothing.
            String key = field.toLowerCase();
            Driver driver;
            if ("taxamount".equals(key)) {
                driver = Driver.TAXAMOUNT;
            } else if ("amount".equals(key)) {
                driver = Driver.AMOUNT;
            } else if (QTY_DRIVEN_FIELDS.contains(key)) {
                driver = Driver.QTY;
            } else {
                // 其他字段不影响金额
                return;
            }
            // Only the changed row is recalculated, but sumHead re-adds every row, so the header
            // matches the whole entry.
            calRow(new Context(bill), rows.get(rowIndex), Names.plain(""), driver);
            sumHead(bill, entryKey);
        }

        private void calRows(DynamicObject bill, String entryKey, Names names, Driver driver) {
            Context ctx = new Context(bill);
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // A line without quantity (a claim line) has nothing to recalculate from: it keeps its amounts.
                if (driver != Driver.QTY || num(row, names.qty).signum() != 0) {
                    calRow(ctx, row, names, driver);
                }
            }
        }

        private void calRow(Context ctx, DynamicObject row, Names n, Driver driver) {
            BigDecimal qty = num(row, n.qty);
            BigDecimal rate = num(row, n.taxRate).movePointLeft(2);
            BigDecimal dctRate = num(row, n.dctRate).movePointLeft(2);
            BigDecimal price = num(row, n.price);
            BigDecimal taxPrice = num(row, n.taxPrice);
            // When both act-check prices are still zero, the calculation starts from the plain
            // prices of the same row.
            if (n.copyTo != null && price.signum() == 0 && taxPrice.signum() == 0) {
                price = num(row, n.copyTo.price);
                taxPrice = num(row, n.copyTo.taxPrice);
            }
            // act-check unit prices are always written; plain ones only when the row has them
            boolean requiredPrice = n.copyTo != null;
            BigDecimal amount;
            BigDecimal tax;
            BigDecimal taxAmount;
            BigDecimal dctAmount = null;
            if (driver == Driver.QTY) {
                // Only a missing price is derived; when both are set they are used as they stand,
                // and when both are zero every amount comes out zero.
                if (taxPrice.signum() == 0 && price.signum() != 0) {
                    // Example at 13% and price precision 2: price 100 gives 113.00 for a
                    // tax-exclusive type, and 100 / 0.87 = 114.94 for TAXSINPRICE_INTAX.
                    taxPrice = ctx.price(ctx.taxPriceOf(price, rate));
                } else if (price.signum() == 0 && taxPrice.signum() != 0) {
                    price = ctx.price(ctx.priceOf(taxPrice, rate));
                }
                if (ctx.containTax) {
                    // Example for TAXSEXPRICE_INTAX at amount precision 2: qty 2, taxprice 113,
                    // dctrate 10% and taxrate 13% give gross 226.00, dctamount 22.60, taxamount
                    // 203.40, tax 23.40 and amount 180.00.
                    BigDecimal gross = ctx.amt(qty.multiply(taxPrice));
                    dctAmount = ctx.amt(gross.multiply(dctRate));
                    taxAmount = gross.subtract(dctAmount);
                    tax = ctx.taxOfTaxAmount(taxAmount, rate);
                    amount = taxAmount.subtract(tax);
                } else {
                    // Example: qty 2, price 100, dctrate 10% and taxrate 13% give gross 200.00,
                    // dctamount 20.00, amount 180.00, tax 23.40 and taxamount 203.40; because
                    // amount comes from subtraction, amount plus dctamount equals the rounded
                    // gross.
                    BigDecimal gross = ctx.amt(qty.multiply(price));
                    dctAmount = ctx.amt(gross.multiply(dctRate));
                    amount = gross.subtract(dctAmount);
                    tax = ctx.amt(amount.multiply(rate));
                    taxAmount = amount.add(tax);
                }
            } else {
                if (driver == Driver.TAXAMOUNT) {
                    taxAmount = num(row, n.taxAmount);
                    // Without a tax-inclusive tax type the entered total is still split as rate /
                    // (1 + rate): 113.00 at 13% gives tax 13.00 and amount 100.00.
                    tax = ctx.containTax ? ctx.taxOfTaxAmount(taxAmount, rate)
                            : ctx.div(taxAmount.multiply(rate), BigDecimal.ONE.add(rate), ctx.amtPrecision);
                    amount = taxAmount.subtract(tax);
                } else {
                    amount = num(row, n.amount);
                    if (ctx.inPriceTax) {
                        // For TAXSINPRICE_INTAX the tax is a share of the total, so the total is
                        // amount / (1 - rate): 87.00 at 13% gives 100.00 and tax 13.00.
                        taxAmount = ctx.div(amount, BigDecimal.ONE.subtract(rate), ctx.amtPrecision);
                        tax = taxAmount.subtract(amount);
                    } else {
                        tax = ctx.amt(amount.multiply(rate));
                        taxAmount = amount.add(tax);
                    }
                }
                // 由金额反算单价：金额 = 数量 × 单价 × (1 - 折扣率)
                BigDecimal kept = BigDecimal.ONE.subtract(dctRate);
                // A zero quantity or a 100% discount leaves both unit prices as read and dctAmount
                // null, so dctamount is not written.
                if (qty.signum() != 0 && kept.signum() != 0) {
                    BigDecimal base = qty.multiply(kept);
                    // Both unit prices divide by the same base: 203.40 and 180.00 over qty 2 at
                    // dctrate 10% (base 1.80) give taxprice 113 and price 100.
                    taxPrice = ctx.div(taxAmount, base, ctx.pricePrecision);
                    price = ctx.div(amount, base, ctx.pricePrecision);
                    BigDecimal net = ctx.containTax ? taxAmount : amount;
                    // The discount is how far the undiscounted total exceeds the net: net 203.40
                    // with kept 0.90 gives 226.00 - 203.40 = 22.60.
                    dctAmount = ctx.div(net, kept, ctx.amtPrecision).subtract(net);
                }
            }
            write(row, n, price, taxPrice, amount, tax, taxAmount, dctAmount, true, requiredPrice);
            if (n.copyTo != null) {
                // The copy passes no dctAmount because both name sets share the dctamount field
                // that the primary write has just set.
                write(row, n.copyTo, price, taxPrice, amount, tax, taxAmount, null, false, false);
            }
        }

        /**
         * The amounts of the primary names are always written; copies, dctamount and unit prices
         * that were not derived here only when the row has the field.
         */
        private void write(DynamicObject row, Names n, BigDecimal price, BigDecimal taxPrice, BigDecimal amount,
                BigDecimal tax, BigDecimal taxAmount, BigDecimal dctAmount, boolean primary, boolean requiredPrice) {
            // Unit prices are forced only for act-check names; plain unit prices, which quantity
            // mode may leave as read, are stored only where the row has the fields.
            if (primary && requiredPrice) {
                row.set(n.price, price);
                row.set(n.taxPrice, taxPrice);
            } else {
                setIfPresent(row, n.price, price);
                setIfPresent(row, n.taxPrice, taxPrice);
            }
            if (primary) {
                row.set(n.amount, amount);
                row.set(n.tax, tax);
                row.set(n.taxAmount, taxAmount);
            } else {
                setIfPresent(row, n.amount, amount);
                setIfPresent(row, n.tax, tax);
                setIfPresent(row, n.taxAmount, taxAmount);
            }
            if (dctAmount != null) {
                setIfPresent(row, n.dctAmount, dctAmount);
            }
        }

        /**
         * 表头合计：sumamount、sumtax、sumtaxamount（表头有该字段时）
         */
        private void sumHead(DynamicObject bill, String entryKey) {
            // Totals always read the unsuffixed amount, tax and taxamount fields, whatever names
            // the rows were recalculated with, and add the row values as stored.
            BigDecimal sumAmount = BigDecimal.ZERO;
            BigDecimal sumTax = BigDecimal.ZERO;
            BigDecimal sumTaxAmount = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                sumAmount = sumAmount.add(num(row, "amount"));
                sumTax = sumTax.add(num(row, "tax"));
                sumTaxAmount = sumTaxAmount.add(num(row, "taxamount"));
            }
            setIfPresent(bill, "sumamount", sumAmount);
            setIfPresent(bill, "sumtax", sumTax);
            setIfPresent(bill, "sumtaxamount", sumTaxAmount);
        }

        private static BigDecimal num(DynamicObject obj, String name) {
            // A missing property and a null value both read as zero, so absent fields take part in
            // the formulas without errors.
            if (!obj.containsProperty(name)) {
                return BigDecimal.ZERO;
            }
            BigDecimal value = obj.getBigDecimal(name);
            return value == null ? BigDecimal.ZERO : value;
        }

        private static void setIfPresent(DynamicObject obj, String name, Object value) {
            if (obj.containsProperty(name)) {
                obj.set(name, value);
            }
        }
    }

    /**
     * 单据的计税方式与精度
     */
    private static final class Context {
        private final boolean containTax;
        private final boolean inPriceTax;
        private final int amtPrecision;
        private final int pricePrecision;

        private Context(DynamicObject bill) {
            String taxType = bill.containsProperty("taxtype") ? bill.getString("taxtype") : null;
            this.inPriceTax = TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
            // containTax covers both tax-inclusive types; inPriceTax singles out
            // TAXSINPRICE_INTAX, whose tax is a plain share of the total.
            this.containTax = inPriceTax || TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType);
            this.amtPrecision = CurrencyUtils.getAmtPrecision(bill);
            this.pricePrecision = CurrencyUtils.getPircePrecision(bill);
        }

        private BigDecimal amt(BigDecimal value) {
            return value.setScale(amtPrecision, RoundingMode.HALF_UP);
        }

        private BigDecimal price(BigDecimal value) {
            return value.setScale(pricePrecision, RoundingMode.HALF_UP);
        }

        /**
         * Unlike CalculateUtils.divide, a zero divisor returns the value itself at the scale, not
         * zero; amount / (1 - rate) with a rate of 100% therefore returns the amount.
         */
        private BigDecimal div(BigDecimal value, BigDecimal divisor, int scale) {
            if (divisor.signum() == 0) {
                return value.setScale(scale, RoundingMode.HALF_UP);
            }
            return value.divide(divisor, scale, RoundingMode.HALF_UP);
        }

        /** 含税价税合计中的税额 */
        private BigDecimal taxOfTaxAmount(BigDecimal taxAmount, BigDecimal rate) {
            // For TAXSINPRICE_INTAX, 100.00 at 13% gives 13.00; otherwise 113.00 at 13% gives
            // 14.69 / 1.13 = 13.00.
            if (inPriceTax) {
                return amt(taxAmount.multiply(rate));
            }
            return div(taxAmount.multiply(rate), BigDecimal.ONE.add(rate), amtPrecision);
        }

        /** 由不含税单价得含税单价 */
        private BigDecimal taxPriceOf(BigDecimal price, BigDecimal rate) {
            return inPriceTax ? div(price, BigDecimal.ONE.subtract(rate), pricePrecision)
                    : price.multiply(BigDecimal.ONE.add(rate));
        }

        /** 由含税单价得不含税单价 */
        private BigDecimal priceOf(BigDecimal taxPrice, BigDecimal rate) {
            // Inverse of taxPriceOf: 113 at 13% gives 100.00 for tax-exclusive types; for
            // TAXSINPRICE_INTAX, 114.94 × 0.87 = 99.9978, which price() rounds afterwards.
            return inPriceTax ? taxPrice.multiply(BigDecimal.ONE.subtract(rate))
                    : div(taxPrice, BigDecimal.ONE.add(rate), pricePrecision);
        }
    }
}
