// Stand-in for the host platform: column data types of a data set, in memory.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("StringType");
    public static final DataType LongType = new DataType("LongType");
    public static final DataType IntegerType = new DataType("IntegerType");
    public static final DataType BigDecimalType = new DataType("BigDecimalType");
    public static final DataType BooleanType = new DataType("BooleanType");
    public static final DataType DateType = new DataType("DateType");
    public static final DataType AnyType = new DataType("AnyType");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
