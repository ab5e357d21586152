/*
 * Runnable whose run body is supplied by native code.
 */
package com.drarovex;

public class BK2BlockRunnable implements Runnable {
    @Override
    public native void run();
}
