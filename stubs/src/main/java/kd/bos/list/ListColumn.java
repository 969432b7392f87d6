/*
 * Stand-in for the host platform's list column: a field path, fixed (frozen) or not.
 */
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean fixed;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
