/* Stand-in for the tax base library's form plugin base: the host's form plugin base plus the app id that rights are checked against. */
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class SITBaseFormPlugin extends AbstractFormPlugin {

    protected String getCheckRightAppId(String defaultAppId) {
        return SITPermissionServiceHelper.getCheckRightAppId(getView(), defaultAppId);
    }
}
