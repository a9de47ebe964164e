// Stand-in for the host platform: a read-once row set with relational operations, in memory.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    DataSet copy();

    DataSet union(DataSet other);

    JoinDataSet join(DataSet right, JoinType type);

    GroupbyDataSet groupBy(String[] fields);

    DataSet orderBy(String[] fields);

    DataSet filter(FilterFunction f);

    int count(String field, boolean distinct);
}
