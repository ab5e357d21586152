/*
 * Reports whether a Games client is signed in: true only when the client is non-null, has a
 * current account name and is connected, with a SecurityException from the account lookup giving
 * false.
 */
package com.drarovex.GooglePlayServices;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class AuthenticationChecker
{
    public static boolean isLoggedIn(GoogleApiClient googleApiClient)
    {
        boolean loggedIn = false;
        if(googleApiClient != null)
        {
            try
            {
                if(Games.getCurrentAccountName(googleApiClient) != null)
                {
                    // Connection state is checked only once an account name is known.
                    loggedIn = googleApiClient.isConnected();
                }
            }
            catch(SecurityException e){}
            
        }

        return loggedIn;
    }
}
