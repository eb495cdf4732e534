// Stand-in for the uni-app runtime, which no registry here serves: the base of a native module.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    /** Handed in by the runtime that loads the module. */
    public UniSDKInstance mUniSDKInstance;
}
