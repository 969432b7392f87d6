/*
 * Stand-in for the host platform's multi-basedata field editor: an F7 field that takes several
 * rows.
 */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
