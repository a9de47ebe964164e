// Stand-in for the host platform: the sink a group reduce function emits rows to, in memory.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
