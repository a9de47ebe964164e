// Stand-in for the host platform: the message center. Each message sent is kept in the store as a
// record of wf_msg_message (title, content, tag, entitynumber, bizdataid, userids as "1,2", params),
// where a caller reads it back.
package kd.bos.servicehelper.workflow;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
        record.set("title", message.getTitle());
        record.set("content", message.getContent());
        record.set("tag", message.getTag());
        record.set("entitynumber", message.getEntityNumber());
        record.set("bizdataid", message.getBizDataId());
        record.set("userids", message.getUserIds() == null ? ""
                : message.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        record.set("params", message.getParams());
        return (Long) MemoryStore.save(record);
    }
}
