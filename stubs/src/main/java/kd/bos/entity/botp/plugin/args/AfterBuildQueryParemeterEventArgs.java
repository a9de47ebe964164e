// Stand-in for the host platform: lets a conversion plug-in ask for more source fields and add
// filters on the source lines.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addSrcField(String fieldPath) {
        if (!srcFields.contains(fieldPath)) {
            srcFields.add(fieldPath);
        }
    }

    public List<String> getSrcFields() {
        return srcFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
