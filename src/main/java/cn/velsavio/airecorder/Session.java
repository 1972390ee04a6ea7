/*
 * Keeps the login token, display name, and email in the private "ai_recorder_session" preferences,
 * each read back as an empty string when absent. Being logged in means only that a non-empty token
 * is stored. clear wipes every key in the file at once.
 */
package cn.velsavio.airecorder;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {
    private static final String P = "ai_recorder_session";

    public static void save(Context ctx, String token, String name, String email) {
        SharedPreferences sp = ctx.getSharedPreferences(P, Context.MODE_PRIVATE);
        sp.edit().putString("token", token).putString("name", name).putString("email", email).apply();
    }
    public static String token(Context ctx) { return ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("token", ""); }
    public static String name(Context ctx) { return ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("name", ""); }
    public static String email(Context ctx) { return ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("email", ""); }
    /**
     * The null check is defensive, because the empty-string default already covers a missing key.
     */
    public static boolean isLoggedIn(Context ctx) { String t = token(ctx); return t != null && !t.isEmpty(); }
    public static void clear(Context ctx) { ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().clear().apply(); }
}
