/*
 * Checks the plan record before a Save runs and cancels the save with an error notification if the
 * number or the name is missing. Only Save operations are checked. The number is tested first, and
 * a failure there stops the check, so at most one message appears.
 */
package kd.fi.iep.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SchScheduleSavePlugin extends AbstractFormPlugin {
    /**
     * 不能单独作为计划编码的后缀
     */
    private static final List<String> NUMBER_SUFFIX_LIST = new ArrayList<>(2);

    static {
        NUMBER_SUFFIX_LIST.add("_SKDP_S");
        NUMBER_SUFFIX_LIST.add("_SKDP");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String number = dataEntity.getString("number");
            // contains() compares whole strings, so only a number made up entirely of a listed
            // suffix is refused.
            if (StringUtils.isBlank(number) || NUMBER_SUFFIX_LIST.contains(number)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“计划编码”。", "SchScheduleSavePlugin_0", "fi-iep-formplugin"));
                args.setCancel(true);
                // Returning here skips the name check, so the user fixes one field at a time.
                return;
            }
            String name = dataEntity.getString("name");
            if (StringUtils.isBlank(name)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“计划名称”。", "SchScheduleSavePlugin_1", "fi-iep-formplugin"));
                args.setCancel(true);
            }
        }
    }

}
