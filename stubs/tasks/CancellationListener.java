/* Stand-in for Play services' OnCanceledListener. */
package tasks;

public interface CancellationListener {
    void onCanceled();
}
