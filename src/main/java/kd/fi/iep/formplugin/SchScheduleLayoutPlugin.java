/*
 * Adjusts a schedule form. It drops the "mi" repeat mode option and adds a "stop execution"
 * time-range field at runtime. getEntityType registers two non-persisted time properties for the
 * range's start and end, and beforeBindData inserts the field's layout. onGetControl supplies a
 * TimeRangeEdit tied to both properties, and afterBindData fills them from custom show parameters
 * and hides two buttons.
 */
package kd.fi.iep.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 智能方案新增
 *
 */
public class SchScheduleLayoutPlugin extends AbstractFormPlugin {
    /**
     * Key shared by the inserted field's layout, its field metadata and the editor returned in
     * onGetControl.
     */
    private static final String STOPTIMERANGE_KEY ="stoptimerange"; //中止时间
    /**
     * Names of the registered start and end properties, which are also the custom show-parameter
     * keys read in afterBindData.
     */
    private static final String STOPTIMERANGE_STARTTIME ="stoptimerange_starttime";
    private static final String STOPTIMERANGE_ENDTIME ="stoptimerange_endtime";
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // "mi" is removed when adding a record, or when the current repeat mode is not "mi", so a
        // record already set to "mi" keeps that option.
        if("ADDNEW".equals(status.name())|| !"mi".equals(model.getValue("repeatmode"))) {
            setComboEditNoMi();
        }
        buildTimeRangeContrl();


    }

    // 添加 中止执行时间
    private void buildTimeRangeContrl() {
        Container container = this.getControl("fieldsetpanelap"); //获取主容器
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(STOPTIMERANGE_KEY);
        fieldAp.setFieldId(STOPTIMERANGE_KEY);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("中止执行时间","SchScheduleLayoutPlugin_0","fi-iep-formplugin",new Object[0])));
        fieldAp.setFireUpdEvt(true);
        fieldAp.setCtlTips(new Tips("text",null,new LocaleString(ResManager.loadKDString("定义方案中止执行时间，例如设置9:00-18:00中止执行，则每天在这个时间范围内智能方案不执行","SchScheduleLayoutPlugin_1","fi-iep-formplugin",new Object[0])),false,null));
        TimeRangeField timeRangeField =new TimeRangeField();
        timeRangeField.setKey(STOPTIMERANGE_KEY);
        timeRangeField.setName(new LocaleString(STOPTIMERANGE_KEY));
        fieldAp.setField(timeRangeField);
        // The field is placed at index 5 among the container's controls.
        container.insertControls(5, Collections.singletonList(fieldAp.createControl()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams =this.getView().getFormShowParameter().getCustomParams();
        // A missing custom parameter yields null, which leaves that end of the range empty.
        this.getModel().setValue(STOPTIMERANGE_STARTTIME,customParams.get(STOPTIMERANGE_STARTTIME));
        this.getModel().setValue(STOPTIMERANGE_ENDTIME,customParams.get(STOPTIMERANGE_ENDTIME));
        // Refreshes the time-range control so it shows the values just set.
        this.getView().updateView(STOPTIMERANGE_KEY);

        this.getView().setVisible(false,"btnexecute");
        this.getView().setVisible(false,"btndetecttask");
    }

    // 注册动态属性
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Properties go onto a clone, leaving the original entity type unchanged.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    private void registDynamicProps(MainEntityType newMainType) {
        TimeProp stoptimerangestart =buildTimeProp(STOPTIMERANGE_STARTTIME);
        newMainType.registerSimpleProperty(stoptimerangestart);
        TimeProp stoptimerangeend =buildTimeProp(STOPTIMERANGE_ENDTIME);
        newMainType.registerSimpleProperty(stoptimerangeend);


    }

    /**
     * Each property's alias is its own name. dbIgnore keeps it out of storage, so the range lives
     * only in the form model.
     */
    private TimeProp buildTimeProp(String id) {
        TimeProp timeProp =new TimeProp();
        timeProp.setName(id);
        timeProp.setDbIgnore(true);
        timeProp.setAlias(id);
        return timeProp;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Only the stop-time-range key gets an editor; other keys keep whatever the superclass
        // produced.
        if(STOPTIMERANGE_KEY.equals(key)){
            TimeRangeEdit timeRangeEdit =new TimeRangeEdit();
            timeRangeEdit.setKey(key);
            // Binds the editor's start and end to the properties registered in registDynamicProps.
            timeRangeEdit.setStartDateFieldKey(STOPTIMERANGE_STARTTIME);
            timeRangeEdit.setEndDateFieldKey(STOPTIMERANGE_ENDTIME);
            timeRangeEdit.setView(this.getView());
            timeRangeEdit.setModel(this.getModel());
            e.setControl(timeRangeEdit);
        }
    }

    /**
     * Only trims the repeat-mode options; no data entity is set here.
     */
    public void createNewData(BizDataEventArgs e) {
        setComboEditNoMi();
    }

    /**
     * 重复模式 去除mi选项
     */
    private List<ComboItem> setComboEditNoMi() {
        //去除mi选项
        ComboProp comboProp =(ComboProp)this.getModel().getService(IDataModel.class).getProperty("repeatmode");
        // Items are removed through the iterator so the list can change while it is being walked.
        List<ValueMapItem> comboItems =comboProp.getComboItems();
        for(Iterator iterator =comboItems.iterator();iterator.hasNext();){
            ValueMapItem next =(ValueMapItem)iterator.next();
            if("mi".equals(next.getValue())){
                iterator.remove();
            }
        }
        // Each remaining item is copied into a form ComboItem with the same value, image key and
        // caption. For example, values day, mi, week leave day and week on the "repeatmode"
        // control.
        List<ComboItem> combos =comboItems.stream().map(s->{
            ComboItem cm =new ComboItem();
            cm.setValue(s.getValue());
            cm.setImageKey(s.getImageKey());
            cm.setCaption(s.getName());
            return cm;
        }).collect(Collectors.toList());
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("repeatmode");
        comboEdit.setComboItems(combos);
        return combos;
    }

}
