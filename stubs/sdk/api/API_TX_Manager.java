// Stand-in for the Tencent ad SDK's manager (api.API_TX_Manager): it serves no ad; init writes one
// log line.
package api;

import android.content.Context;
import android.util.Log;

public class API_TX_Manager {

    private static final API_TX_Manager INSTANCE = new API_TX_Manager();

    private API_TX_Manager() {
    }

    public static API_TX_Manager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        Log.d("API_TX_Manager", "init " + appId);
    }
}
