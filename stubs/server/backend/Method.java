// Part of the backend replacement in stubs/ (see BackendServer): one backend method.
package backend;

import org.json.JSONObject;

/** One backend method, found by the request's "method" key. */
public interface Method {
    /** Returns a JSONObject, JSONArray or String; its JSON text is the reply. */
    Object call(JSONObject req, Store store) throws Exception;
}
