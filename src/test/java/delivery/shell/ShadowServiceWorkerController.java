/*
 * A stand-in of the host, for the tests alone: Robolectric has no WebView provider, so
 * ServiceWorkerController.getInstance() throws there. This shadow gives a controller with plain
 * service-worker settings, as a phone's provider would; main code does not change.
 */
package delivery.shell;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerWebSettings SETTINGS = new ServiceWorkerWebSettings() {
        private int cacheMode;
        private boolean contentAccess = true;
        private boolean fileAccess = true;
        private boolean blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    };

    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return SETTINGS; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
