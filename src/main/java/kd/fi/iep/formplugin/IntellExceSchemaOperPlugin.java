/*
 * Drives a dialog that edits one automated-operation entry: the user picks an application, a
 * business form and an operation, sets a filter, batch size, grouping fields and operation
 * parameters, and OK returns them as a map to the parent view. In edit mode the dialog is first
 * filled from the "initdata" map in its show parameters. Each time the business form or operation
 * changes, the filter grid is rebuilt and the embedded parameter form is reloaded. The page cache
 * keeps the embedded form's page id so that OK can read its values back. Selected grouping keys
 * are kept in "groupbyscoll" and their captions in "groupbys", and the code keeps the two in step.
 */
package kd.fi.iep.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.iep.billmapping.PageShowHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.info.ParamEntry;
import kd.fi.iep.strategy.FilterStrategy;
import kd.fi.iep.util.IntellExecSchemaUtil;

/**
 * 智能操作方案维护界面逻辑
 */
public class IntellExceSchemaOperPlugin extends AbstractFormPlugin {
    /**
     * Page-cache key holding the page id of the embedded parameter form; showOperParam writes it
     * and storeParamValue reads it to find that form's view in the session.
     */
    private static final String PARAM_PAGEID = "paramPageId";

    @Override
    public void registerListener(EventObject e) {
        // Also registers the F7 filters for the application picker and for the base-data fields
        // inside the filter grid.
        addClickListeners("btncancel", "btnok", "groupbys");
        BasedataEdit bizapp = (BasedataEdit)this.getControl("bizapp");
        bizapp.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            // The picker lists applications whether or not they are deployed, and the next filter
            // drops any application whose number contains "ext".
            sp.getCustomParams().put("onlydeployed", Boolean.FALSE);
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("number", "not like", "%ext%"));
        });

        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(evt -> {
            String entityNumber = filterGrid.getEntityNumber();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(evt.getRefEntityId());
            /**
             * 形如：colField.[datatype]
             */
            String fieldName = evt.getFieldName();
            // Only the part before the first dot names the field, so "colField.[datatype]" becomes
            // "colField" when looking up the field's filter metadata.
            String fName = fieldName.split("\\.")[0];
            FilterCondition filterCondition = EntityMetadataCache.getBaseDataFieldFilterMeta(entityNumber, fName);
            // No filter is added when the base-data field has no filter metadata; otherwise the
            // built QFilter narrows the F7 list, and it uses FilterGridValueSetter to resolve the
            // values it refers to.
            if (filterCondition != null) {
                FilterBuilder builder = new FilterBuilder(entityType, filterCondition,  new FilterGridValueSetter(filterGrid), true, null);
                builder.buildFilter();
                QFilter qFilter = builder.getQFilter();
                evt.getCustomQFilters().add(qFilter);
            }
        });
    }

    /**
     * Supplies the values FilterBuilder needs for one filter row, reading from the grid's current
     * state rather than from the row alone.
     */
    static class FilterGridValueSetter extends DefaultFilterValueSetter {
        private FilterGrid filterGrid;

        private FilterGridValueSetter(FilterGrid filterGrid) {
            this.filterGrid = filterGrid;
        }

        @Override
        public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
            // A first value containing "GetValue(" is an expression, not a literal, so the values
            // come from the grid row with the same field name; null is returned when no grid row
            // has that field. An empty value list skips this branch and yields an empty list.
            if (simpleFilterRow.getValue().size() > 0 &&
                    simpleFilterRow.getValue().get(0).getValue().toString().contains("GetValue(")) {
                List<SimpleFilterRow> filterRow = filterGrid.getFilterGridState().getFilterCondition().getFilterRow();
                String srcName = simpleFilterRow.getFieldName();
                for (SimpleFilterRow row : filterRow) {
                    String fieldName = row.getFieldName();
                    if (srcName.equals(fieldName)) {
                        List<FilterValue> value = row.getValue();
                        return value.stream().map(FilterValue::getValue).collect(Collectors.toList());
                    }
                }
                return null;
            }else {
                List<Object> value = new ArrayList<>(simpleFilterRow.getValue().size());
                for (FilterValue filterValue : simpleFilterRow.getValue()) {
                    value.add(filterValue.getValue());
                }
                return value;
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // OK first checks the bill-status rule, then validates and returns the data. A
        // RuntimeException thrown during validation, such as a required parameter left empty, is
        // shown as an error notification and leaves the dialog open.
        if ("btnok".equals(key)) {
            try {
                if (this.checkFilter()) {
                    this.returnDataToParentAndClose();
                }
            } catch (RuntimeException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        } else if ("groupbys".equals(key)) {
            // Grouping fields can only be chosen once an application and a business form are set;
            // otherwise the click does nothing.
            Map<String, Object> data = this.getOperation();
            if (data == null) {
                return;
            }
            String[] bussiness = (String[])data.get("bussiness");
            if (bussiness == null || bussiness[0] == null) {
                return;
            }
            String groupbyscoll = (String)data.get("groupbyscoll");
            String caption = ResManager.loadKDString("请选择分组字段。", "IntellExceSchemaEdit_13", "fi-iep-formplugin", new Object[0]);
            // Opens the column tree for the selected form, passing the current selection; the
            // result arrives in closedCallBack under action id "groupbys".
            PageShowHelper.showColsTreePage(this.getView(), bussiness[0], groupbyscoll, new FilterStrategy((String)null, true), new CloseCallBack(this, "groupbys"), caption);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The returned comma-separated field keys go to "groupbyscoll", and their captions are
        // rebuilt into "groupbys" for display.
        if ("groupbys".equals(actionId) && e.getReturnData() != null) {
            this.getModel().setValue("groupbyscoll", e.getReturnData());
            this.getModel().setValue("groupbys", this.getGroupBys((String)e.getReturnData()));
        }

    }

    /**
     * Converts comma-separated field keys into comma-separated captions for the selected business
     * form, e.g. "a,b" becomes "Caption A,Caption B". It returns "" when there are no keys, no
     * application or no business form.
     */
    private String getGroupBys(String groupbyscoll) {
        if (groupbyscoll == null) {
            return "";
        } else {
            Map<String, Object> data = this.getOperation();
            if (data == null) {
                return "";
            } else {
                String[] bussiness = (String[])data.get("bussiness");
                if (bussiness != null && bussiness[0] != null) {
                    Map<String, String> groupbysMap = PageShowHelper.getSelectFieldsMap(this.getView(), bussiness[0], groupbyscoll.split(","), new FilterStrategy((String)null, true));
                    return StringUtils.join(groupbysMap.values().toArray(new String[0]), ",");
                } else {
                    return "";
                }
            }
        }
    }

    /**
     * Blocks OK when the business form is a bill with a status field and the filter grid has no
     * row on that field, but only if that field is among the filterable columns. If it is not
     * filterable, the filter is accepted as it is. Any other business type always passes.
     */
    private boolean checkFilter() {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
        String bussValue = (String)this.getModel().getValue("bussiness");
        if (Objects.nonNull(bussValue) && isBillEntryTypeByFormID(bussValue) && StringUtils.isNotEmpty(getBillStatusField(bussValue))) {
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            // The field name comparison ignores case here, while initFilterCondition compares
            // status field names exactly.
            Set<SimpleFilterRow> collect = filterCondition.getFilterRow().stream().filter(v -> getBillStatusField(bussValue).equalsIgnoreCase(v.getFieldName())).collect(Collectors.toSet());
            if (collect.isEmpty()) {
                List<Map<String, Object>> availFilterColumns = this.getAvailFilterColumns(bussValue, bussValue);
                List<String> fieldNames = (List)availFilterColumns.stream().map((v) -> v.get("fieldName")).collect(Collectors.toList());
                String billStatusField = getBillStatusField(bussValue);
                if (fieldNames.contains(billStatusField)) {
                    this.getView().showMessage(ResManager.loadKDString("业务类型是单据，过滤条件必须包含单据状态字段。", "IntellExceSchemaOperPlugin_6", "fi-iep-formplugin", new Object[0]));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns the entity's filter columns, reduced to those that also appear in the form's list
     * filter, with captions taken from the list filter.
     */
    private List<Map<String, Object>> getAvailFilterColumns(String formNumber, String entityNumber) {
        Map<String, Object> fields = this.getListFilter(formNumber);
        List<Map<String, Object>> filterColumns = this.getAllFilterColumns(entityNumber);
        this.filterColumnList(filterColumns, fields);
        return filterColumns;
    }

    @SuppressWarnings({"unchecked"})
    private List<Map<String, Object>> getAllFilterColumns(String bussValue) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bussValue);
        return entityTypeUtil.getFilterColumns(entityType);
    }

    /**
     * Validates the entry and hands the map from getOperation to the parent. Checks run in order:
     * application, business form, operation, batch size, grouping count. Only after all pass are
     * the filter and parameters added and the dialog closed.
     */
    @SuppressWarnings({"unchecked"})
    private void returnDataToParentAndClose() {
        Map<String, Object> data = this.getOperation();
        if (data != null) {
            String[] bussiness = (String[])data.get("bussiness");
            if (StringUtils.isBlank(data.get("bizapp"))) {
                this.getView().showMessage(ResManager.loadKDString("应用不能为空。", "IntellExceSchemaOperPlugin_0", "fi-iep-formplugin", new Object[0]));
            } else if (bussiness != null && bussiness[0] != null) {
                if (StringUtils.isBlank(data.get("oper"))) {
                    this.getView().showMessage(ResManager.loadKDString("执行操作不能为空。", "IntellExceSchemaOperPlugin_2", "fi-iep-formplugin", new Object[0]));
                    return;
                }

                int eachbatchsize = (Integer)data.get("eachbatchsize");
                Map<String, String> oper = (Map)data.get("oper");
                // Only the first operation key is tested; getOperation puts at most one entry in
                // this map.
                boolean isVchOpe = IntellExecSchemaUtil.isGenerateVoucherOperation(bussiness[0], oper.keySet().toArray(new String[0])[0]);

                // Voucher-generating operations accept 1 to 100000 rows per batch and other
                // operations 1 to 1000, so 0 always fails, and 5000 passes only for a voucher
                // operation.
                if (isVchOpe && (eachbatchsize > 100000 || eachbatchsize <= 0)) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("每批执行条数的值%1$s超出限定范围(0,%2$s]。", "IntellExceSchemaEdit_9", "fi-iep-formplugin", new Object[0]), eachbatchsize, 100000));
                    return;
                }
                if (!isVchOpe && (eachbatchsize > 1000 || eachbatchsize <= 0)) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("每批执行条数的值%1$s超出限定范围(0,%2$s]。", "IntellExceSchemaEdit_9", "fi-iep-formplugin", new Object[0]), eachbatchsize, 1000));
                    return;
                }
                String groupbyscoll = (String)data.get("groupbyscoll");
                // At most ten grouping fields are allowed: "f1,...,f11" splits into 11 parts and
                // is rejected.
                if (groupbyscoll != null && groupbyscoll.split(",").length > 10) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("选择的分组字段不能超过%s个。", "IntellExceSchemaEdit_12", "fi-iep-formplugin", new Object[0]), 10));
                    return;
                }

                // The filter and parameters are added to the map before it is returned. If
                // storeParamValue throws, nothing is returned and the dialog stays open.
                this.getDataFilter(data);
                this.storeParamValue(data);
                this.getView().returnDataToParent(data);
                this.getView().close();
            } else {
                this.getView().showMessage(ResManager.loadKDString("业务类型不能为空。", "IntellExceSchemaOperPlugin_1", "fi-iep-formplugin", new Object[0]));
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("应用不能为空。", "IntellExceSchemaOperPlugin_0", "fi-iep-formplugin", new Object[0]));
        }

    }

    /**
     * Copies every property value of the embedded parameter form into data under "operParam",
     * keyed by property name. It throws when a required value is missing.
     */
    private void storeParamValue(Map<String, Object> data) {
        String pageId = this.getPageCache().get(PARAM_PAGEID);
        IFormView paramView = SessionManager.getCurrent().getView(pageId);
        DataEntityPropertyCollection props = paramView.getModel().getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> its = props.iterator();
        IDataEntityProperty prop = null;
        String fieldName = null;
        Map<String, Object> paramMap = new HashMap(props.size());

        while(its.hasNext()) {
            prop = its.next();
            fieldName = prop.getName();
            Object value = paramView.getModel().getValue(fieldName);
            boolean isMustInput;
            // A BigIntProp with no value is always treated as required, whatever its must-input
            // flag.
            if (prop instanceof BigIntProp && value == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写", "IntellExceSchemaOperPlugin_3", "fi-iep-formplugin", new Object[0]), prop.getDisplayName()));
            }

            if (prop instanceof FieldProp) {
                isMustInput = ((FieldProp)prop).isMustInput();
                // For other field properties, a value whose string form is empty counts as
                // missing, the same as null.
                if (isMustInput && (value == null || StringUtils.isEmpty(value.toString()))) {
                    throw new RuntimeException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写", "IntellExceSchemaOperPlugin_3", "fi-iep-formplugin", new Object[0]), prop.getDisplayName()));
                }
            }

            paramMap.put(fieldName, value);
        }

        data.put("operParam", paramMap);
    }

    /**
     * Serializes the grid's filter condition to JSON under "datafilter". With no filter rows the
     * key is not set at all; setDataFilter reverses this when a saved entry is edited.
     */
    private void getDataFilter(Map<String, Object> data) {
        FilterGrid filterGrid = (FilterGrid)this.getControl("filterGridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        if (filterRows != null && !filterRows.isEmpty()) {
            String modelType = "DynamicFormModel";
            DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
            DcJsonSerializer ser = new DcJsonSerializer(binder);
            binder.setWriteInheritFlag(true);
            Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
            String filterJson = SerializationUtils.toJsonString(filterConditionMap);
            data.put("datafilter", filterJson);
        }

    }

    /**
     * Collects the current field values into the map returned to the parent. It is null when no
     * application is chosen. "bussiness" holds the form number, its real entity and its display
     * name. "oper" maps the operation number to its display name. Both keys are absent when their
     * field is empty.
     */
    private Map<String, Object> getOperation() {
        Map<String, Object> op = new HashMap();
        IDataModel model = this.getModel();
        DynamicObject appObj = (DynamicObject)model.getValue("bizapp");
        if (appObj == null) {
            return null;
        } else {
            String appId = (String)appObj.get("id");
            op.put("bizapp", appId);
            String[] bussiness = new String[3];
            String bussValue = (String)model.getValue("bussiness");
            if (bussValue != null) {
                bussiness[0] = bussValue;
                bussiness[1] = IntellExecSchemaUtil.getRealEntity(bussValue);
                bussiness[2] = FormDesignDao.getFormNameWithPeriodClose(bussValue, appId);
                op.put("bussiness", bussiness);
                Map<String, String> operRtnMap = new HashMap();
                String operValue = (String)model.getValue("oper");
                if (operValue != null) {
                    operRtnMap.put(operValue, FormDesignDao.getOperationNameWithVoucher(bussValue, operValue));
                    op.put("oper", operRtnMap);
                }
            }

            op.put("remark", model.getValue("remark"));
            op.put("issingle", model.getValue("issingle"));
            op.put("eachbatchsize", model.getValue("eachbatchsize"));
            op.put("groupbyscoll", model.getValue("groupbyscoll"));
            return op;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String oper = (String)showParam.getCustomParam("oper");
        if (!StringUtils.isBlank(oper) || "modify".equals(oper) || "add".equals(oper)) {
            Object initdata = showParam.getCustomParam("initdata");
            if (initdata == null) {
                return;
            } else {
                IDataModel model = this.getModel();
                Map<String, Object> oldData = (Map)initdata;
                Object appId = oldData.get("appid");
                DynamicObject appObj;
                if (StringUtils.isNotBlank(appId)) {
                    // The application is loaded by id and locked, since the rest of the entry
                    // depends on it.
                    appObj = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp");
                    model.setValue("bizapp", appObj.getPkValue());
                    IntellExecSchemaUtil.setBussinessComnoByData(appId.toString(), this.getView());
                    ((BasedataEdit)this.getControl("bizapp")).setEnable((Boolean)null, false, 0);
                }

                Object bussiness = oldData.get("bussiness");
                if (StringUtils.isNotBlank(bussiness)) {
                    model.setValue("bussiness", bussiness);
                    String formNumber = bussiness.toString();
                    // Fills the operation combo for the form and returns the entity number used
                    // for the filter columns; initFilterCondition gets the view status as its
                    // status and no operation number.
                    String entityNumber = IntellExecSchemaUtil.setOperComboByData(formNumber, this.getView());
                    this.initFilterCondition(formNumber, entityNumber, oper, null);
                    Object opernumber = oldData.get("oper");
                    // A saved "buildvoucher" operation becomes "generatevoucher" when the form
                    // defines an operation of type "generatevoucher".
                    if ("buildvoucher".equals(opernumber)) {
                        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness.toString());
                        Iterator opIterator = ops.iterator();

                        while(opIterator.hasNext()) {
                            Map<String, Object> operMap = (Map)opIterator.next();
                            String type = operMap.get("type").toString();
                            if ("generatevoucher".equals(type)) {
                                opernumber = "generatevoucher";
                            }
                        }
                    }

                    model.setValue("oper", opernumber);
                    model.setValue("remark", oldData.get("remark"));
                    model.setValue("issingle", oldData.get("issingle"));
                    model.setValue("eachbatchsize", oldData.get("eachbatchsize"));
                    model.setValue("groupbyscoll", oldData.get("groupbyscoll"));
                    // Captions are rebuilt from the saved keys rather than read from the entry, so
                    // they follow the current form metadata.
                    model.setValue("groupbys", this.getGroupBys((String)oldData.get("groupbyscoll")));
                    Object datafilter = oldData.get("datafilter");
                    if (StringUtils.isNotBlank(datafilter)) {
                        this.setDataFilter(datafilter.toString());
                    }
                }

                // Passing false keeps a saved batch size, except in the default-value cases
                // handled inside showOperParam.
                this.showOperParam(false);
            }
        } else {
            this.getView().setVisible(false, new String[]{"eachbatchsize"});
            this.getView().setVisible(false, new String[]{"groupbys"});
        }
    }

    @SuppressWarnings("unchecked")
    private void showOperParam(boolean isPropertyChanged) {
        Object appId = this.getModel().getValue("bizapp");
        Object bussiness = this.getModel().getValue("bussiness");
        Object oper = this.getModel().getValue("oper");
        Map<String, Object> initData = (Map)this.getView().getFormShowParameter().getCustomParam("initdata");
        Map<String, Object> paramVal = null;
        if (initData != null) {
            Object paramObj = initData.get("param");
            if (paramObj != null) {
                paramVal = (Map)initData.get("param");
            }
        }

        if (bussiness != null) {
            QFilter[] qf = new QFilter[]{new QFilter("bizapp", "=", ((DynamicObject)appId).getPkValue()), new QFilter("bussiness", "=", bussiness), new QFilter("oper", "=", oper)};
            List<DynamicParamModel> params = IntellExecSchemaUtil.getParamList(qf);
            FormShowParameter para = new FormShowParameter();
            if (params.size() > 0) {
                DynamicParamModel model = params.get(0);
                // Saved values are looked up by the parameter model's unique key joined with each
                // parameter's number; parameters with no saved value keep their defined value.
                if (paramVal != null && paramVal.size() > 0) {
                    String key = model.getUniqueKey();
                    List<ParamEntry> allParams = model.getParams();
                    for (ParamEntry each : allParams) {
                        Object val = paramVal.get(key + each.getNumber());
                        if (val != null) {
                            each.setParamval(val.toString());
                        }
                    }
                }
                para.setFormId("gl_intellfoper_param");
                para.getOpenStyle().setTargetKey("flexpanelparam");
                para.getOpenStyle().setShowType(ShowType.InContainer);
                para.setCustomParam(IntellExecOperParamFormPlugin.OPERPARAM, SerializationUtils.toJsonString(model));
                this.getView().showForm(para);
            } else {
                para.setFormId("gl_intellfoper_param");
                para.getOpenStyle().setTargetKey("flexpanelparam");
                para.getOpenStyle().setShowType(ShowType.InContainer);
                para.setCustomParam(IntellExecOperParamFormPlugin.OPERPARAM, SerializationUtils.toJsonString(new DynamicParamModel()));
                this.getView().showForm(para);
            }

            // Saved after either branch so that storeParamValue can find the embedded view later.
            this.getPageCache().put(PARAM_PAGEID, para.getPageId());
        }

        boolean isVchOpe = IntellExecSchemaUtil.isGenerateVoucherOperation((String) bussiness, (String) oper);
        IntellExecSchemaUtil.isPushandsaveOperation((String) bussiness, (String) oper);
        // Batch size and grouping are offered for voucher operations, or when the form-level
        // parameter read by isEnableeachbatchsize is on.
        this.getView().setVisible(isVchOpe || isEnableeachbatchsize((String) bussiness, (String) oper), new String[]{"eachbatchsize"});
        this.getView().setVisible(isVchOpe || isEnableeachbatchsize((String) bussiness, (String) oper), new String[]{"groupbys"});
        FieldEdit fieldEdit = (FieldEdit)this.getControl("eachbatchsize");
        // Voucher operations get the range up to 100000 with default 10000; all others get up to
        // 1000 with default 50.
        String dataScope = isVchOpe ? "[0,100000]" : "[0,1000]";
        String max = isVchOpe ? "100000" : "1000";
        String defaultValue = isVchOpe ? "10000" : "50";
        IntegerProp integerProp = (IntegerProp)fieldEdit.getProperty();
        integerProp.setDataScope(dataScope);
        integerProp.setMax(new BigDecimal(max));
        integerProp.setMin(BigDecimal.ZERO);
        integerProp.setDefaultValue(new BigDecimal(defaultValue));
        Map<String, Object> fieldMap = new HashMap();
        Map<String, Object> itemMap = new HashMap();
        itemMap.put("max", new BigDecimal(max));
        // The open "(" lower bound matches the "(0,max]" range in the validation message in
        // returnDataToParentAndClose.
        itemMap.put("minm", "(");
        fieldMap.put("item", itemMap);
        this.getView().updateControlMetadata("eachbatchsize", fieldMap);
        if (isPropertyChanged) {
            this.getModel().setValue("eachbatchsize", new BigDecimal(defaultValue));
        } else {
            int eachbatchsize = initData != null && initData.get("eachbatchsize") != null ? (Integer)initData.get("eachbatchsize"): 0;
            // A non-voucher entry whose saved size is 0, missing, or the voucher default 10000
            // gets 50 instead; a saved 300 is kept.
            if ( !isVchOpe && (eachbatchsize == 0 ||eachbatchsize ==10000)) {
                this.getModel().setValue("eachbatchsize", new BigDecimal(defaultValue));
            }
        }

    }

    /**
     * 是否启用每批执行条数设置
     */
    private boolean isEnableeachbatchsize(String bussiness, String oper) {
        // Reads a boolean form parameter for the given business entity, with org and depreuse both
        // 0.
        List<QFilter> customFilters = new ArrayList(3);
        customFilters.add(new QFilter("org", "=", 0L));
        customFilters.add(new QFilter("depreuse", "=", 0L));
        customFilters.add(new QFilter("entity", "=", bussiness));

        return FiBillParamUtil.getBooleanValue("83bfebc8000002ac", "3815fd11000209ac", "fi.iep.formplugin.enableeachbatchsize", customFilters);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String oper = (String)showParam.getCustomParam("oper");
        // Runs the same edit-mode check as afterCreateNewData, but takes no action when it holds.
        if (!StringUtils.isBlank(oper) || "modify".equals(oper) || "add".equals(oper)) {
            Object initdata = showParam.getCustomParam("initdata");
            if (initdata != null) {
            }
        }
    }

    @SuppressWarnings({"unchecked" })
    private void setDataFilter(String dataFilter) {
        Map<String, Object> filterConditionMap = (Map)SerializationUtils.fromJsonString(dataFilter, Map.class);
        List<IDataEntityType> dts = new ArrayList();
        // Both FilterCondition and SimpleFilterRow types are registered so the rows nested in the
        // condition deserialize too.
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);
        FilterGrid filterGrid = (FilterGrid)this.getControl("filterGridap");
        filterGrid.SetValue(filterCondition);
        filterGrid.getFilterGridState().setState(filterCondition);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName() != null) {
            switch(e.getProperty().getName()) {
                // A new application resets the business combo, hides batch size and grouping, and
                // clears both grouping fields, since they belong to the old form.
                case "bizapp":
                    IntellExecSchemaUtil.setBussinessComnoByData(e, this.getView());
                    this.getView().setVisible(false, new String[]{"eachbatchsize"});
                    this.getView().setVisible(false, new String[]{"groupbys"});
                    this.getView().getModel().setValue("groupbyscoll", "");
                    this.getView().getModel().setValue("groupbys", "");
                    break;
                case "bussiness":
                    ChangeData[] cd = e.getChangeSet();
                    String number = (String)cd[0].getNewValue();
                    // Clearing the business form does nothing; the previous filter and operations
                    // stay until a form is picked.
                    if (number == null) {
                        return;
                    }

                    FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
                    // The grid is emptied before the operation list is refreshed, so no rows from
                    // the previous form remain.
                    filterGrid.SetValue(new FilterCondition());
                    this.getView().updateView("filtergridap");
                    IntellExecSchemaUtil.setOperComboListOperByData(e, this.getView());
                    this.getView().setVisible(false, new String[]{"eachbatchsize"});
                    this.getView().setVisible(false, new String[]{"groupbys"});
                    this.getView().getModel().setValue("groupbyscoll", "");
                    this.getView().getModel().setValue("groupbys", "");
                    break;
                case "oper":
                    String formNumber = (String)this.getModel().getValue("bussiness");
                    String oper = (String)e.getChangeSet()[0].getNewValue();
                    if (Objects.nonNull(oper)) {
                        // The filter is rebuilt in "add" status for the new operation, so bill
                        // forms get a default status row, and the parameter form and batch-size
                        // default are reset.
                        this.initFilterCondition(formNumber, formNumber, "add", oper);
                        this.showOperParam(true);
                    }
                    break;

                case "groupbys":
                    String groupbys = (String)e.getChangeSet()[0].getNewValue();
                    // Clearing the caption field also clears the stored keys, so the keys never
                    // outlive their captions.
                    if (StringUtils.isEmpty(groupbys)) {
                        this.getView().getModel().setValue("groupbyscoll", "");
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Deserializes a stored filter JSON like setDataFilter but only returns it; an empty string
     * yields null.
     */
    private FilterCondition getFilter(String filter) {
        if (kd.bos.util.StringUtils.isEmpty(filter)) {
            return null;
        } else {
            Map<String, Object> filterConditionMap = (Map)SerializationUtils.fromJsonString(filter, Map.class);
            List<IDataEntityType> dts = new ArrayList(1);
            dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
            dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
            DcJsonSerializer ser = new DcJsonSerializer(dts);
            return (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);
        }
    }

    /**
     * Clears the grid's rows, loads the filterable columns for the form, and applies the saved
     * default filter for this application, form and operation. In "add" status a bill form then
     * gets a status row when its status field is filterable and no row uses it yet. A blank form
     * number gives an empty column list.
     */
    private void initFilterCondition(String formNumber, String entityNumber, String viewStatus, String oper) {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        fc.getFilterRow().clear();
        List<Map<String, Object>> filterColumns = new ArrayList();
        if (formNumber != null && !"".equals(formNumber.trim())) {
            filterColumns = this.getAvailFilterColumns(formNumber, entityNumber);
        }

        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNumber);
        this.setDefaultFilter(filterGrid, oper);
        // The status row is checked after setDefaultFilter, so a saved default that already
        // filters on status is not duplicated.
        if (this.isBillEntryTypeByFormID(formNumber) && "add".equals(viewStatus)) {
            String billStatusField = this.getBillStatusField(formNumber);
            List<String> fieldNames = (List)filterColumns.stream().map((v) -> {
                return v.get("fieldName");
            }).collect(Collectors.toList());
            if (Objects.nonNull(billStatusField) && fieldNames.contains(billStatusField)) {
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                boolean isExistStatusField = filterCondition.getFilterRow().stream().anyMatch((v) -> {
                    return billStatusField.equals(v.getFieldName());
                });
                if (!isExistStatusField) {
                    this.setBillStatusFilter(filterGrid, billStatusField);
                }
            }
        }

        this.getView().updateView("filtergridap");
    }

    @SuppressWarnings("unchecked")
    private void setDefaultFilter(FilterGrid filterGrid, String oper) {
        // Saved default filters are found by the hash code of the unique key built from the
        // application id, form number and operation.
        String appId = ((DynamicObject)this.getModel().getValue("bizapp")).getString("id");
        String formNumber = (String)this.getModel().getValue("bussiness");
        Integer hash = DynamicParamModel.getUniqueKey(appId, formNumber, oper).hashCode();
        DataSet filterDataSet = QueryServiceHelper.queryDataSet("gl.intelaccounting.filter", "gl_intelloper_filter", "bussiness,hash,datafilter_tag", new QFilter[]{new QFilter("hash", "in", hash)}, null);
        Throwable e = null;

            try {
                Iterator rowIterator = filterDataSet.iterator();

                // SetValue is called once for each matching row, using that row's stored filter.
                while(rowIterator.hasNext()) {
                    Row r = (Row)rowIterator.next();
                    FilterCondition filter = this.getFilter(r.getString("datafilter_tag"));
                    filterGrid.SetValue(filter);
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                // The DataSet is always closed. When the loop failed, an error from closing is
                // added to the original error as suppressed instead of replacing it.
                if (filterDataSet != null) {
                    if (e != null) {
                        try {
                            filterDataSet.close();
                        } catch (Throwable e2) {
                            e.addSuppressed(e2);
                        }
                    } else {
                        filterDataSet.close();
                    }
                }

            }

    }

    /**
     * Appends a status row to the current condition with compare type "105". Its value is "A" by
     * default, "B" for the "audit" operation and "C" for "generatevoucher".
     */
    private void setBillStatusFilter(FilterGrid filterGrid, String billStatusField) {
        SimpleFilterRow billStatusFilter = new SimpleFilterRow();
        billStatusFilter.setFieldName(billStatusField);
        billStatusFilter.setCompareType("105");
        List<FilterValue> values = new ArrayList(10);
        FilterValue filterValue = new FilterValue();
        String oper = (String)this.getModel().getValue("oper");
        filterValue.setValue("A");
        if ("audit".equals(oper)) {
            filterValue.setValue("B");
        }

        if ("generatevoucher".equals(oper)) {
            filterValue.setValue("C");
        }

        values.add(filterValue);
        billStatusFilter.setValue(values);
        billStatusFilter.setLeftBracket("");
        billStatusFilter.setRightBracket("");
        billStatusFilter.setLogic("0");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        filterCondition.getFilterRow().add(billStatusFilter);
        filterGrid.SetValue(filterCondition);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getListFilter(String formId) {
        Map<String, Object> fields = new HashMap();
        Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(formId);
        Map<String, Object> filterContainer = (Map)SerializationUtils.fromJsonString((String)filterMeta.get("FilterContainer"), Map.class);
        ArrayList<Map<String, Object>> itemsParent = (ArrayList)filterContainer.get("Items");
        if (itemsParent == null) {
            return fields;
        } else {
            Iterator parentIterator = itemsParent.iterator();

            while(true) {
                ArrayList items;
                do {
                    if (!parentIterator.hasNext()) {
                        return fields;
                    }

                    Map<String, Object> itemMap = (Map)parentIterator.next();
                    items = (ArrayList)itemMap.get("Items");
                } while(items == null);

                Iterator itemIterator = items.iterator();

                while(itemIterator.hasNext()) {
                    Map<String, Object> item = (Map)itemIterator.next();
                    fields.put((String)item.get("FieldName"), ((Map)item.get("Caption")).get(Lang.get().toString()));
                }
            }
        }
    }

    /**
     * Removes, in place, each column whose field is not in the list filter, and sets the caption
     * of each kept column from it.
     */
    private void filterColumnList(List<Map<String, Object>> filterColumns, Map<String, Object> fields) {
        Iterator<Map<String, Object>> iter = filterColumns.iterator();
        Set<String> filterSet = fields.keySet();
        Object fieldName = null;

        while(iter.hasNext()) {
            Map<String, Object> column = iter.next();
            fieldName = column.get("fieldName");
            if (!filterSet.contains(fieldName)) {
                iter.remove();
            } else {
                column.put("fieldCaption", fields.get(fieldName));
            }
        }

    }

    /**
     * Matches the simple class name exactly, so a null type or any type whose class is not named
     * "BillEntityType" returns false.
     */
    private boolean isBillEntryTypeByFormID(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        return Objects.nonNull(type) && type.getClass().getSimpleName().equals("BillEntityType");
    }

    /**
     * Returns the bill's status field, or "" for other entity types; callers test for non-empty
     * before using it.
     */
    private String getBillStatusField(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        return type.getClass().getSimpleName().equals("BillEntityType") ? ((BillEntityType)type).getBillStatus() : "";
    }
}
