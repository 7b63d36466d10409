/*
 * List plugin that, when the toolbar item keyed "clear" is clicked, opens the
 * iep_businesstaskclear form as a modal window.
 */
package kd.fi.iep.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 业务任务任务清理
 * 
 */
public class BusinessTaskDataClearPlugin extends AbstractListPlugin {

	public static final String CLEAR = "clear";

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The base handler runs for every item; only the clear key opens the form.
		super.itemClick(evt);
		if (CLEAR.equals(evt.getItemKey())) {
			Map<String, Object> openParameter = new HashMap<>(16);
			openParameter.put("formId", "iep_businesstaskclear");
			FormShowParameter formShow = FormShowParameter.createFormShowParameter(openParameter);
			formShow.getOpenStyle().setShowType(ShowType.Modal);// 打开模式：模态窗口
			getView().showForm(formShow);	
		}
	}
}
