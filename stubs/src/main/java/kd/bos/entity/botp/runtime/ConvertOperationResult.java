// Stand-in for the host platform: the outcome of a push, holding the target bills built (not saved).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final boolean success;
    private final String message;
    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports;
    private final Map<Object, Map<String, List<AttachmentItemInfo>>> attachments;

    public ConvertOperationResult(boolean success, String message, List<DynamicObject> targets,
            List<SourceBillReport> billReports, Map<Object, Map<String, List<AttachmentItemInfo>>> attachments) {
        this.success = success;
        this.message = message;
        this.targets = targets == null ? new ArrayList<>() : targets;
        this.billReports = billReports == null ? new ArrayList<>() : billReports;
        this.attachments = attachments == null ? new LinkedHashMap<>() : attachments;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** The target bills (the same objects on every call), after the provider filled their references. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType mainType) {
        if (provider != null && !targets.isEmpty()) {
            provider.fillReferenceData(targets.toArray(), mainType);
        }
        return new ArrayList<>(targets);
    }

    public void release(IRefrencedataProvider provider, MainEntityType mainType) {
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** Target bill pk → attachment panel → attachments copied from its source bill. */
    public Map<Object, Map<String, List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
        return attachments;
    }
}
