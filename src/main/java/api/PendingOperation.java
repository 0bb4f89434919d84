/*
 * Abstract base typed by a Result, with a nested callback that receives a Status.
 */
package api;

import com.google.android.gms.common.api.Status;

public abstract class PendingOperation<R extends Result> {

  public interface StatusCallback {

    void onStatus(Status status);
  }
}
