// Stand-in for the host platform's Save: the operation object of a "save" operation (plug-ins test for it).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
