// Stand-in for the uni-app runtime, which no registry here serves: the page's instance, printing each global event.
package io.dcloud.feature.uniapp.common;

import java.util.Map;

public class UniSDKInstance {
    /**
     * In this stub it only prints the event, unlike uni-app, which delivers it to the page's
     * globalEvent listeners.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> data) {
        System.out.println("event " + eventName + " " + data);
    }
}
