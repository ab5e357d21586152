/* Stand-in for Google Play services (Play Games), which Maven Central does not serve: only the members this app calls. */
package com.google.android.gms.common.api;

/**
 * The real Result declares getStatus(); this one declares nothing.
 */
public interface Result {
}
