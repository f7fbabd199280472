/*
 * Interface through which RnExceptionHandler hands on each exception it handles.
 */
package app.optional.rn;

public interface RnExceptionCallback {
  public void onError(Exception e);
}
