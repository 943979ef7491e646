/*
 * Investor-information edit plugin whose beforeDoOperation only delegates to
 * AbstractTaxFileBasePlugin.
 */
package kd.sit.itc.formplugin.web.tax;

import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 新建/编辑投资者信息页面插件
 */
public final class InvestorEdit extends AbstractTaxFileBasePlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
    }
}
