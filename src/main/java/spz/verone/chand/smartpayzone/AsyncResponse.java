/*
 * Callback contract for handing a finished background task's string result back.
 */
package spz.verone.chand.smartpayzone;

public interface AsyncResponse {
    void processFinish(String output);
}
