/*
 * Makes the list take its rows from BussinessAndOperProvider by replacing the data provider before
 * the list loads.
 */
package kd.fi.iep.formplugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.iep.util.BussinessAndOperProvider;

/**
 * 应用参数设置插件
 *
 */
public class IntellExecParamListPlugin extends AbstractListPlugin {
   
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new BussinessAndOperProvider());
    }

}
