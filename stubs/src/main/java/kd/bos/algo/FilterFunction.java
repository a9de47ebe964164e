// Stand-in for the host platform: a row predicate for DataSet.filter, in memory.
package kd.bos.algo;

public abstract class FilterFunction {
    public abstract boolean test(Row row);
}
