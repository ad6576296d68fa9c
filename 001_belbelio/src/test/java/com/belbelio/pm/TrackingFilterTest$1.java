package com.belbelio.pm;

import java.io.File;

class TrackingFilterTest$1 extends TrackingFilter {
    private final HostConfig hostConfig;
    private final TrackingFilterTest test;

    TrackingFilterTest$1(TrackingFilterTest test, HostConfig hostConfig) {
        this.test = test;
        this.hostConfig = hostConfig;
    }
    /**
     * Returning null keeps init from touching the file system.
     */
    protected File fetchTrackingDir() {
        return null;
    }
    protected HostConfig getHostConfig() {
        return hostConfig;
    }
}
