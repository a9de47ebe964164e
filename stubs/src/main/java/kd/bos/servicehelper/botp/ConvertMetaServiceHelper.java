// Stand-in for the host platform: the registry of conversion rules, filled by whoever plays the host.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.entity.botp.ConvertRuleElement;

public class ConvertMetaServiceHelper {
    private static final List<ConvertRuleElement> RULES = new ArrayList<>();

    /** Adds a rule, replacing one with the same id; a rule without id gets one. */
    public static synchronized void register(ConvertRuleElement rule) {
        if (rule.getId() == null || rule.getId().isEmpty()) {
            rule.setId(String.valueOf(DB.genGlobalLongId()));
        }
        RULES.removeIf(r -> r.getId().equals(rule.getId()));
        RULES.add(rule);
    }

    public static synchronized void clear() {
        RULES.clear();
    }

    /** The rule with this id (or, failing that, this number); null if none. */
    public static synchronized ConvertRuleElement loadRule(String ruleId) {
        if (ruleId == null) {
            return null;
        }
        for (ConvertRuleElement rule : RULES) {
            if (ruleId.equals(rule.getId())) {
                return rule;
            }
        }
        for (ConvertRuleElement rule : RULES) {
            if (ruleId.equals(rule.getNumber())) {
                return rule;
            }
        }
        return null;
    }

    /** The rules from source to target, in registration order. */
    public static synchronized List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleElement rule : RULES) {
            if (same(rule.getSourceEntityNumber(), sourceEntityNumber) && same(rule.getTargetEntityNumber(), targetEntityNumber)) {
                rules.add(rule);
            }
        }
        return rules;
    }

    private static boolean same(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }
}
