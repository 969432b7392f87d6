/*
 * Stand-in for the host platform's page cache: string values kept per form page.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();

    void batchRemove(List<String> keys);

    /** Puts each entry of the map as its own key. */
    void put(Map<String, String> values);
}
