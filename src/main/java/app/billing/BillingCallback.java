/*
 * Contract through which a billing task reports its start, its success or its failure.
 */
package app.billing;

public interface BillingCallback {

    void onStart();

    void onSuccess();

    void onError(Error e);

}
