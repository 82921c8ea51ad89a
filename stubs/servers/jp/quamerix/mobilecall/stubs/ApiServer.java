/*
 * Stand-in for the app's API server (https://api.example/v1/NAME), which can't be had here, written
 * from MCIAPIClient's requests. getUserSettings issues a new AccessToken and AuthCode when the
 * request's auth.mobakuru_access_token is empty or unknown, and otherwise returns that user's
 * stored settings; saveUserSettings stores "value" for a known token. Every answer carries resCode:
 * 200 on success, 401 for an unknown token, 404 for an unknown API name. Users live in memory.
 * StubHosts makes it reachable under the real host name.
 */
package jp.quamerix.mobilecall.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

    /** Access token -> {AuthCode, value} of each user. */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** The API names called and the request bodies received, in order, for a look at what the app sent. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<JSONObject> bodies = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String apiName = exchange.getRequestURI().getPath().substring("/v1/".length());
            calls.add(apiName);
            bodies.add(request);
            answer = answer(apiName, request.getJSONObject("auth").optString("mobakuru_access_token"), request.opt("value"));
        } catch (JSONException e) {
            answer = new JSONObject(Map.of("resCode", 400));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String apiName, String token, Object value) throws JSONException {
        JSONObject user = users.get(token);
        if (apiName.equals("getUserSettings")) {
            if (user == null) {
                token = UUID.randomUUID().toString();
                user = new JSONObject().put("AuthCode", UUID.randomUUID().toString()).put("value", new JSONObject());
                users.put(token, user);
            }
            return new JSONObject().put("resCode", 200).put("AccessToken", token)
                    .put("AuthCode", user.get("AuthCode")).put("value", user.get("value"));
        }
        if (apiName.equals("saveUserSettings")) {
            if (user == null) {
                return new JSONObject().put("resCode", 401).put("message", "unknown access token");
            }
            user.put("value", value);
            return new JSONObject().put("resCode", 200).put("value", value);
        }
        return new JSONObject().put("resCode", 404).put("message", "unknown API " + apiName);
    }
}
