/*
 * Stand-in for the host platform's message box buttons.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
