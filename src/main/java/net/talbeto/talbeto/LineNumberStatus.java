/*
 * Lists the states a line number can be in, from deleted to available later.
 */
package net.talbeto.talbeto;

public enum LineNumberStatus {
    Deleted,
    Closed,
    Open,
    AvailableSoon,
    AvailableLater,
}
