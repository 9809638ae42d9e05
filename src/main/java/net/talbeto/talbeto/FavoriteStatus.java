/*
 * Lists the three favorite states an item can have.
 */
package net.talbeto.talbeto;

public enum FavoriteStatus {
    Favorited,
    HasNotes,
    Unfavorited
}
