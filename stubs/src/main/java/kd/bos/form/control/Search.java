/*
 * Stand-in for the host platform's search box: its text and its enter listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();
    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /** A user enters a text in the box. */
    public void enter(String text) {
        searchKey = text;
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).forEach(l -> l.search(event));
    }

    @Override
    public String describe() {
        return searchKey == null ? null : "search=" + searchKey;
    }
}
