// Stand-in for the host platform: the installation's developer (ISV) identity.
package kd.bos.entity;

public class ISVInfo {
    private String id;

    public ISVInfo() {
    }

    public ISVInfo(String id) {
        this.id = id;
    }

    /** The ISV id, the prefix of that developer's extension fields ("<id>_..."). */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
