// Stand-in for the Flutter embedding's PlatformViewsController (io.flutter.plugin.platform), which no registry
// here serves: it only hands out the registry of view factories.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
