/* Stand-in for Google Play services (Play Games), which Maven Central does not serve: only the members this app calls. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    /**
     * The account the client was signed in with, or null when it has none.
     */
    public static String getCurrentAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }
}
