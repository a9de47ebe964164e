// Stand-in for the host platform: a conversion rule. Its field map goes from a target field ("billno",
// or "entry.field" for the target entry) to a source field path ("supplier", "materialentry.qty") or
// an expression over source paths ("materialentry.qty - materialentry.invqty", "'A'").
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConvertRuleElement {
    private String id;
    private String number;
    private String name;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> fieldMap = new LinkedHashMap<>();
    private LinkEntityPolicy linkEntityPolicy;

    public ConvertRuleElement() {
    }

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber) {
        this.id = id;
        this.number = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    /** Class names of the conversion plug-ins, run in this order. */
    public List<String> getPlugins() {
        return plugins;
    }

    public ConvertRuleElement addPlugin(String className) {
        plugins.add(className);
        return this;
    }

    /** Target field → source path or expression, in mapping order. */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public ConvertRuleElement addFieldMap(String targetField, String sourcePathOrExpression) {
        fieldMap.put(targetField, sourcePathOrExpression);
        return this;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }

    public void setLinkEntityPolicy(LinkEntityPolicy linkEntityPolicy) {
        this.linkEntityPolicy = linkEntityPolicy;
    }

    @Override
    public String toString() {
        return "ConvertRuleElement[" + id + ": " + sourceEntityNumber + " -> " + targetEntityNumber + "]";
    }
}
