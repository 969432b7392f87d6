/*
 * Stand-in for the host platform's client proxy: the actions sent to the browser.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void removeAction(String actionName);

    void setFieldProperty(String key, String property, Object value);
}
