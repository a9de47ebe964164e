// Stand-in for the host platform: the factory for data sets built from rows, in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next().clone());
        }
        return new ListDataSet(list, meta);
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta meta) {
        return createDataSet(rows.iterator(), meta);
    }

    @Override
    public String toString() {
        return "Algo[" + key + "]";
    }
}
