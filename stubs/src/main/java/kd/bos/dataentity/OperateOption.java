// Stand-in for the host platform: the options of an operation.
package kd.bos.dataentity;

public class OperateOption extends OperateOptionPrivate {
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        getVariables().put(name, value);
    }

}
