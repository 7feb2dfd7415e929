/*
 * Static, process-wide state shared by MainActivity and the tests: the API base URL, signed-in
 * user, credits and last fetched match lists (null until loaded).
 */
package com.welverex;

import org.json.JSONObject;

import java.util.List;

public class Constants {

    // The app's server; here the API stand-in (stubs/server/ApiServer.java) on this machine.
    public static String API_URL = "http://localhost:8765/api?";

    public static String userID;
    public static boolean isLogined = false;
    public static int userCredit = 0;

    public static List<JSONObject> freeMatches;
    public static List<JSONObject> paidMatches;
}
