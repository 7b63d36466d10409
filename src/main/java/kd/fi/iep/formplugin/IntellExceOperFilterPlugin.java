/*
 * Configures a filter for an intelligent-execution operation. The user picks an application, a
 * business form and an operation, then builds filter rows in a filter grid. Changing bizapp or
 * bussiness refills the dependent combos through IntellExecSchemaUtil and rebuilds the grid's
 * columns from an entity, keeping only fields the form's list filter exposes. On Save, the grid's
 * condition is stored as JSON in datafilter_tag, together with a hash of app, business and
 * operation. afterBindData reverses this by restoring the combos, columns and saved condition.
 */
package kd.fi.iep.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.util.IntellExecSchemaUtil;

public class IntellExceOperFilterPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Restricts the application picker: apps that are not yet deployed are included
        // (onlydeployed false), and any app whose number contains ext is hidden.
        BasedataEdit bizapp = (BasedataEdit) getControl("bizapp");
        bizapp.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            sp.getCustomParams().put("onlydeployed", false);
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("number", "not like", "%ext%"));
        });
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only the Save operation is checked; other operations pass unchanged.
        if (e.getSource() instanceof Save) {
        	// 设置过滤条件
        	String filter = this.getDataFilter();
        	// An empty grid gives an empty string, so a save without any filter row is cancelled.
        	// The message is set on the operation and also shown as a notification.
        	if (StringUtils.isEmpty(filter)) {
        		e.setCancel(true);
        		String errMsg = ResManager.loadKDString("必须配置过滤条件", 
        				"IntellExceOperFilterPlugin_0", "fi-iep-formplugin", new Object[0]);
        		e.setCancelMessage(errMsg);
        		this.getView().showErrorNotification(errMsg);
        		return;
        	}
        	// datafilter_tag
        	this.getModel().setValue("datafilter_tag", this.getDataFilter());
        	// datafilter is blanked, so only datafilter_tag keeps the serialized condition.
        	this.getModel().setValue("datafilter", "");
        	// 生成hash
        	String appId = null;
        	String bussiness = null;
        	String oper = null;
        	// Each part stays null when its field is empty and is passed to getUniqueKey as null.
        	if (getModel().getValue("bizapp_id") != null) {
        		appId = getModel().getValue("bizapp_id").toString();
        	}
        	if (getModel().getValue("bussiness") != null) {
        		bussiness = getModel().getValue("bussiness").toString();
        	}
        	if (getModel().getValue("oper") != null) {
        		oper = getModel().getValue("oper").toString();
        	}
        	// The hash is the String hashCode of the unique key, so records with the same app,
        	// business and operation get the same hash.
        	this.getModel().setValue("hash", 
        			Integer.valueOf(DynamicParamModel.getUniqueKey(appId, bussiness, oper).hashCode()));
        }
    }

    /**
     * 获取过滤条件
     * @return
     */
    private String getDataFilter() {
    	FilterGrid filterGrid = (FilterGrid) getControl("filterGridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        // No rows means no filter, which beforeDoOperation treats as a reason to cancel the save.
        if (filterRows == null || filterRows.isEmpty()) {
        	return "";
        }
        String modelType = "DynamicFormModel";
        // The condition is serialized through a DynamicFormModel binder into a map, which
        // SerializationUtils turns into JSON; setDataFilter reads that JSON back.
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        // The flag is set after the serializer is built; it still applies because the serializer
        // holds this same binder and has not yet serialized anything.
        binder.setWriteInheritFlag(true);
        Map<String, Object> filterConditionMap =  ser.serializeToMap(filterCondition, null);
        return SerializationUtils.toJsonString(filterConditionMap);
    }
    
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	// Rebuilds the controls from stored values: business combo, operation combo with the
    	// filter columns, then the saved filter.
    	Object entity = this.getModel().getValue("bussiness");
		if (entity != null) {
			// 过滤条件
			String formNumber = entity.toString();
			//动态表单标题
			String appId = ((DynamicObject) this.getModel().getValue("bizapp")).getString("id");
			String business = entity.toString();
			List<ComboItem> comboItems = new ArrayList<>(1);
			ComboItem comboItem = new ComboItem();
			LocaleString name = null;
			// gl_initaccountbalance gets a fixed localized caption. Any other form's caption comes
			// from FormDesignDao, looked up by form number and app id.
			if ("gl_initaccountbalance".equals(business)) {
				name = new LocaleString(ResManager.loadKDString("科目初始余额", 
						"IntellExceOperFilterPlugin_1", "fi-iep-formplugin",
						new Object[0]));
			}
			else {
				name = new LocaleString(FormDesignDao.getFormNameWithPeriodClose(business, appId));
			}
			comboItem.setValue(business);
			comboItem.setCaption(name);
			comboItems.add(comboItem);
			// The combo gets a single item, the stored business, so the saved value has a matching
			// item once loaded. The value is then set again against that item.
			ComboEdit combo = (ComboEdit)this.getView().getControl("bussiness");
			combo.setComboItems(comboItems);
			this.getModel().setValue("bussiness", business);
			
			//业务类型
            // As in propertyChanged, the operation combo gives the real entity that supplies the
            // filter columns.
            this.initFilterCondition(formNumber, IntellExecSchemaUtil.setOperComboByData(entity.toString(), this.getView()));
            // Setting oper to its own value after the operation combo is refilled re-applies the
            // stored operation against the new items.
            this.getModel().setValue("oper",this.getModel().getValue("oper"));
			
            // 还原过滤条件
            Object datafilter = this.getModel().getValue("datafilter_tag");
            // Only a non-blank stored condition is restored. This happens after
            // initFilterCondition, which clears the grid's rows, so the restored rows are not
            // wiped.
            if (StringUtils.isNotBlank(datafilter)) {
            	this.setDataFilter(datafilter.toString());
            }
		}
    }
    
    /**
     * 还原过滤条件
     * @param dataFilter
     */
    private void setDataFilter(String dataFilter) {
    	 // Reverses getDataFilter: the JSON becomes a map, and a serializer that knows
    	 // FilterCondition and SimpleFilterRow rebuilds the object from it.
    	 @SuppressWarnings("unchecked")
		Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils
    	            .fromJsonString(dataFilter, Map.class);
    	 
    	 List<IDataEntityType> dts = new ArrayList<>();
    	 dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
    	 dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
    	 
    	 DcJsonSerializer ser = new DcJsonSerializer(dts);

    	 FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
    	 FilterGrid filterGrid = (FilterGrid) getControl("filterGridap");
    	 // The condition is set both as the control value and as the grid state; getDataFilter
    	 // reads it back from the state.
    	 filterGrid.SetValue(filterCondition);
    	 filterGrid.getFilterGridState().setState(filterCondition);
    }

    /**
     * 字段值改变触发
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changes from properties without a name are ignored.
        if(e.getProperty().getName() == null) {
        	return;
        }
        switch (e.getProperty().getName()) {
            case "bizapp":
                //业务任务动态表单
                IntellExecSchemaUtil.setBussinessComnoByData(e,getView());
                break;
            case "bussiness":
                // Only the first change entry is read. A null new value returns early, leaving the
                // operation combo and the grid unchanged.
                ChangeData [] cd = e.getChangeSet();
                String number  = (String) cd[0].getNewValue();
                if (number == null) {
                    return;
                }
                // The operation combo is refilled first because it returns the entity used for
                // column metadata, while number is used to look up the list filter fields.
                String realEntity = IntellExecSchemaUtil.setOperComboListOperByData(e,this.getView());
                // 过滤列表
                initFilterCondition(number, realEntity);
                break;
            default:
                break;
        }
    }
    
    /**
     * Clears the existing rows, then sets columns and entity on the grid and writes the emptied
     * condition back, so old rows do not survive a change of business.
     */
    private void initFilterCondition(String formNumber, String entityNumber) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        fc.getFilterRow().clear();
        List<Map<String, Object>> filterColumns = new ArrayList<>();
		// A blank or null form number leaves the column list empty, so the grid offers no columns.
		if (formNumber != null && !"".equals(formNumber.trim())) {
			// 过滤字段
			Map<String, Object> fields = this.getListFilter(formNumber);
			EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
			// 所有字段
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			// All of the entity's filter columns are taken first, then trimmed. For example, if
			// the entity offers three columns and the list filter names one of them, only that one
			// remains, with the list filter's caption.
			filterColumns = entityTypeUtil.getFilterColumns(entityType);
			// 多余字段
			this.filterColumnList(filterColumns, fields);
		}
		filterGrid.setFilterColumns(filterColumns);
		filterGrid.setEntityNumber(entityNumber);
		filterGrid.SetValue(fc);
		this.getView().updateView("filtergridap");
    }
    
    // 获取过滤字段
	private Map<String, Object> getListFilter(String formId) {
        // Returns a map of field name to caption in the current language, read from the two-level
        // Items arrays of the form's filter container JSON. With no top-level items, the map is
        // empty.
        Map<String, Object> fields = new HashMap<>();
        Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(formId);
        @SuppressWarnings("unchecked")
		Map<String, Object> filterContainer = (Map<String, Object>) SerializationUtils
                .fromJsonString((String) filterMeta.get("FilterContainer"), Map.class);
        @SuppressWarnings("unchecked")
		ArrayList<Map<String, Object>> itemsParent = (ArrayList<Map<String, Object>>) filterContainer.get("Items");
        if (itemsParent == null) {
        	return fields;
        }
        for (Map<String, Object> itemMap : itemsParent) {
            @SuppressWarnings("unchecked")
            ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) itemMap.get("Items");
            // Groups without items are skipped.
            if (items == null) {
                continue;
            }
            for (Map<String, Object> item : items) {
                // If a field name repeats, the caption from its last occurrence wins.
                fields.put((String) item.get("FieldName") ,
                        ((Map<String, Object>) item.get("Caption")).get(Lang.get().toString()));
            }
        }
        return fields;
    }
	
	/**
     * 过滤字段
     * @param filterColumns
     * @param fields
     */
    private void filterColumnList(List<Map<String, Object>> filterColumns, Map<String, Object> fields) {
        // Edits filterColumns in place, so removal goes through the iterator to avoid breaking the
        // loop.
        Iterator<Map<String, Object>> iter = filterColumns.iterator();
        Set<String> filterSet = fields.keySet();
        Object fieldName = null;
        while(iter.hasNext()) {
        	Map<String, Object> column = iter.next();
        	fieldName = column.get("fieldName");
            // A column whose fieldName is not a key of fields is dropped; a kept column takes the
            // list filter's caption as fieldCaption.
            if(!filterSet.contains(fieldName)) {
                iter.remove();
            }
            else {
            	// caption
            	column.put("fieldCaption", fields.get(fieldName));
            }
        }
   }
}
