/*
 * Adds a mandatory, non-persisted dropdown for the failed-run retry strategy to a form at runtime.
 * getEntityType registers a matching model property, and beforeBindData inserts the field into a
 * panel. onGetControl supplies the dropdown control with its three options, and afterBindData
 * fills in the starting value. All four hooks rely on the same key, so the property, control and
 * parameter must stay aligned.
 */
package kd.fi.iep.formplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.iep.enums.FailRetryStrategy;

public class SchScheduleRetryPlugin extends AbstractFormPlugin {

    /**
     * Used as the field id, model property name, control key and custom-parameter name, so
     * changing it in one place breaks the link between all four hooks.
     */
    private static final String FAIL_RETRY_STRATEGY_KEY = "failretrystrategy";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The control is inserted before data binding, so it already exists when afterBindData
        // writes its value.
        buildComboField();
    }

    /**
     * 创建下拉类型字段
     */
    private void buildComboField() {
        Container container = getControl("fieldsetpanelap");
        FieldAp retryAp = new FieldAp();
        retryAp.setKey(FAIL_RETRY_STRATEGY_KEY);
        retryAp.setFieldId(FAIL_RETRY_STRATEGY_KEY);
        retryAp.setName(new LocaleString(ResManager.loadKDString("方案重试策略", "SchScheduleRetryPlugin_0", "fi-iep-formplugin")));
        retryAp.setCtlTips(new Tips("text", null, new LocaleString(ResManager.loadKDString("重试间隔时间分别为：1h、5h、12h，每次间隔时间是相较于上次执行失败的时间开始算起",
                "SchScheduleRetryPlugin_4", "fi-iep-formplugin")), false, null));

        ComboField comboField = new ComboField();
        comboField.setKey(FAIL_RETRY_STRATEGY_KEY);
        // Marks the dropdown as required, so the form demands a selection.
        comboField.setMustInput(true);

        retryAp.setField(comboField);

        // Inserts at child index 6 of the panel, which pushes the controls already at index 6 and
        // later down one place.
        container.insertControls(6, Collections.singletonList(retryAp.createControl()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //取定时系列传的默认值
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing or blank custom parameter falls back to IGNORE. Any other value is turned into
        // its string form, so it must equal one of the three item values offered in onGetControl.
        String strategyValue = StringUtils.isBlank(customParams.get(FAIL_RETRY_STRATEGY_KEY)) ? FailRetryStrategy.IGNORE.getValue() : String.valueOf(customParams.get(FAIL_RETRY_STRATEGY_KEY));
        this.getModel().setValue(FAIL_RETRY_STRATEGY_KEY, strategyValue);
        // Pushes the new model value to the client-side control.
        this.getView().updateView(FAIL_RETRY_STRATEGY_KEY);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // A property is added only when the platform supplies a new entity type. Registering it
        // lets the setValue call in afterBindData find the key in the model.
        if (Objects.nonNull(e.getNewEntityType())) {
            MainEntityType newEntityType = e.getNewEntityType();
            ComboProp comboProp = new ComboProp();
            comboProp.setName(FAIL_RETRY_STRATEGY_KEY);
            comboProp.setDbIgnore(true);//不持久化
            comboProp.setAlias(FAIL_RETRY_STRATEGY_KEY);
            newEntityType.registerSimpleProperty(comboProp);
            e.setNewEntityType(newEntityType);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Requests for any other key fall through to the default control lookup.
        if (FAIL_RETRY_STRATEGY_KEY.equals(key)) {
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(FAIL_RETRY_STRATEGY_KEY);
            comboEdit.setView(this.getView());
            comboEdit.setModel(this.getModel());
            // Item values come from FailRetryStrategy. Their order here sets the order the user
            // sees: IGNORE, then TRYAGAIN, then TRYAGAINTHREE.
            comboEdit.setComboItems(Arrays.asList(
                    new ComboItem(new LocaleString(ResManager.loadKDString("直接挂起", "SchScheduleRetryPlugin_1", "fi-iep-formplugin")), FailRetryStrategy.IGNORE.getValue()),
                    new ComboItem(new LocaleString(ResManager.loadKDString("重试1次挂起", "SchScheduleRetryPlugin_2", "fi-iep-formplugin")), FailRetryStrategy.TRYAGAIN.getValue()),
                    new ComboItem(new LocaleString(ResManager.loadKDString("重试3次挂起", "SchScheduleRetryPlugin_3", "fi-iep-formplugin")), FailRetryStrategy.TRYAGAINTHREE.getValue())
            ));
            e.setControl(comboEdit);
        }
    }
}
