/*
 * Checks that AuthenticationChecker.isLoggedIn is true only for a client that is both connected
 * and has an account name. A null client, or either condition alone, gives false.
 */
package com.drarovex.GooglePlayServices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;

public class AuthenticationCheckerTest {

    @Test
    public void loggedInOnlyWhenConnectedWithAnAccount() {
        assertFalse(AuthenticationChecker.isLoggedIn(null));
        assertFalse(AuthenticationChecker.isLoggedIn(new GoogleApiClient(false, "player@example.com")));
        assertFalse(AuthenticationChecker.isLoggedIn(new GoogleApiClient(true, null)));
        assertTrue(AuthenticationChecker.isLoggedIn(new GoogleApiClient(true, "player@example.com")));
    }
}
