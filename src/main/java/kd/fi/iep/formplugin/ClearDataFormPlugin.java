/*
 * Dialog plugin that fills in a description when the form is created. When the OK button is
 * clicked, it passes the chosen createtime to BusinessTaskDataClear, runs its SQL and closes the
 * dialog.
 */
package kd.fi.iep.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.iep.dataclear.BusinessTaskDataClear;

/**
 * 清理数据
 * 
 */
public class ClearDataFormPlugin extends AbstractFormPlugin {

	private static final String BTNOK = "btnok";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue("description", 
				ResManager.loadKDString("清理单据创建日期小于所选日期单据",
						"ClearDataFormPlugin_0", 
						"fi-iep-formplugin",
						new Object[0]));
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		// Only btnok is registered for clicks in registerListener, so the source is cast straight
		// to Button.
		String key = ((Button)source).getKey();
		if (BTNOK.equals(key)) {
			Date createtime = (Date) this.getModel().getValue("createtime");
			// 清理数据
			BusinessTaskDataClear clear = new BusinessTaskDataClear(createtime);
			// The clear runs before close, so the dialog stays open until the statement returns.
			clear.ExecuteSqlWithResult();
			// 关闭窗口
			this.getView().close();
		}
	}
}
