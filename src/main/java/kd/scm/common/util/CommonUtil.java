/*
 * Turns loose values (numbers, text, records) into BigDecimal, Long or comma-joined text, and
 * converts material quantities between units of measure. Both getDesQtyConv overloads first settle
 * null quantities and unset units, then call convert. convert runs one query on bd_measureunitconv
 * for rows that link the two units and keeps the row with the highest priority. getMaterialId and
 * toLong turn records and texts into ids on the way in. Every method is static and works only on
 * its arguments and the query result, so nothing is shared between calls.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * A null value gives zero, so callers can add to the result.
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // A BigDecimal argument is returned as the same instance, not rebuilt.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        // Text such as "12.50" parses; text that is not a plain decimal number (for example with
        // thousands commas) makes the constructor throw NumberFormatException.
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * Joins the values with commas ("101,102"); callers split it again on commas. Null or empty
     * gives "".
     */
    public static String objs2str(Object[] objs) {
        StringBuilder sb = new StringBuilder();
        if (objs != null) {
            for (Object obj : objs) {
                // The comma goes before every item except the first, so there is never a trailing
                // comma; a null element is appended as the text "null".
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(obj);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the items with commas for logging ("101,102"); null or empty gives "".
     */
    public static String collection2str(Collection<?> items) {
        // The items are joined in the collection's own iteration order.
        return items == null ? "" : objs2str(items.toArray());
    }

    /**
     * Splits the text on the separator (taken literally) into trimmed items, blank items left out:
     * "A1, B2,," with "," gives [A1, B2]. Null or blank text gives an empty list; no separator gives
     * the whole trimmed text.
     */
    public static List<String> str2List(String text, String separator) {
        List<String> items = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return items;
        }
        if (separator == null || separator.isEmpty()) {
            items.add(text.trim());
            return items;
        }
        // Pattern.quote makes separators such as "." or "|" split literally, and the limit -1
        // keeps trailing empty pieces: "A1, B2,," gives "A1", " B2", "", "", and the blank check
        // then drops the last two.
        for (String item : text.split(Pattern.quote(separator), -1)) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return items;
    }

    /**
     * Converts ids to Long: a collection or array of numbers, numeric texts or records (their id),
     * or one comma-separated text. Null and blank items are left out; null gives an empty list.
     */
    public static List<Long> getLongList(Object idList) {
        List<Long> ids = new ArrayList<>();
        if (idList == null) {
            return ids;
        }
        Collection<?> items;
        if (idList instanceof Collection) {
            items = (Collection<?>) idList;
        } else if (idList instanceof Object[]) {
            // An Object[] is read element by element; a single value of any other type falls
            // through to the one-item list below.
            items = Arrays.asList((Object[]) idList);
        } else if (idList instanceof String) {
            // A text such as "101, 102" is split by str2List, which gives "101" and "102".
            items = str2List((String) idList, ",");
        } else {
            // A single Number, numeric text or record becomes a one-item list and goes through the
            // same loop.
            items = Collections.singletonList(idList);
        }
        for (Object item : items) {
            // A record contributes its primary key; toLong gives null for null or blank values, so
            // those are skipped, while non-numeric text throws NumberFormatException from
            // Long.valueOf.
            Long id = toLong(item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 按物料的计量单位换算关系把数量从源单位换算到目标单位，按目标单位精度四舍五入。
     * A null qty gives zero; a null unit or the same unit keeps qty unchanged.
     * No conversion between the two units gives zero.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject destUnit) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit == null || destUnit == null) {
            // With no material, getMaterialId gives null and convert then considers only
            // conversion rows that have an empty material.
            return qty;
        }
        return convert(getMaterialId(material), toLong(srcUnit.getPkValue()), qty, destUnit);
    }

    /**
     * The same as {@link #getDesQtyConv(DynamicObject, DynamicObject, BigDecimal, DynamicObject)},
     * with the material and source unit given by id.
     */
    public static BigDecimal getDesQtyConv(Long materialId, Long srcUnitId, BigDecimal qty, DynamicObject destUnit) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        // An id of 0 counts as an unset source unit, the same as null.
        if (srcUnitId == null || srcUnitId == 0L || destUnit == null) {
            return qty;
        }
        return convert(materialId, srcUnitId, qty, destUnit);
    }

    /**
     * Reads bd_measureunitconv (1 srcunit = numerator/denominator desunit). The material's own row
     * wins over a row for any material (empty material); a row in the opposite direction is used
     * inverted.
     */
    private static BigDecimal convert(Long materialId, Long srcUnitId, BigDecimal qty, DynamicObject destUnit) {
        Long destUnitId = toLong(destUnit.getPkValue());
        // The same unit returns qty exactly as given, without rounding to the destination unit's
        // precision.
        if (srcUnitId == null || destUnitId == null || Objects.equals(srcUnitId, destUnitId)) {
            return qty;
        }
        int precision = destUnit.getInt("precision");
        // A precision of 0 counts as not set and gives 10 decimal places: precision 2 gives scale
        // 2, precision 0 gives scale 10.
        int scale = precision == 0 ? 10 : precision;
        if (qty.signum() == 0) {
            // A zero quantity returns without querying, at the target scale, for example 0.00 for
            // scale 2.
            return BigDecimal.ZERO.setScale(scale);
        }
        Long[] unitIds = new Long[]{srcUnitId, destUnitId};
        // Both unit ids are allowed on both sides, so one query returns the forward and the
        // reverse rows together.
        QFilter filter = new QFilter("srcunit", "in", unitIds).and(new QFilter("desunit", "in", unitIds));
        DynamicObjectCollection convs = QueryServiceHelper.query("bd_measureunitconv",
                "material,srcunit,desunit,numerator,denominator", filter.toArray());
        // 优先级：本物料正向、本物料反向、通用正向、通用反向
        BigDecimal[] ratio = null;
        // best is the lowest rank seen so far; starting at MAX_VALUE lets the first row that
        // matches be taken.
        int best = Integer.MAX_VALUE;
        // A null material becomes 0, so only rows with an empty material get past the check below.
        long material = materialId == null ? 0L : materialId;
        for (DynamicObject conv : convs) {
            long convMaterial = conv.getLong("material");
            // Rows for another material are skipped; rows with an empty material apply to every
            // material.
            if (convMaterial != 0L && convMaterial != material) {
                continue;
            }
            BigDecimal numerator = conv.getBigDecimal("numerator");
            BigDecimal denominator = conv.getBigDecimal("denominator");
            // Rows with a zero numerator or denominator are skipped, so the final division never
            // divides by zero.
            if (numerator.signum() == 0 || denominator.signum() == 0) {
                continue;
            }
            long convSrcUnit = conv.getLong("srcunit");
            long convDesUnit = conv.getLong("desunit");
            boolean forward = convSrcUnit == srcUnitId && convDesUnit == destUnitId;
            boolean backward = convSrcUnit == destUnitId && convDesUnit == srcUnitId;
            if (!forward && !backward) {
                continue;
            }
            // Own-material forward ranks 0, own-material reverse 1, generic forward 2 and generic
            // reverse 3; the strict < keeps the first row read when two rows have the same rank.
            int rank = (convMaterial != 0L ? 0 : 2) + (forward ? 0 : 1);
            if (rank < best) {
                best = rank;
                // A reverse row is swapped so that ratio[0]/ratio[1] always gives destination
                // units per source unit. Example: the row says 1 box = 12 pcs; converting 3 pcs to
                // boxes uses it in reverse, so ratio is [1, 12] and the result is 3 × 1 / 12 =
                // 0.25.
                ratio = forward ? new BigDecimal[]{numerator, denominator} : new BigDecimal[]{denominator, numerator};
            }
        }
        if (ratio == null) {
            // Callers treat zero as "no conversion between these units" and fall back or log.
            return BigDecimal.ZERO;
        }
        // The code multiplies before dividing and divides at a fixed scale with HALF_UP, so a
        // non-terminating quotient is rounded and never throws. Example: qty 5, numerator 12,
        // denominator 1, scale 2 gives 60.00.
        return qty.multiply(ratio[0]).divide(ratio[1], scale, RoundingMode.HALF_UP);
    }

    /**
     * A purchase-info material (with masterid) is converted with its master material.
     */
    private static Long getMaterialId(DynamicObject material) {
        if (material == null) {
            return null;
        }
        // masterid may hold either the master record or its raw id, and both are handled.
        if (material.containsProperty("masterid")) {
            Object master = material.get("masterid");
            if (master instanceof DynamicObject) {
                return toLong(((DynamicObject) master).getPkValue());
            }
            if (master != null) {
                return toLong(master);
            }
        }
        return toLong(material.getPkValue());
    }

    /**
     * Numbers are cut to a long with longValue (12.7 gives 12), blank text gives null, and any
     * other non-numeric text throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}
