package com.teldazo.kisahmotivasihidup;

/**
 * A background load the screen can cancel; the info loaders are AsyncTasks, whose cancel fits.
 */
interface PendingLoadTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
