// Stand-in for the uni-app runtime (the host program that loads this plug-in): a page instance.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private static int lastId;

    private final Context context;
    private final String instanceId = String.valueOf(++lastId);
    private BiConsumer<String, Map<String, Object>> page = (type, params) -> { };

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /** The page's listener: it receives every event that a component of this instance fires. */
    public void setPage(BiConsumer<String, Map<String, Object>> page) {
        this.page = page;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        page.accept(type, params);
    }
}
