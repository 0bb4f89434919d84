/*
 * Contract for any result that can report a Play services Status.
 */
package api;

import com.google.android.gms.common.api.Status;

public interface Result {

  Status getStatus();
}
