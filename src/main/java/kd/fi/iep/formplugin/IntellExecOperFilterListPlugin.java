/*
 * Serves its list rows through BussinessAndOperProvider, the same provider the operation summary
 * log list uses, and adds no other behaviour.
 */
package kd.fi.iep.formplugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.iep.util.BussinessAndOperProvider;

public class IntellExecOperFilterListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new BussinessAndOperProvider());
    }
}
