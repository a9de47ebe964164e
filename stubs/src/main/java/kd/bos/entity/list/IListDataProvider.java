// Stand-in for the host platform: what a bill list last loaded its rows with.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IListDataProvider {
    /** The filters of the list's last load (show-parameter filters plus those added in setFilter). */
    List<QFilter> getQFilters();
}
