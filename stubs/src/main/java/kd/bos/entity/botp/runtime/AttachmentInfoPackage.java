// Stand-in for the host platform: the attachments of one bill by panel; persist() keeps the package
// in a static list that callers (and the conversion engine, for source bills) read.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentInfoPackage {
    private static final List<AttachmentInfoPackage> PERSISTED = new ArrayList<>();
    private String appId;
    private String formId;
    private Object pkId;
    private Map<String, List<AttachmentItemInfo>> attachmentInfo;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Map<String, List<AttachmentItemInfo>> getAttachmentInfo() {
        return attachmentInfo;
    }

    public void setAttachmentInfo(Map<String, List<AttachmentItemInfo>> attachmentInfo) {
        this.attachmentInfo = attachmentInfo;
    }

    public void persist() {
        synchronized (PERSISTED) {
            PERSISTED.add(this);
        }
    }

    public static List<AttachmentInfoPackage> getPersisted() {
        synchronized (PERSISTED) {
            return new ArrayList<>(PERSISTED);
        }
    }

    public static void clear() {
        synchronized (PERSISTED) {
            PERSISTED.clear();
        }
    }
}
