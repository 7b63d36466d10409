/*
 * Home page plugin that, after new data is created, shows the gl_intelldashboard form inside this
 * page's flexcontainer control rather than in a separate window.
 */
package kd.fi.iep.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IEPAppHomePlugin extends AbstractFormPlugin {
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //智能执行首页动态表单
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_intelldashboard");
        // For InContainer display, the target key must name a container on this page.
        showParameter.getOpenStyle().setTargetKey("flexcontainer");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().showForm(showParameter);
    }

}
