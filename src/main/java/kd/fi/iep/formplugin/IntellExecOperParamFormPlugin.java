/*
 * Builds a parameter-entry form at runtime from a JSON DynamicParamModel passed under the custom
 * show parameter "operParam". Each ParamEntry of type int, text, boolean or combo is turned into
 * four matching pieces. These are layout metadata (createDynamicPanel, used by
 * loadCustomControlMetas and beforeBindData), a non-persisted entity property (getEntityType), a
 * runtime editor (onGetControl) and an initial value (createNewData). All four are keyed by
 * uniqueKey + number, so the key must be built the same way everywhere. registDynamicProps copies
 * the parsed model into the page cache, and onGetControl and createNewData read it back from
 * there.
 */
package kd.fi.iep.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.info.ParamEntry;

public class IntellExecOperParamFormPlugin extends AbstractFormPlugin {

	/**
	 * Key of the custom show parameter carrying the model JSON, and also of the page-cache entry
	 * that later handlers read.
	 */
	public static final String OPERPARAM = "operParam";
	/**
	 * Parsed model; loadCustomControlMetas, beforeBindData, onGetControl and createNewData each
	 * overwrite it with a fresh parse.
	 */
	private DynamicParamModel model = null;
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
	
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter showParameter = (FormShowParameter)e.getSource();
		Object paramStr = showParameter.getCustomParam(OPERPARAM);
		model = JSONObject.parseObject(paramStr.toString(),DynamicParamModel.class);
		FlexPanelAp headAp = createDynamicPanel(model);
		//加载控件
		Map<String, Object> mapHead = new HashMap();
		// The id "paramap" matches the container beforeBindData fetches. Only the panel's "items"
		// are sent, so the fields land directly in that container rather than in a nested panel.
		mapHead.put("id", "paramap");
		mapHead.put("items", headAp.createControl().get("items"));
		e.getItems().add(mapHead);
	}
	
	// make a flex panel
	private FlexPanelAp createDynamicPanel(DynamicParamModel model) {
		FlexPanelAp paramPanelAp = new FlexPanelAp();
		paramPanelAp.setKey("dyn_paramAp");
		String uniqueKey = model.getUniqueKey();
		List<ParamEntry> paramEntrys = model.getParams();
		// A null parameter list gives an empty panel instead of failing in the loop.
		if(paramEntrys == null)return paramPanelAp;
		for (ParamEntry each : paramEntrys) {
			// Keys are prefixed with uniqueKey. For example, uniqueKey "u1" and number "qty" give
			// "u1qty", the same name registDynamicProps and createNewData use.
			String id = uniqueKey + each.getId();
			String number = uniqueKey + each.getNumber();
			LocaleString name = new LocaleString(each.getName());
			FieldAp fieldAp = new FieldAp();
			fieldAp.setId(id);
			fieldAp.setKey(number);
			fieldAp.setName(name);
			fieldAp.setBackColor("#FFFFFF");
			// Makes edits in these fields raise update events.
			fieldAp.setFireUpdEvt(true);
			String fieldType = each.getParamtype();
			Field field = null;
			// A type outside the four cases leaves field null, yet the FieldAp is still added to
			// the panel without a field.
			switch (fieldType) {
			case "int":
				BigIntField fieldInt = new BigIntField();
				fieldInt.setZeroShow(true);
				field = fieldInt;
				break;
			case "text":
				field = new TextField();
				break;
			case "boolean":
				field = new CheckBoxField();
				break;
			case "combo":
				ComboField comboField = new ComboField();
				JSONObject comVal = each.getComboVal();
				// Items follow keySet order with seq 0, 1, 2 and so on; each key is the stored
				// value and its mapped value is the caption. For example, {"a":"Alpha","b":null}
				// gives a/Alpha at seq 0 and b/b at seq 1, since a null value falls back to the
				// key.
				if(comVal.size() > 0) {
					List<ComboItem> items = new ArrayList<ComboItem>(comVal.size());
					int i = 0;	
					for(String key : comVal.keySet()) {
						ComboItem item = new ComboItem();
						Object val = comVal.get(key);
						item.setSeq(i++);
						item.setValue(key);
						item.setCaption(val == null ? new LocaleString(key) : new LocaleString(val.toString()));
						items.add(item);
					}
					comboField.setItems(items);
				}
				field = comboField;
			}
			if (field != null) {
				field.setId(id);
				field.setKey(number);
				field.setMustInput(each.isRequire());
				fieldAp.setField(field);
				
				String paramdesc = each.getParamdesc();
				// A tooltip is attached only when the description is non-null and non-empty.
				if(Objects.nonNull(paramdesc) && paramdesc.length() > 0) {
					LocaleString content = new LocaleString(paramdesc);
					fieldAp.setCtlTips(new Tips("text", null, content, false, null));
				}
			}
			paramPanelAp.getItems().add(fieldAp);
		}
		return paramPanelAp;
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Properties are registered on a clone, so the original entity type is left unchanged.
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
		}
		registDynamicProps(newMainType);
		e.setNewEntityType(newMainType);
	}
	
	private void registDynamicProps(MainEntityType newMainType) {
		// getEntityType can run before any other handler has parsed the model. Parsing here also
		// writes the page cache, which is the only place it is written.
		if(model == null) {
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			Object paramStr = showParameter.getCustomParam(OPERPARAM);
			model = JSONObject.parseObject(paramStr.toString(),DynamicParamModel.class);
			this.getPageCache().put(OPERPARAM, SerializationUtils.toJsonString(model));
		}
		if(model == null) {
			return;
		}
		String uniqueKey = model.getUniqueKey();
		List<ParamEntry> paramEntrys = model.getParams();
		// With no parameters, the "labelapparam" control is hidden and no properties are
		// registered.
		if(paramEntrys == null || paramEntrys.size() == 0) {
			//空参数，不展示
			this.getView().setVisible(false, new String[]{"labelapparam"});
			return;
		}
		for (ParamEntry each : paramEntrys) {
			String number = uniqueKey + each.getNumber();
			LocaleString name = new LocaleString(each.getName());
			FieldProp prop = null;
			String  fieldType = each.getParamtype();
			switch(fieldType)
			{
			case "int":
				prop = new BigIntProp();
				break;
			case "text":
				prop = new TextProp();
				break;
			case "boolean":
				prop = new BooleanProp();
				break;
			case "combo":
				prop = new ComboProp();
				break;
			}
			
			if(prop != null) {
				prop.setName(number);
				prop.setDisplayName(name);
				// These properties are not stored in the database; they hold values only while the
				// form is open.
				prop.setDbIgnore(true);
				prop.setAlias("");
				prop.setMustInput(each.isRequire());
				newMainType.registerSimpleProperty(prop);
			}
		}
	}
	
	
	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView formView = (IFormView) e.getSource();
        FormShowParameter showParameter = formView.getFormShowParameter();
		Object paramStr = showParameter.getCustomParam(OPERPARAM);
		model = JSONObject.parseObject(paramStr.toString(),DynamicParamModel.class);
		if(model != null) {
			FlexPanelAp dynamicPanel = createDynamicPanel(model);
			
			// The container is the one declared as "paramap" in loadCustomControlMetas.
			Container myFldPanel = (Container)this.getView().getControl("paramap");
			//加载控件
			myFldPanel.getItems().addAll(((Container)dynamicPanel.buildRuntimeControl()).getItems());
			//该句必须添加，不然不会显示
			this.getView().createControlIndex(myFldPanel.getItems());		
		}
    }
	
	@Override
     public void onGetControl(OnGetControlArgs e) {
         super.onGetControl(e);
         String key = e.getKey();
         // Reads the model cached by registDynamicProps, not the show parameter.
         model = JSONObject.parseObject(this.getPageCache().get(IntellExecOperParamFormPlugin.OPERPARAM),DynamicParamModel.class);
		if(model != null) {
			String uniqueKey = model.getUniqueKey();
			List<ParamEntry> paramEntrys = model.getParams();
	
			if(paramEntrys == null)return;
			for (ParamEntry each : paramEntrys) {
				// The key is matched without regard to case against uniqueKey + number.
				if((uniqueKey + each.getNumber()).equalsIgnoreCase(key)) {
					FieldEdit edit = null;
					String fieldType = each.getParamtype();
					switch(fieldType)
					{
					case "int":
						edit = new IntegerEdit();
						break;
					case "text":
						edit = new TextEdit();
						break;
					case "boolean":
						// Booleans get a plain FieldEdit.
						edit = new FieldEdit();
						break;
					case "combo":
						edit = new ComboEdit();
						break;
					}		
					if (edit != null) {
						edit.setKey(key);
						edit.setView(this.getView());
						edit.setModel(this.getModel());
					}
					// For a type outside the four cases, edit stays null and that null is still
					// set as the control.
					e.setControl(edit);
				}
			
			}
		}
     }
	
	 public void createNewData(BizDataEventArgs e) {
		 // The entity type here is the one extended in getEntityType, so it has the dynamic
		 // properties set below.
		 DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
		 model = JSONObject.parseObject(this.getPageCache().get(IntellExecOperParamFormPlugin.OPERPARAM),DynamicParamModel.class);
			if(model != null) {
				String uniqueKey = model.getUniqueKey();
				List<ParamEntry> paramEntrys = model.getParams();
				if(paramEntrys == null)return;
				
				for (ParamEntry each : paramEntrys) {
					Object value = each.getParamval();
					String fieldType = each.getParamtype();
					// Ints are parsed to Long, and null or unparseable values become 0 (for
					// example "12" gives 12, "abc" gives 0). Booleans are true only for "true" in
					// any case. Text and combo values pass through unchanged.
					switch(fieldType) {
					case "int":
						if(value != null) {
							try {
								value = Long.parseLong(value.toString());
							}
							catch(Throwable ex) {
								value = 0;
							}
						}
						else {
							value = 0;
						}
						break;
					case "boolean":
						if(value != null && "true".equalsIgnoreCase(value.toString())) {
							value = true;
						}
						else {
							value = false;
						}
						break;
					}
					dataEntity.set(uniqueKey + each.getNumber(), value);
				}
			}
		 e.setDataEntity(dataEntity);
	 }	
 }
