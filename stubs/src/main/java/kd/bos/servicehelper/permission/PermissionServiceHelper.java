/*
 * Stand-in for the host platform's permission service: a user holds a permission item of an
 * entity in an app when the store has a perm_userpermission record {user, appid, entity,
 * permitem} for it.
 */
package kd.bos.servicehelper.permission;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return !Store.query("perm_userpermission", new QFilter("user", "=", userId), new QFilter("appid", "=", appId),
                new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId)).isEmpty();
    }
}
