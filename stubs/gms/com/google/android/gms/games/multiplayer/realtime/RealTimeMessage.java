/* Stand-in for Google Play services (Play Games), which Maven Central does not serve: only the members this app calls. */
package com.google.android.gms.games.multiplayer.realtime;

/**
 * It carries none of the real message's data or sender, and has no getMessageData().
 */
public final class RealTimeMessage {
}
