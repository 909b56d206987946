/*
 * Process-wide holder of one flag that chooses between the domestic and foreign service hosts; it
 * stays false until the manager's attachBaseContext sets it, and only code in this package can set
 * it.
 */
package com.elvano.bcore.base;

/**
 * Which service hosts the modules talk to. BCoreModuleManager sets the foreign flag from the
 * channel info's "is_foreign".
 */
public class BCoreUrls {
    public static BCoreUrls getInstance() {
        return InstanceImpl.mInstance;
    }

    private boolean foreign;

    public boolean isForeign() {
        return foreign;
    }

    void setForeign(boolean foreign) {
        this.foreign = foreign;
    }

    static class InstanceImpl {
        static final BCoreUrls mInstance = new BCoreUrls();

        private InstanceImpl() {
            // empty
        }
    }
}
