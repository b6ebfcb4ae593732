/*
 * Provides one shared instance, built when getInstance first loads the nested holder class.
 */
package com.belmetix.feed;

/**
 * Lazily created singleton.
 */
class SharedInstance {

    private SharedInstance() { }

    static SharedInstance getInstance() {
        return SharedInstance.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final SharedInstance INSTANCE = new SharedInstance();
    }
}
