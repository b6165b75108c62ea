// Stand-in for Capacitor's bridge (not Capacitor's code): a JSON array handed between the web app and a plugin.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
    public JSArray() {
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
