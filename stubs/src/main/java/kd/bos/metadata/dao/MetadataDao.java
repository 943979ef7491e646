/* Stand-in for the host platform's MetadataDao: a form's metadata id is its number when a metadata file exists for it, else null. */
package kd.bos.metadata.dao;

import kd.bos.host.Meta;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.raw(number) != null ? number : null;
    }
}
