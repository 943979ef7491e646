/* Stand-in for the tax base library's list plugin base: the HR list plugin base plus the app id that rights are checked against. */
package kd.sit.sitbp.formplugin.web;

import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class SITDataBaseList extends HRDataBaseList {

    protected String getCheckRightAppId(String defaultAppId) {
        return SITPermissionServiceHelper.getCheckRightAppId(getView(), defaultAppId);
    }
}
