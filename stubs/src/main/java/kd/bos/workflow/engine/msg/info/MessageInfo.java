// Stand-in for the host platform: a message for the message center.
package kd.bos.workflow.engine.msg.info;

import java.util.List;
import java.util.Map;

/**
 * Keeps only seven message fields; the platform's class also carries others, such as the message
 * type and content links.
 */
public class MessageInfo {
    private String title;
    private String content;
    private String tag;
    private String entityNumber;
    private Long bizDataId;
    private List<Long> userIds;
    private Map<String, Object> params;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
