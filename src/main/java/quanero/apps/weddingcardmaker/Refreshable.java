/*
 * Declares one method, refresh(), which takes no arguments and returns nothing.
 */
package quanero.apps.weddingcardmaker;

public interface Refreshable {

    void refresh();
}
