/* Stand-in for the tax base library's permission service: rights, super users and app employee groups read from the store. */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Rights are data in the store:
 * - perm_superuser: user (long). A super user has every right and no data restriction.
 * - perm_userright: user (long), appid (text), entity (text), permitem (text) grant a permission item; its dimensions
 *   org, empgroup, taxunit (long) limit it to that organization, employee group or tax unit, 0 meaning all of them.
 *   A dimension set is null (no restriction) when a granting record leaves it 0, else the ids granted (empty: none).
 * - perm_empgroupapp: empgroup (long), app (text) register an employee group for an application.
 * The app id to check a view against is its custom parameter checkRightAppId, else the caller's default.
 * Base data used by an organization are the rows whose org is that organization.
 */
public final class SITPermissionServiceHelper {
    private SITPermissionServiceHelper() {
    }

    public static boolean isSuperUser() {
        return isSuperUser(RequestContext.get().getCurrUserId());
    }

    private static boolean isSuperUser(long userId) {
        return !Store.query("perm_superuser", new QFilter("user", "=", userId)).isEmpty();
    }

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return isSuperUser(userId) || !rights(userId, appId, entityNumber, permItemId).isEmpty();
    }

    public static Set<Long> getTaxUnitSetByPermItem(long userId, String appId, String entityNumber, String permItemId) {
        return dimension(userId, appId, entityNumber, permItemId, "taxunit");
    }

    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        return dimension(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId, "empgroup");
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        Set<Long> orgs = dimension(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId, "org");
        return new HasPermOrgResult(orgs == null, orgs == null ? new ArrayList<>() : new ArrayList<>(orgs));
    }

    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.query("perm_empgroupapp", new QFilter("app", "=", appNumber))) {
            ids.add(row.getLong("empgroup"));
        }
        return ids;
    }

    public static String getCheckRightAppId(IFormView view, String defaultAppId) {
        Object appId = view.getFormShowParameter().getCustomParam("checkRightAppId");
        return appId == null || "".equals(appId) ? defaultAppId : String.valueOf(appId);
    }

    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        return new QFilter("org.id", "=", orgId);
    }

    private static List<DynamicObject> rights(long userId, String appId, String entityNumber, String permItemId) {
        return Store.query("perm_userright", new QFilter("user", "=", userId), new QFilter("appid", "=", appId),
                new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId));
    }

    private static Set<Long> dimension(long userId, String appId, String entityNumber, String permItemId, String field) {
        if (isSuperUser(userId)) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject right : rights(userId, appId, entityNumber, permItemId)) {
            if (right.getLong(field) == 0L) {
                return null;
            }
            ids.add(right.getLong(field));
        }
        return ids;
    }
}
