// Stand-in for the host platform: one attachment of an attachment panel, carried from source to target.
package kd.bos.entity.botp.runtime;

public class AttachmentItemInfo {
}
