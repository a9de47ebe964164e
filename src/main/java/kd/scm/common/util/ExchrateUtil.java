/*
 * Converts entry prices and amounts into the bill's local currency, and looks up an organisation's
 * base currency and rate table. setLocalPrice takes the bill from the row's parent and gets one
 * rate from getBillRate. That rate is the bill's own exchrate, else 1, else the result of
 * getExchangeRate, which runs queryRate forward and then in reverse. toLocal then scales the five
 * fields, with precision giving the rounding. getCurrencyAndExRateTable works on its own from the
 * organisation's accounting book.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 汇率工具类。
 * Rates are the base data bd_exrate: 1 unit of the original currency (orgcur) is excval units of
 * the target currency (cur), in the rate table exratetable, from effectdate to expirydate (an
 * empty expirydate has no end). The same currency always has the rate 1.
 */
public class ExchrateUtil {

    private static final String EXRATE = "bd_exrate";

    /**
     * 默认汇率表编码
     */
    private static final String DEFAULT_EXRATETABLE = "HLB01";

    private static final int RATE_SCALE = 10;

    /**
     * 设置分录本位币单价、金额：localprice, localtaxprice, localamount, localtax and localtaxamount
     * (each with localSuffix) are price, taxprice, amount, tax and taxamount (each with suffix)
     * times the rate from the bill's currency (curr) to its local currency (loccurr). The rate is
     * the bill's exchrate when set, else 1 for the same or a missing currency, else the bd_exrate
     * rate of the bill's rate table on the bill date. With round, amounts are rounded half-up to the
     * local currency's amtprecision and prices to its priceprecision (2 when not given). A row
     * without a bill, or with no rate found, is left unchanged.
     */
    public static void setLocalPrice(DynamicObject entry, String suffix, String localSuffix, boolean round) {
        // The bill is read from the row's parent, so a row that is not attached to a bill record
        // is left as it is.
        if (entry == null || !(entry.getParent() instanceof DynamicObject)) {
            return;
        }
        DynamicObject bill = (DynamicObject) entry.getParent();
        BigDecimal rate = getBillRate(bill);
        if (rate == null) {
            return;
        }
        // A null suffix counts as "", so the plain fields such as "price" and "localprice" are
        // used.
        String s = suffix == null ? "" : suffix;
        String ls = localSuffix == null ? "" : localSuffix;
        // When the bill has no local currency, the bill currency's precision is used for rounding.
        DynamicObject locCurr = bill.containsProperty("loccurr") ? bill.getDynamicObject("loccurr") : null;
        if (locCurr == null && bill.containsProperty("curr")) {
            locCurr = bill.getDynamicObject("curr");
        }
        // -1 means do not round, and toLocal then keeps the full scale of the product. Example:
        // price 10.005 at rate 7 gives 70.035, or 70.04 with priceprecision 2.
        int amtPrecision = round ? precision(locCurr, "amtprecision") : -1;
        int pricePrecision = round ? precision(locCurr, "priceprecision") : -1;
        entry.set("localprice" + ls, toLocal(entry, "price" + s, rate, pricePrecision));
        entry.set("localtaxprice" + ls, toLocal(entry, "taxprice" + s, rate, pricePrecision));
        entry.set("localamount" + ls, toLocal(entry, "amount" + s, rate, amtPrecision));
        entry.set("localtax" + ls, toLocal(entry, "tax" + s, rate, amtPrecision));
        entry.set("localtaxamount" + ls, toLocal(entry, "taxamount" + s, rate, amtPrecision));
    }

