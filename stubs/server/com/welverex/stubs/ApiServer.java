// Stand-in for the app's server (the API that Constants.API_URL names): a small HTTP server on this
// machine that answers GetFreeMatches, GetPaidMatches, GetCredits and PurchaseMatch from data in memory,
// loaded from stubs/server/matches.json. A user it has not seen holds 0 credits.
package com.welverex.stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiServer {

    public static List<JSONObject> freeMatches;
    public static List<JSONObject> paidMatches;
    public static final Map<String, Integer> credits = new HashMap<>();
    static final Map<String, Set<String>> purchases = new HashMap<>();
    static HttpServer server;

    // Loads the data anew; starts the server once (the tests call it before each test).
    public static void start(int port) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/matches.json")), StandardCharsets.UTF_8));
        freeMatches = list(data.getJSONArray("free"));
        paidMatches = list(data.getJSONArray("paid"));
        credits.clear();
        purchases.clear();
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            int code = 200;
            String answer;
            try {
                answer = answer(query);
            } catch (Exception e) {
                code = 400;
                answer = String.valueOf(e);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    static String answer(Map<String, String> query) throws Exception {
        String user = query.get("userId");
        Set<String> bought = purchases.computeIfAbsent(user, k -> new HashSet<>());
        switch (query.get("action")) {
            case "GetFreeMatches":
                return new JSONArray(freeMatches).toString();
            case "GetPaidMatches":
                JSONArray matches = new JSONArray();
                for (JSONObject match : paidMatches) {
                    JSONObject shown = new JSONObject(match.toString());
                    shown.put("purchased", bought.contains(match.getString("matchId")));
                    if (!shown.getBoolean("purchased")) {
                        shown.remove("predictionType");
                        shown.remove("prediction");
                        shown.remove("rate");
                    }
                    matches.put(shown);
                }
                return matches.toString();
            case "GetCredits":
                return new JSONObject().put("credits", credits.getOrDefault(user, 0)).toString();
            case "PurchaseMatch":
                for (JSONObject match : paidMatches) {
                    String matchId = match.getString("matchId");
                    int price = match.getInt("credits");
                    if (matchId.equals(query.get("matchId")) && match.getInt("status") == -1
                            && !bought.contains(matchId) && credits.getOrDefault(user, 0) >= price) {
                        credits.put(user, credits.getOrDefault(user, 0) - price);
                        bought.add(matchId);
                        return new JSONObject().put("success", true).toString();
                    }
                }
                return new JSONObject().put("success", false).toString();
        }
        throw new IllegalArgumentException("unknown action");
    }

    static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }
}
