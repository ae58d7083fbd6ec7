/*
 * Names the four request flows an HTTPController can run.
 */
package ge.ogres.magtifun;

public enum HTTPAction {
    LOGIN,
    SEND,
    FETCH_HISTORY,
    DELETE
}
