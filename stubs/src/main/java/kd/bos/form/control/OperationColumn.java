/*
 * Stand-in for the host platform's operation column of an entry grid: the source of the
 * packageData event raised for its cells (EntryGrid.packageOperationColumn).
 */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
