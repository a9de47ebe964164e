// Stand-in for the host platform: whether an object came from the store, and which fields changed.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private boolean fromDatabase;
    private final BitSet bizChanged = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

}
