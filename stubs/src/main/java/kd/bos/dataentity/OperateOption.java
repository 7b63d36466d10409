// Stand-in for the host platform's OperateOption: options passed to an operation (the plug-in passes none).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
