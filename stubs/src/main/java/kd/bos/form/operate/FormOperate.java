// Stand-in for the host platform's FormOperate: the operation object a form hands to its plug-ins.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
