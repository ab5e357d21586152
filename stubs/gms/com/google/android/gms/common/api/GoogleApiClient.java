/* Stand-in for Google Play services (Play Games), which Maven Central does not serve: only the members this app calls. */
package com.google.android.gms.common.api;

/**
 * Holds no real account or connection: it answers the connection state and account name that
 * whoever builds it gives.
 */
public class GoogleApiClient {

    private final boolean mConnected;
    private final String mAccountName;

    /**
     * The real GoogleApiClient is abstract and built through GoogleApiClient.Builder.
     */
    public GoogleApiClient(boolean connected, String accountName) {
        mConnected = connected;
        mAccountName = accountName;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getAccountName() {
        return mAccountName;
    }
}
