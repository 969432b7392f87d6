/*
 * Stand-in for the host platform's listener of a search box.
 */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

public interface SearchEnterListener {
    void search(SearchEnterEvent event);

    default List<String> getSearchList(SearchEnterEvent event) {
        return new ArrayList<>();
    }
}
