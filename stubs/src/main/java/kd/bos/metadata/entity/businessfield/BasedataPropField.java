// Stand-in for the host platform: a field showing a property of the record another field refers to.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<BasedataProp> {
    private String refBaseFieldId;

    /** The id of the reference field whose record this field shows a property of. */
    public String getRefBaseFieldId() {
        return refBaseFieldId;
    }

    public void setRefBaseFieldId(String refBaseFieldId) {
        this.refBaseFieldId = refBaseFieldId;
    }
}
