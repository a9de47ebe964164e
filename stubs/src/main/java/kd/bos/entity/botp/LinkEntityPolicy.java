// Stand-in for the host platform: the entries a conversion rule links (source entry → target entry).
package kd.bos.entity.botp;

public class LinkEntityPolicy {
    private String sourceEntryKey;
    private String targetEntryKey;

    public LinkEntityPolicy() {
    }

    public LinkEntityPolicy(String sourceEntryKey, String targetEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
        this.targetEntryKey = targetEntryKey;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

}