    /**
     * 根据组织获取对应的币别和汇率表：{"currency": base currency id, "exratetable": rate table id}
     * from the org's accounting book (gl_accountbook: org, basecurrency, exratetable). Without a
     * book rate table the standard table (bd_exratetable "HLB01") is given. Keys without a value
     * are left out.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(2);
        // A null or zero organisation skips the book lookup and goes straight to the default
        // table.
        if (orgId != null && orgId != 0L) {
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,basecurrency,exratetable",
                    new QFilter("org", "=", orgId).toArray());
            if (book != null) {
                // putId leaves out zero ids, so a book without a base currency gives no "currency"
                // key.
                putId(result, "currency", book.getLong("basecurrency"));
                putId(result, "exratetable", book.getLong("exratetable"));
            }
        }
        // The default table is used both when there is no book and when the book has no rate
        // table.
        if (!result.containsKey("exratetable")) {
            DynamicObject table = QueryServiceHelper.queryOne("bd_exratetable", "id",
                    new QFilter("number", "=", DEFAULT_EXRATETABLE).toArray());
            if (table != null) {
                putId(result, "exratetable", table.getLong("id"));
            }
        }
        return result;
    }

    private static void putId(Map<String, Long> map, String key, long id) {
        if (id != 0L) {
            map.put(key, id);
        }
    }

    /**
     * The bill's exchrate when set, else the rate from curr to loccurr; null when none is found.
     */
    private static BigDecimal getBillRate(DynamicObject bill) {
        if (bill.containsProperty("exchrate")) {
            BigDecimal exchrate = bill.getBigDecimal("exchrate");
            // A zero or null exchrate counts as not set and the lookup goes on.
            if (exchrate != null && exchrate.signum() != 0) {
                return exchrate;
            }
        }
        long curr = bill.containsProperty("curr") ? bill.getLong("curr") : 0L;
        long locCurr = bill.containsProperty("loccurr") ? bill.getLong("loccurr") : 0L;
        // An empty currency on either side, or equal currencies, give rate 1 without a query.
        if (curr == 0L || locCurr == 0L || curr == locCurr) {
            return BigDecimal.ONE;
        }
        long table = bill.containsProperty("exratetable") ? bill.getLong("exratetable") : 0L;
        Date date = bill.containsProperty("billdate") ? bill.getDate("billdate") : null;
        // A bill without a date is converted at the rate in force now.
        return getExchangeRate(table, curr, locCurr, date == null ? new Date() : date);
    }

    /**
     * The latest rate in force on the date from one currency to the other (effective on or before
     * the date, expiring on its day or later; empty dates are open); a rate kept the other way round
     * is used inverted. A zero table matches any table. Null when none is found.
     */
    private static BigDecimal getExchangeRate(long table, long fromCurr, long toCurr, Date date) {
        BigDecimal rate = queryRate(table, fromCurr, toCurr, date);
        if (rate != null) {
            return rate;
        }
        // A rate kept the other way round is inverted at scale 10: with 1 USD = 7.2 CNY stored,
        // CNY to USD gives 1 / 7.2 = 0.1388888889.
        BigDecimal inverse = queryRate(table, toCurr, fromCurr, date);
        if (inverse != null) {
            return BigDecimal.ONE.divide(inverse, RATE_SCALE, RoundingMode.HALF_UP);
        }
        return null;
    }

    private static BigDecimal queryRate(long table, long orgCur, long cur, Date date) {
        // effectdate is compared with the full timestamp, while expirydate is compared with
        // midnight, so a rate that expires on the given day still counts.
        Date day = startOfDay(date);
        QFilter filter = new QFilter("orgcur", "=", orgCur).and("cur", "=", cur)
                .and(new QFilter("effectdate", "<=", date).or(QFilter.isNull("effectdate")))
                .and(new QFilter("expirydate", ">=", day).or(QFilter.isNull("expirydate")));
        // Table 0 adds no table condition, so rates from any table can match.
        if (table != 0L) {
            filter.and("exratetable", "=", table);
        }
        // The rows are sorted by effectdate descending and limited to one, so the rate that took
        // effect most recently wins.
        DynamicObjectCollection rates = QueryServiceHelper.query(EXRATE, "excval,effectdate", filter.toArray(),
                "effectdate desc", 1);
        if (rates.isEmpty()) {
            return null;
        }
        BigDecimal excval = rates.get(0).getBigDecimal("excval");
        // A zero rate counts as not found, which sends the caller to the reverse lookup and avoids
        // dividing by zero there.
        return excval == null || excval.signum() == 0 ? null : excval;
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static BigDecimal toLocal(DynamicObject entry, String field, BigDecimal rate, int scale) {
        // A field the row does not have, or a null value, counts as zero, so the matching local
        // field is set to 0.
        BigDecimal value = entry.containsProperty(field) ? entry.getBigDecimal(field) : BigDecimal.ZERO;
        BigDecimal local = (value == null ? BigDecimal.ZERO : value).multiply(rate);
        return scale < 0 ? local : local.setScale(scale, RoundingMode.HALF_UP);
    }

    private static int precision(DynamicObject currency, String field) {
        if (currency == null || !currency.containsProperty(field)) {
            // The default of 2 decimal places applies when there is no currency or it lacks the
            // field.
            return 2;
        }
        return currency.getInt(field);
    }
}
