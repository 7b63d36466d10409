/*
 * Edits an execution-parameter schema. Changing "bizapp" rebuilds the business choices, and
 * changing "bussiness" rebuilds the operation choices, through IntellExecSchemaUtil. After data
 * binding, the same lists are rebuilt from the stored values, and each value is then set again. On
 * Save, the operation is cancelled if entry rows repeat a parameter code or a parameter name.
 */
package kd.fi.iep.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.iep.util.IntellExecSchemaUtil;

public class IntellExecParamFormPlugin extends AbstractFormPlugin{

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if(name == null) {
			return;
		}
		switch (e.getProperty().getName()) {
		  case "bizapp":
			  IntellExecSchemaUtil.setBussinessComnoByData(e, this.getView());
			  break;
			  
		  case "bussiness":
			  IntellExecSchemaUtil.setOperComboListOperByData(e, this.getView());
			  break;
		}
	}
	
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// Only the Save operation is checked; other operations pass through.
		if(source instanceof Save) {
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
			Iterator<DynamicObject> its = entrys.iterator();
			DynamicObject entry = null;
			String paramCode = null;
			String paramName = null;
			Set<String> paramCodes = new HashSet<String>();
			Set<String> paramNames = new HashSet<String>();
			while(its.hasNext()) {
				entry = its.next();
				paramCode = entry.getString("param");
				paramName = entry.getString("paramname");
				// Rows are checked in order, code before name, and the first repeat cancels the
				// save. For example, codes a, b, a stop at the third row and report "a".
				if(paramCodes.contains(paramCode)) {
					args.setCancel(true);
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("分录包含重复的参数编码(%s)", "IntellExecParamFormPlugin_0", "fi-iep-formplugin", new Object[0]),paramCode));
					return;
				}
				paramCodes.add(paramCode);
				
				if(paramNames.contains(paramName)) {
					args.setCancel(true);
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("分录包含重复的参数名称(%s)", "IntellExecParamFormPlugin_1", "fi-iep-formplugin", new Object[0]),paramName));
					return;
				}
				paramNames.add(paramName);
			}
		}
	}
	
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object appId = this.getModel().getValue("bizapp");
		// The business list is rebuilt from the saved app first. Setting "bussiness" to its own
		// value again keeps it after its options are replaced.
		if(StringUtils.isNotBlank(appId)) {
			IntellExecSchemaUtil.setBussinessComnoByData(((DynamicObject)appId).getPkValue().toString(), this.getView());
			this.getModel().setValue("bussiness", this.getModel().getValue("bussiness"));
		}
		Object bussValue = this.getModel().getValue("bussiness");
		// This reads "bussiness" again, after it was reassigned above, before the operation
		// options are rebuilt.
		if(StringUtils.isNotBlank(bussValue)) {
			IntellExecSchemaUtil.setOperComboByData(bussValue.toString(), this.getView());
			this.getModel().setValue("oper", this.getModel().getValue("oper"));
		}

	}
}
