/*
 * Declares an empty final class with no fields or methods.
 */
package quanero.apps.weddingcardmaker;

public final class PlaceholderGamma {
}
