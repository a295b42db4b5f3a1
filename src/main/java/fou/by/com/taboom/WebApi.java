/*
 * Sends the app's network calls through Volley by way of AppController's request queue. Each
 * request is queued under a tag, and each error handler passes that tag to cancelRequests. Every
 * method except the consent lookup posts a JSON body with an authtoken field to a path built by
 * GameState. Results reach a caller-supplied listener from Volley's response or error callback.
 * Several handlers deliver only while a screen flag is set (MainActivity.isActive,
 * CardApproveActivity.resumed, ReportActivity.alive or WordSendActivity.isRunning), so a closed
 * screen gets no callback. Card downloads go through WordsRequest, which gives the raw body to the
 * cache for import before parsing it.
 */
package fou.by.com.taboom;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import consent.manager.ConsentCallback;
import consent.manager.ConsentHelper;

import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.GameFiles;
import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.Language;
import fou.by.com.taboom.game.Tokens;

import app.support.BatchListener;
import app.support.FlagListener;
import app.support.ItemsListener;
import app.support.ResultsListener;
import app.support.StateListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApi {
    /**
     * Sets a 1000 ms timeout with one retry and a backoff multiplier of 1. Volley grows the
     * timeout by itself times the multiplier, so the retry waits 2000 ms. Only downloadLanguages
     * and downloadForApprove use this policy; the other requests keep Volley's default.
     */
    private static final DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(1000, 1, 1);

    /**
     * The callback always gets exactly one call: true with the location index,
     * or false with 0 on any network error.
     */
    static void downloadConsentCountry(ConsentCallback callback) {
        // The lookup URL can be replaced through the taboom.geo system property. ConsentHelper
        // turns the JSON answer into a location index.
        JsonObjectRequest request =   new JsonObjectRequest(Request.Method.GET, System.getProperty("taboom.geo", "https://ipapi.co/json/"),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onConsentChanged(true, ConsentHelper.locationIndex(response));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                AppController.getInstance().cancelRequests("download_consent_request");
                AppController.getInstance().logError("work", "consipapi e", volleyError);

                callback.onConsentChanged(false, 0);
            }
        }){
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> params = new HashMap<>();
                // Sends a fixed User-agent header with the lookup.
                params.put("User-agent", "java-ipapi-client" );
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "download_consent_request");
    }

    /**
     * The listener gets true only after the settings were applied, and false on a network error
     * or an unusable answer.
     */
    static void downloadSettings(final FlagListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("authtoken", "YOUR_AUTH_TOKEN");
        JSONObject paramsObject = new JSONObject(params);

        JsonObjectRequest settingsRequest =  new JsonObjectRequest(Request.Method.POST,
                GameState.getInstance().buildRootPath("/data/get_app_settings.php"),  paramsObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The settings object sits under respArray.settings. A missing key
                            // throws JSONException, and the listener then gets false.
                            JSONObject preferencesObject = response.getJSONObject("respArray").getJSONObject("settings");
                            Tokens.getInstance().applySettings(preferencesObject);

                            listener.onToggle(true);
                        } catch (JSONException e) {
                            AppController.getInstance().logError("work", "gtoksett json e", e);
                            e.printStackTrace();
                            listener.onToggle(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // No retry policy is set on this request, so Volley's default retry applies.
                AppController.getInstance().cancelRequests("download_settings_request");

                listener.onToggle(false);
            }
        });

        AppController.getInstance().addToRequestQueue(settingsRequest, "download_settings_request");
    }

    public static void downloadLanguages(final BatchListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("authtoken", "YOUR_AUTH_TOKEN");
        JSONObject paramsObject = new JSONObject(params);

        JsonObjectRequest langsRequest =  new JsonObjectRequest(Request.Method.POST,
                GameState.getInstance().buildRootPath("/data/get_web_langs.php"), paramsObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("aaaa", "onResponse: response " + response.toString());
                        try {
                            // The languages and the settings both come from lang_response. A
                            // missing settings object sends the call to the catch even when the
                            // languages parsed.
                            ArrayList<Language> langs = Language.parseLanguages(response.getJSONObject("lang_response").getJSONArray("langs"));
                            JSONObject preferencesObject = response.getJSONObject("lang_response").getJSONObject("settings");

                            // Whether applying the settings changed a token is passed to the
                            // caller as the first onBatch argument.
                            boolean tokenChanged = Tokens.getInstance().applySettings(preferencesObject);
                            // When the server list cannot be parsed into languages, the caller
                            // gets the cached list instead.
                            if(langs == null){
                                langs = AppController.getInstance().getCache().getLanguages();
                            }
                            listener.onBatch(tokenChanged, langs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppController.getInstance().logError("work", "gtwblngs json e", e);

                            // On both failure paths the flag is false and the cached language list
                            // is sent.
                            listener.onBatch(false, AppController.getInstance().getCache().getLanguages());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                AppController.getInstance().cancelRequests("download_langs_request");

                listener.onBatch(false, AppController.getInstance().getCache().getLanguages());
            }
        });
        langsRequest.setRetryPolicy(retryPolicy);
        AppController.getInstance().addToRequestQueue(langsRequest, "download_langs_request");
    }

    public static void checkWordUpdates(final ResultsListener listener) {
        long lastUpdateTime[] = AppController.getInstance().getCache().getUpdateTimes();

        StringBuilder webCodes = new StringBuilder();
        final ArrayList<Language> languages = AppController.getInstance().getCache().getLanguages();

        // Builds a quoted comma list. For example, codes en and de give 'en','de', once the
        // trailing comma is cut on the next step.
        for(Language lang: languages){
            webCodes.append("'").append(lang.getWeb()).append("',");
        }
        webCodes.replace(webCodes.length() - 1, webCodes.length(), "");

        StringBuilder updateTimes = new StringBuilder();
        for (long updateTime : lastUpdateTime) {
            updateTimes.append("").append(updateTime).append(",");
        }
        // The trailing comma is cut the same way, so times 1700 and 1800 become the string
        // 1700,1800.
        updateTimes.replace(updateTimes.length() - 1, updateTimes.length(), "");

        Map<String, String> params = new HashMap<>();
        params.put("lastUpdates", updateTimes.toString());
        params.put("languages", webCodes.toString());
        params.put("authtoken", "YOUR_AUTH_TOKEN");

        JSONObject updateParams = new JSONObject(params);

        JsonObjectRequest updateRequest =  new JsonObjectRequest(Request.Method.POST,
                GameState.getInstance().buildRootPath("/data/get_string_data_update_info.php"), updateParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //ignore the response unless the main activity is active
                        if (!MainActivity.isActive)
                            return;
                        try {
                            JSONArray responseArray = response.getJSONArray("response");
                            Log.d("aaaa", "onResponse: repsponse: " + response.toString());
                            // Index 0 of the response array holds an object whose names entries
                            // are languages to add. Index 1 holds one count per language.
                            JSONArray langArray = responseArray.getJSONObject(0).getJSONArray("names");
                            JSONArray wordsArray = responseArray.getJSONArray(1);

                            ArrayList<String> langCodes = new ArrayList<>();
                            ArrayList<Language> updatedLangs = new ArrayList<>();
                            for(int i = 0; i < langArray.length(); i++){
                                Language lang = new Language(langArray.getJSONObject(i).getString("name"), langArray.getJSONObject(i).getString("web"));
                                AppController.getInstance().getCache().addLanguage(lang.getWeb(), lang.getName());
                                langCodes.add(lang.getWeb());
                                // Each new language is added to the cache and appended to the list
                                // taken from the cache. The counts in wordsArray are then matched
                                // to this list by index.
                                languages.add(lang);
                            }
                            // For example, two cached languages plus one new one give three, so
                            // wordsArray needs three counts. Any other length reports false with
                            // the new codes and an empty update list.
                            if(languages.size() != wordsArray.length()){
                                AppController.getInstance().logError("work", "chcknwords diff size", null);

                                listener.onResults(false, langCodes, updatedLangs);
                                return;
                            }
                            for(int i = 0; i < wordsArray.length(); i++){
                                // A count above zero marks the language at that index as updated,
                                // so counts 0, 5, 2 select the second and third. A non-Integer
                                // entry throws, and the catch reports false with null lists.
                                if((Integer) wordsArray.get(i) > 0){
                                    updatedLangs.add(languages.get(i));
                                }
                            }
                            listener.onResults(true, langCodes, updatedLangs);

                        } catch (Exception e) {
                            AppController.getInstance().logError("work", "chcknwords json e", e);

                            listener.onResults(false, null, null);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                AppController.getInstance().cancelRequests("check_for_cards_request");

                listener.onResults(false, null, null);
            }
        });
        AppController.getInstance().addToRequestQueue(updateRequest, "check_for_cards_request");
        // onReset fires right after the request is queued, before any answer arrives.
        listener.onReset();
    }

    public static void downloadCards(String lang, final StateListener listener){
        // Sends the stored last update time for this language along with the request.
        long lastWebUpdate = AppController.getInstance().getCache().getUpdatedAt(lang);
        Map<String, String> params = new HashMap<>();
        params.put("lastUpdate", String.valueOf(lastWebUpdate));
        params.put("authtoken", "YOUR_AUTH_TOKEN");
        params.put("currentlang",  AppController.getInstance().getResources().getString(R.string.currentLanguage));
        // The wordscount field carries the language code.
        params.put("wordscount", lang);

        JSONObject paramsObject = new JSONObject(params);

        WordsRequest cardRequest =  new WordsRequest(GameState.getInstance().buildRootPath("/data/getCards.php"), lang,
                paramsObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onStatus(true);
                        // The table override is cleared after both success and failure.
                        GameState.getInstance().setTableOverride("");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                GameState.getInstance().setTableOverride("");

                AppController.getInstance().cancelRequests("download_cards_request");
                listener.onStatus(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Returns the headers from WordsRequest, so the Default-Language header is sent.
                return super.getHeaders();
            }

        };
        AppController.getInstance().addToRequestQueue(cardRequest, "download_cards_request");
        // onDone is called synchronously after queueing; the outcome arrives later through
        // onStatus.
        listener.onDone();
    }

    public static void downloadForApprove(final String lang, String lastSend, final ItemsListener listener, final int userHash){
        // A null lastSend is sent as an empty approve value.
        String lastsend = lastSend == null?"":lastSend;

        Map<String, String> params = new HashMap<>();
        params.put("authtoken", "YOUR_AUTH_TOKEN");
        params.put("approve", lastsend);
        params.put("lang", lang);
        JSONObject paramsObject = new JSONObject(params);

        Request<JSONObject> approveWordsRequest =  new JsonObjectRequest(Request.Method.POST,
                GameState.getInstance().buildRootPath("/data/get_data_for_approve.php"), paramsObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response is dropped unless the approval screen is resumed.
                        if (CardApproveActivity.resumed) {
                            try {
                                JSONObject respArray = response.getJSONObject("respArray");

                                JSONArray cardsArray = respArray.getJSONArray("cards");
                                ArrayList<Card> cards = Card.parseCards(cardsArray);
                                String lastrec = respArray.getString("send_response");
                                // A send_response of "0" clears the stored approve value for the
                                // language. An empty string leaves the value as it is, and any
                                // other value replaces it.
                                if(lastrec.equals("0"))
                                    AppController.getInstance().getCache().setApproveArray(lang, "");
                                else if(!lastrec.equals(""))
                                    AppController.getInstance().getCache().setApproveArray(lang, lastrec);

                                listener.onItems(true, cards);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AppController.getInstance().logError("work", "d_wforapp json e", e);

                                // loadDeck(null) runs on a parse failure. In the error handler it
                                // runs whether or not the screen is resumed.
                                GameState.getInstance().loadDeck(null);
                                listener.onItems(false, null);

                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                AppController.getInstance().cancelRequests("download_for_approve_request");

                if(CardApproveActivity.resumed) {
                    AppController.getInstance().showToast(R.string.connection_error);

                    listener.onItems(false, null);
                }
                GameState.getInstance().loadDeck(null);
            }
        }){
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> params = new HashMap<>();
                // userHash is sent as the last-id header, not in the JSON body.
                params.put("last-id", String.valueOf(userHash));
                return params;
            }
        };
        approveWordsRequest.setRetryPolicy(retryPolicy);
        AppController.getInstance().addToRequestQueue(approveWordsRequest, "download_for_approve_request");
    }

    private static class WordsRequest extends JsonObjectRequest{
        /**
         * Language code under which the response body is imported.
         */
        private  final String langKey;

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                saveResponse(langKey, new String(response.data, StandardCharsets.UTF_8));

                // The JSON is decoded with the charset from the response headers, which need not
                // be the UTF-8 used for the import.
                String jsonString =
                        new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException | JSONException | IllegalStateException e) {
                e.printStackTrace();
                AppController.getInstance().logError("work", "JsnOR json e", e);

                // Each caught failure reaches the error listener given by downloadCards as a
                // VolleyError.
                return Response.error(new VolleyError(e));
            }
        }

        @Override
        public Map<String, String> getHeaders(){
            Map<String, String> params = new HashMap<>();
            // The header value is Language.truncate applied with 15 to the database path.
            params.put("Default-Language", Language.truncate(15, GameState.getInstance().getDatabasePath()));
            return params;
        }

        // the url argument is not used; the request always goes to /data/getdata.php
        private WordsRequest(String url, String langKey, JSONObject paramObject,
                             Response.Listener<JSONObject> responseListener,
                             Response.ErrorListener errorListener) {
            // This JsonObjectRequest constructor sends a POST when the body is non-null and a GET
            // otherwise.
            super(GameState.getInstance().buildFolderPath("/data/getdata.php"), paramObject, responseListener, errorListener);
            this.langKey = langKey;
        }

    }

    public static File createWordsTempFile(){
        try {
            // createTempFile puts generated characters between the prefix words.json and the
            // suffix 2.6, inside the app files directory. An IOException makes the method return
            // null.
            return File.createTempFile("words.json", "2.6", AppController.getInstance().getFilesDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * WordsRequest passes the whole response body text as body, to be imported for langKey.
     */
    public static void saveResponse(String langKey, String body){
        AppController.getInstance().getCache().importWords(langKey, body);
    }

    public static void reportWord(GameFiles report, final FlagListener listener){


        String lang = GameState.getInstance().getLanguageValue(true);

        Map<String, String> params = new HashMap<>();
        params.put("word_id", report.getWordId());
        params.put("word_lang", lang);
        params.put("report_reason", report.getReason());
        params.put("report_comments", report.getComments());
        params.put("authtoken", "YOUR_AUTH_TOKEN");
        JSONObject paramsObject = new JSONObject(params);

        // The body is non-null, so this constructor sends a POST.
        JsonObjectRequest request = new JsonObjectRequest( GameState.getInstance().buildRootPath("/reports/create_report.php"),
                paramsObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(ReportActivity.alive)
                            listener.onToggle(true);
                    }
                }
        ,
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                if(ReportActivity.alive) {
                    listener.onToggle(false);
                }
                // Cancels under the upload_cards_request tag, which uploadCard also uses.
                AppController.getInstance().cancelRequests("upload_cards_request");

            }
        });
        AppController.getInstance().addToRequestQueue(request, "upload_cards_request");
    }

    public static void uploadCard(Card card, String lang, final FlagListener listener){

        Map<String, String> params = new HashMap<>();
        params.put("main", card.getMain());
        // Needs at least five entries in getWords(); the first five fill word1 to word5 in order.
        params.put("word1", card.getWords()[0]);
        params.put("word2", card.getWords()[1]);
        params.put("word3", card.getWords()[2]);
        params.put("word4", card.getWords()[3]);
        params.put("word5", card.getWords()[4]);
        params.put("diff", String.valueOf(card.getDiff()));
        params.put("creator", card.getCreator());
        params.put("lang",lang);
        params.put("authtoken", "YOUR_AUTH_TOKEN");
        JSONObject paramsObject = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest( GameState.getInstance().buildRootPath("/data/create_from_app.php"),
                paramsObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both outcomes reach the listener only while the send screen is running.
                        if(WordSendActivity.isRunning)
                            listener.onToggle(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                AppController.getInstance().cancelRequests("upload_cards_request");
                if(WordSendActivity.isRunning)
                    listener.onToggle(false);
            }
        });
        AppController.getInstance().addToRequestQueue(request, "upload_cards_request");
    }

    public static void voteCard(final FlagListener listener, int vote, int id, String lang){

        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        params.put("vote", String.valueOf(vote));
        params.put("lang", lang);
        params.put("authtoken", "YOUR_AUTH_TOKEN");
        JSONObject paramsObject = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(GameState.getInstance().buildRootPath("/data/card_vote.php"),
                paramsObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                       // Delivers only while the approval screen is resumed. In that case the
                       // error path also shows a connection toast.
                       if (CardApproveActivity.resumed) {
                            listener.onToggle(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                AppController.getInstance().cancelRequests("vote_for_approve_request");
                if(CardApproveActivity.resumed) {
                    listener.onToggle(false);
                    AppController.getInstance().showToast(R.string.connection_error);
                }
            }
        });
        AppController.getInstance().addToRequestQueue(request, "vote_for_approve_request");
    }

}
