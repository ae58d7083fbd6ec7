/*
 * Enum with no constants, so it has no values.
 */
package ge.ogres.magtifun;

public enum HTTPProgressStrings
{
    ;
}
