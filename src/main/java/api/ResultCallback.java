/*
 * Callback that receives one result of the declared Result subtype.
 */
package api;

public interface ResultCallback<R extends Result> {

  void onResult(R result);
}
