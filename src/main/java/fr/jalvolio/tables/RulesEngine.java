/*
 * Answers rule requests for a table as JSON objects. "create" gives a state whose roll is null,
 * "view" echoes the state it is given, and "apply" turns a roll action into a new state holding
 * the actor's name and 1 to 10 six-sided dice, plus a journal message. Refusals come back as ok
 * false with a French error text, not as exceptions; only missing or mistyped required keys make
 * org.json throw JSONException.
 */
package fr.jalvolio.tables;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Règles de la table, les mêmes pour les trois jeux : un lancer de dés à six faces. */
final class RulesEngine {
    /**
     * One generator for the engine's lifetime; each die is nextInt(6) + 1, so its value runs from
     * 1 to 6.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Answers {operation, game, state, action, context} with {ok: true, state, message?} or
     * {ok: false, error}. The state passed in is never changed.
     */
    JSONObject call(JSONObject request) throws JSONException {
        switch (request.getString("operation")) {
            case "create":
                return new JSONObject().put("ok", true).put("state", new JSONObject().put("roll", JSONObject.NULL));
            case "view":
                return new JSONObject().put("ok", true).put("state", request.getJSONObject("state"));
            case "apply":
                return apply(request.getJSONObject("action"), request.getJSONObject("context"));
            default:
                return refused("Cette action est indisponible.");
        }
    }

    private JSONObject apply(JSONObject action, JSONObject context) throws JSONException {
        if (!"roll".equals(action.getString("type"))) return refused("Cette action est indisponible.");
        // opt gives null for an absent key and the raw value otherwise, so a string such as
        // "trois" or an array is not a Number and becomes 0, which is then refused.
        Object count = action.getJSONObject("data").opt("dice");
        double wanted = count instanceof Number ? ((Number) count).doubleValue() : 0;
        // Example: 2.5 fails the whole-number check, 11 the upper bound, and 0 from a missing or
        // non-numeric count the lower bound; 3.0 passes and yields three dice.
        if (wanted != Math.floor(wanted) || wanted < 1 || wanted > 10) {
            return refused("Le nombre de dés doit aller de 1 à 10.");
        }
        JSONArray dice = new JSONArray();
        // i is compared with the double, so wanted 3.0 runs i = 0, 1, 2.
        for (int i = 0; i < wanted; i++) dice.put(1 + random.nextInt(6));
        String name = context.getJSONObject("actor").getString("name");
        return new JSONObject().put("ok", true)
                .put("state", new JSONObject().put("roll", new JSONObject().put("name", name).put("dice", dice)))
                .put("message", "a lancé " + dice.length() + "d6 : " + dice.join(", ") + ".");
    }

    private static JSONObject refused(String error) throws JSONException {
        return new JSONObject().put("ok", false).put("error", error);
    }
}
