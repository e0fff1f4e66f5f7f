/*
 * An empty final class with no fields, constructors or methods.
 */
package hk.calberio.kdg.widget.dialog;

public final class DialogPlaceholder {
}
