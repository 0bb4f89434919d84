/*
 * Declares an empty final class; it has no fields or methods.
 */
package quanero.apps.weddingcardmaker;

public final class PlaceholderHolder {
}
