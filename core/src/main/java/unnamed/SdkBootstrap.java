/*
 * Holds an empty static start-up hook in a class that cannot be instantiated.
 */
package unnamed;

/**
 * The SDK's start-up hook, called by LASConfig.setup after the request queue and the default
 * subclasses are set up. Nothing else needs starting there yet.
 */
public final class SdkBootstrap {
    private SdkBootstrap() {
    }

    public static void init() {
    }
}
