/*
 * Stand-in for the host platform's extension-point proxy. No extension is installed in the
 * stand-in, so a call reaches the built-in implementation alone.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class PluginProxy<T> {
    private final T builtIn;

    private PluginProxy(T builtIn) {
        this.builtIn = builtIn;
    }

    public static <T> PluginProxy<T> create(T builtIn, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(builtIn);
    }

    /** The result of each implementation, the built-in one's when no extension replaces it. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(builtIn));
        return results;
    }
}
