/*
 * Bridges JSON messages that WebView JavaScript posts through postMessage to native measurement
 * objects, and returns a JSON or plain string reply to the caller. postMessage parses the text and
 * checks its owner, then processMessageFromBsdk dispatches on the action. An "init" creates an
 * event tracker when trackingMode is "trackEvent", or an AppSdk otherwise, and stores it in one of
 * two maps keyed by payload id. Later "trackEvent" and "ggPM" messages look up the instance by
 * that id, and "timeout" removes and closes it. Instances live in those maps until a timeout, a
 * replacing init or close(), so the owner should call close() when the WebView is done.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenAppSDKJSHandler {


    /**
     * Taken from the runtime class, so a subclass logs under its own name; used both for Log.e
     * fallbacks and as a prefix on messages sent to an AppSdk logger.
     */
    private final String logTag = getClass().getName();
    /**
     * optInUrl and optOutUrl are the two values passed to AppSdk.userOptOut at init, and they are
     * embedded in optInJson and optOutJson for trackers.
     */
    private final String optInUrl = "nielsenappsdk://1";
    private final String optOutUrl = "nielsenappsdk://0";
    /**
     * Event trackers created by trackEvent-mode inits, keyed by payload id; only the trackEvent
     * and timeout actions and close() read it.
     */
    private HashMap<String, NielsenEventTracker> eventTrackers;
    /**
     * AppSdk instances created by other-mode inits, keyed by payload id; ggPM, timeout, getLogger
     * and close() read it.
     */
    private HashMap<String, AppSdk> appSdks;
    /**
     * Parsed fresh on every init, so changes made to the parsed copy never alter this template.
     */
    private String initResponseTemplate = "{\"action\" : \"init-ggPM\"," +
            "\"payload\" : { \"id\" : \"player_id\", \"result\" : \"true\",\"platform\":\"android\"}}";

    /**
     * Skeleton filled by prepareMiscCmdResponse for query replies; its empty values are always
     * overwritten before use.
     */
    private String miscResponseTemplate = "{\"action\" : \"\"," +
            "\"payload\" : { \"id\" : \"\", \"value\" : \"\"}}";
    private String optInJson = "{\"optout\":\"" + optInUrl + "\"}";
    private String optOutJson = "{\"optout\":\"" + optOutUrl + "\"}";
    private Context context;
    /**
     * Compared case-insensitively with "trackEvent" on every init; any other non-null value
     * selects the AppSdk path.
     */
    private String trackingMode;


    /**
     * Keeps callers on the two-argument constructor, which is the only one that allocates both
     * maps.
     */
    private NielsenAppSDKJSHandler() {/* empty block */}

    public NielsenAppSDKJSHandler(Context mcontext, String mode) {
        context = mcontext;
        eventTrackers = new HashMap<>();
        appSdks = new HashMap<>();
        trackingMode = mode;


    }

    /**
     * Handles the legacy appsdk event arrived from BSDK.
     *
     * @param event           event name
     * @param metadata        metadata params
     * @param sdkReference    AppSdk reference
     * @param payload_id      id from JS payload
     *
     */
    private String processLegacyEvent(String event, JSONObject metadata, AppSdk sdkReference, String payload_id) {

        // Stays empty for command events, so only query events and JSON failures return a
        // non-empty string.
        String result = "";

        // Any missing argument returns "" before the switch, so no SDK call is made.
        if (sdkReference == null || event == null || event.isEmpty() || metadata == null) {
            return "";

        }

        // Lower-casing with a fixed locale lets "SetPlayheadPosition" and "setplayheadposition"
        // both match, and it avoids locale-specific case rules.
        String action = event.toLowerCase(Locale.ENGLISH);

        JSONObject metadataJsonObj;

        try {
            switch (action) {


                // Both "stop" and "flush" map to the same stop call.
                case "stop":
                case "flush":

                    sdkReference.stop();
                    break;

                case "staticstart":
                    // getJSONObject throws if param1 is absent or not an object; the catch below
                    // then turns the reply into "false".
                    metadataJsonObj = metadata.getJSONObject("param1");
                    sdkReference.loadMetadata(metadataJsonObj);
                    break;

                case "loadmetadata":
                    metadataJsonObj = metadata.getJSONObject("param1");
                    String str = metadataJsonObj.getString("type");
                    // For content metadata, play is called with an empty object before
                    // loadMetadata, so the instance is playing when the content metadata arrives;
                    // other types only load metadata.
                    if (str.equalsIgnoreCase("content")) {

                        sdkReference.play(new JSONObject());

                    }
                    sdkReference.loadMetadata(metadataJsonObj);
                    break;

                case "setplayheadposition":
                    // getLong accepts a number or a numeric string; a value such as 12.7 is
                    // truncated to 12 by org.json.
                    long pos = metadata.getLong("param1");
                    sdkReference.setPlayheadPosition(pos);
                    break;

                case "sendid3":
                    String id3 = metadata.getString("param1");
                    sdkReference.sendID3(id3);
                    break;

                case "updateott":
                    JSONObject ottJsonData = metadata.getJSONObject("param1");
                    sdkReference.updateOTT(ottJsonData);
                    break;

                case "end":
                    sdkReference.end();
                    break;


                // The boolean status becomes the text "true" or "false" and is wrapped in the misc
                // response JSON under the same action name.
                case "optoutstatus":

                    result = sdkReference.getOptOutStatus() ? "true" : "false";
                    result = prepareMiscCmdResponse("optoutstatus", payload_id, result);
                    break;

                case "demographicid":
                    result = prepareMiscCmdResponse("demographicid", payload_id, sdkReference.getDemographicId());
                    break;

                case "optouturl":
                    result = prepareMiscCmdResponse("optouturl", payload_id, sdkReference.userOptOutURLString());
                    break;

                case "meterversion":
                    result = prepareMiscCmdResponse("meterversion", payload_id, AppSdk.getMeterVersion());
                    break;

                // Unknown events are logged and return "", which the caller passes back unchanged.
                default:
                    logMessage("AppSdk Unknown event " + action, null);
                    result = "";
                    break;
            }

        } catch (JSONException e) {
            // Any JSON failure inside a case returns "false" rather than "", so the script can
            // tell a malformed parameter from an unknown event.
            logMessage("Exception : processAppSdkLegacyEvent() :: " + e.getLocalizedMessage(), null);
            result = "false";
        }

        return result;
    }


    /**
     * Resolves a per-instance logger only through appSdks; ids that belong to event trackers,
     * unknown ids, null and "" all return null, and logMessage then falls back to Log.e.
     */
    Logger getLogger(String payload_id) {
        if (payload_id != null && !payload_id.isEmpty()) {
            if (appSdks.containsKey(payload_id)) {
                AppSdk appSdkRef = appSdks.get(payload_id);
                if (appSdkRef != null) {
                    return appSdkRef.getCore();
                }
            }
        }
        return null;
    }

    /**
     * Method to prepare the response for SDK methods that return a value.
     *
     * @param action     : key in the json
     * @param payload_id : id from JS payload
     * @param result     :Method result response from the SDK
     */
    String prepareMiscCmdResponse(String action, String payload_id, String result) {

        String jsonResponseObjectString = "";

        // A null SDK result yields "" instead of a JSON object with a null value.
        if (result == null)
            return jsonResponseObjectString;
        try {

            // For example, action "optoutstatus", id "p1" and result "true" produce an object
            // whose action is "optoutstatus" and whose payload holds id "p1" and value "true"; an
            // exception leaves the reply as "".
            JSONObject jsonResponseObject = new JSONObject(miscResponseTemplate);
            jsonResponseObject.put("action", action);
            JSONObject responsePayloadObj = jsonResponseObject.getJSONObject("payload");
            responsePayloadObj.put("id", payload_id);
            responsePayloadObj.put("value", result);

            jsonResponseObjectString = jsonResponseObject.toString();
        } catch (Exception e) {
            logMessage("Exception : prepareMiscCmdResponse() :: " + e.getLocalizedMessage(), payload_id);
        }
        return jsonResponseObjectString;
    }

    /**
     * Dispatches one message by its "action" field and returns the reply text; "" means no reply,
     * and an init reply always reports its result as "true" or "false".
     */
    String processMessageFromBsdk(JSONObject jsonobj) {

        String responseString = "";
        JSONObject payloadObj;
        String action = null, payload_id = null;
        if (jsonobj == null) {
            // payload_id is still null at this point, so these early failures always log through
            // Log.e.
            logMessage("Invalid json data received from BSDK", payload_id);
            return responseString;

        }
        if (!jsonobj.has("action")) {
            logMessage(" Invalid action ", getIdFromPayload(jsonobj));
            return responseString;

        }
        if (!jsonobj.has("payload")) {
            logMessage(" Invalid payload ", payload_id);
            return responseString;

        }
        try {

            action = jsonobj.getString("action");

            payloadObj = jsonobj.getJSONObject("payload");

            // An init creates an event tracker only in trackEvent mode; every other mode falls
            // through to the AppSdk init branch below.
            if (action.equalsIgnoreCase("init") && trackingMode.equalsIgnoreCase("trackEvent")) {
                if (!isValidPayload(payloadObj)) {
                    logMessage("Failure to create NielsenEventTracker instance: ", payload_id);
                    return responseString;
                }
                // Safe to read directly because isValidPayload has already confirmed that id is a
                // non-empty string and data is an object.
                payload_id = payloadObj.getString("id");
                JSONObject payloadDataObj = payloadObj.getJSONObject("data");

                // The reply defaults to result "false" and is only rewritten as "true" once a
                // valid tracker exists, so every early exit below still reports failure.
                JSONObject initResponseObj = new JSONObject(initResponseTemplate);
                initResponseObj.put("action", "init-trackEvent");
                JSONObject initResponsePayloadObj = initResponseObj.getJSONObject("payload");
                initResponsePayloadObj.put("id", payload_id);
                initResponsePayloadObj.put("result", "false");
                initResponsePayloadObj.put("platform", "android");
                responseString = initResponseObj.toString();


                // A duplicate id is only logged; the new instance replaces the old one further
                // down.
                if (eventTrackers.containsKey(payload_id)) {
                    logMessage("NielsenEventTracker instance already created with id " + payload_id, payload_id);
                }

                // droidid is read from the payload, while ggParams comes from payload.data; both
                // must be present or no tracker is created.
                if (payloadObj.has("droidid") && payloadDataObj.has("ggParams")) {

                    String droidId = payloadObj.getString("droidid");
                    if (!droidId.isEmpty()) {
                        JSONObject ggParams = payloadDataObj.getJSONObject("ggParams");
                        ggParams.put("apid", droidId);

                        // Here the app id is checked before the debug key is renamed, and an empty
                        // droidid or an invalid id skips creation without a log of its own. The
                        // reply keeps result "false".
                        if (handleBsdkAppId(ggParams)) {
                            handleBsdkDebug(ggParams);

                            String integrationType = handleIntegrationType(payloadObj);
                            if (!integrationType.isEmpty()) {
                                ggParams.put("intType", integrationType);
                            }

                            // The tracker is built from the ggParams object after it has been
                            // edited: "apid" renamed to "appid", the debug key renamed and
                            // "intType" possibly added.
                            NielsenEventTracker tracker = new NielsenEventTracker(context, ggParams, null);

                            // put returns any instance previously stored under this id, and
                            // closing it here keeps a repeated init from leaving the old tracker
                            // open.
                            NielsenEventTracker replaced = eventTrackers.put(payload_id, tracker);
                            if (replaced != null)
                                replaced.close();

                            // An invalid tracker stays in the map, but later trackEvent messages
                            // reject it through their own isValid check.
                            if (tracker.isValid()) {
                                if (ggParams.has("optout")) {
                                    // "true", "1" or "yes" sends optInJson, and "false", "0" or
                                    // "no" sends optOutJson; any other value sends nothing.
                                    String optoutStatus = ggParams.getString("optout").toLowerCase(Locale.ENGLISH);

                                    if (optoutStatus.equalsIgnoreCase("true") || optoutStatus.equalsIgnoreCase("1") || optoutStatus.equalsIgnoreCase("yes")) {
                                        tracker.trackEvent(new JSONObject(optInJson));
                                    } else if (optoutStatus.equalsIgnoreCase("false") || optoutStatus.equalsIgnoreCase("0") || optoutStatus.equalsIgnoreCase("no")) {
                                        tracker.trackEvent(new JSONObject(optOutJson));
                                    }
                                }

                                // Only a valid tracker flips the reply to result "true", whatever
                                // the opt-out value was.
                                initResponsePayloadObj.put("result", "true");
                                responseString = initResponseObj.toString();
                            } else {
                                logMessage("NielsenEventTracker instance is created but it's invalid ", payload_id);
                            }
                        }
                    }

                } else {

                    logMessage("Failure to create NielsenEventTracker instance: ", payload_id);
                }

            } else if (action.equalsIgnoreCase("init")) {
                // The AppSdk path has the same structure as the tracker path, but it returns early
                // on an empty droidid or an invalid app id, and it renames the debug key before
                // validating the app id.
                if (!isValidPayload(payloadObj)) {
                    logMessage("Failure to create AppSdk instance: ", payload_id);
                    return responseString;
                }
                payload_id = payloadObj.getString("id");
                JSONObject payloadDataObj = payloadObj.getJSONObject("data");

                JSONObject initResponseObj = new JSONObject(initResponseTemplate);
                initResponseObj.put("action", "init-ggPM");
                JSONObject initResponsePayloadObj = initResponseObj.getJSONObject("payload");
                initResponsePayloadObj.put("id", payload_id);
                initResponsePayloadObj.put("result", "false");
                initResponsePayloadObj.put("platform", "android");
                responseString = initResponseObj.toString();


                if (appSdks.containsKey(payload_id)) {
                    logMessage("AppSdk instance already created with id " + payload_id, payload_id);
                }

                // A missing droidid or ggParams logs a failure and leaves the reply as result
                // "false".
                if (payloadObj.has("droidid") && payloadDataObj.has("ggParams")) {

                    String droidId = payloadObj.getString("droidid");
                    if (droidId.isEmpty()) {
                        return responseString;
                    }
                    JSONObject ggParams = payloadDataObj.getJSONObject("ggParams");
                    ggParams.put("apid", droidId);

                    // Any "nol_sdkDebug" value is moved to "nol_devDebug" before the constructor
                    // sees ggParams.
                    handleBsdkDebug(ggParams);

                    if (!handleBsdkAppId(ggParams)) {
                        return responseString;
                    }

                    String integrationType = handleIntegrationType(payloadObj);
                    if (!integrationType.isEmpty()) {
                        ggParams.put("intType", integrationType);
                    }

                    AppSdk appSdk = new AppSdk(context, ggParams, null);

                    // As with trackers, a repeated id closes the AppSdk it replaces.
                    AppSdk replaced = appSdks.put(payload_id, appSdk);
                    if (replaced != null)
                        replaced.close();

                    // Opt-out is applied before the validity check, so an AppSdk that turns out
                    // invalid still received its userOptOut call.
                    if (ggParams.has("optout")) {
                        String optoutStatus = ggParams.getString("optout").toLowerCase(Locale.ENGLISH);
                        String optoutMode;

                        if (optoutStatus.equalsIgnoreCase("true") || optoutStatus.equalsIgnoreCase("1") || optoutStatus.equalsIgnoreCase("yes")) {
                            optoutMode = optInUrl;
                            appSdk.userOptOut(optoutMode);
                        } else if (optoutStatus.equalsIgnoreCase("false") || optoutStatus.equalsIgnoreCase("0") || optoutStatus.equalsIgnoreCase("no")) {
                            optoutMode = optOutUrl;
                            appSdk.userOptOut(optoutMode);
                        }
                    }

                    if (appSdk.isValid()) {
                        initResponsePayloadObj.put("result", "true");
                        responseString = initResponseObj.toString();

                    } else {
                        logMessage("AppSdk instance is created but it's invalid ", payload_id);
                    }

                } else {

                    logMessage("Failure to create AppSdk instance: ", payload_id);
                }

            } else if (action.equalsIgnoreCase("trackEvent")) {

                // Invalid payloads return "" without a log here, because isValidPayload logs its
                // own reason.
                if (!isValidPayload(payloadObj)) {
                    return responseString;
                }
                payload_id = payloadObj.getString("id");
                JSONObject payloadDataObj = payloadObj.getJSONObject("data");


                // Only eventTrackers is searched, so an id registered through the AppSdk init
                // branch gets no reply on this action.
                if (!eventTrackers.containsKey(payload_id)) {
                    logMessage("NielsenEventTracker instance not created for id : " + payload_id, payload_id);
                    return responseString;
                }


                NielsenEventTracker tracker = eventTrackers.get(payload_id);

                if (tracker == null || !tracker.isValid()) {
                    logMessage("NielsenEventTracker instance is created but it's invalid ", payload_id);
                    return responseString;
                }

                boolean result = true;
                // getString throws when "event" is missing, so that case reaches the outer catch
                // and the reply is "".
                String event = payloadDataObj.getString("event");
                String legacy_action = event.toLowerCase(Locale.ENGLISH);
                JSONObject metadataObj = new JSONObject();
                // "flush" is sent as a metadata object with event "pause"; every other event needs
                // a param1 object, which is sent as it is.
                if (event.equalsIgnoreCase("flush")) {
                    metadataObj.put("event", "pause");
                } else {
                    metadataObj = payloadDataObj.getJSONObject("param1");
                }

                if (!payloadDataObj.has("event")) {
                    logMessage("NielsenEventTracker Unknown event ", payload_id);
                    return responseString;
                }


                // The four query events return a JSON reply built with prepareMiscCmdResponse; any
                // other event is forwarded to trackEvent and the reply stays "".
                switch (legacy_action) {

                    case "optoutstatus":
                        result = tracker.getOptOutStatus();
                        action = "optoutstatus";
                        responseString = result ? "true" : "false";
                        responseString = prepareMiscCmdResponse(action, payload_id, responseString);
                        break;

                    case "demographicid":
                        responseString = tracker.getDemographicId();
                        responseString = prepareMiscCmdResponse("demographicid", payload_id, responseString);
                        break;

                    case "optouturl":
                        responseString = tracker.userOptOutURLString();
                        responseString = prepareMiscCmdResponse("optouturl", payload_id, responseString);
                        break;

                    case "meterversion":
                        responseString = NielsenEventTracker.getMeterVersion();
                        responseString = prepareMiscCmdResponse("meterversion", payload_id, responseString);
                        break;

                    default:
                        tracker.trackEvent(metadataObj);
                        break;


                }

            } else if (action.equalsIgnoreCase("ggPM")) {
                if (!isValidPayload(payloadObj)) {
                    return responseString;
                }

                payload_id = payloadObj.getString("id");
                JSONObject payloadDataObj = payloadObj.getJSONObject("data");

                // Only appSdks is searched; ids created in trackEvent mode are not found here.
                if (!appSdks.containsKey(payload_id)) {
                    logMessage("AppSdk instance not created for id : " + payload_id, payload_id);
                    return responseString;
                }

                AppSdk appSdkRef = appSdks.get(payload_id);


                if (appSdkRef == null || !appSdkRef.isValid()) {
                    logMessage("AppSdk instance is created but it's invalid ", payload_id);
                    return responseString;
                }
                // The payload data object is passed whole to processLegacyEvent, which reads its
                // "param1" entry for each event.
                String event = payloadDataObj.getString("event");

                if (event == null || event.isEmpty()) {
                    logMessage("AppSdk Unknown event ", payload_id);
                    return responseString;
                }

                // The reply is whatever processLegacyEvent returns: "" for commands, JSON for
                // queries, or "false" on a JSON error.
                responseString = processLegacyEvent(event, payloadDataObj, appSdkRef, payload_id);

            } else if (action.equalsIgnoreCase("timeout")) {
                if (!isValidPayload(payloadObj)) {
                    return responseString;
                }
                // A timeout never produces a reply body; responseString stays "".
                payload_id = payloadObj.getString("id");
                // An id found in both maps is removed only from appSdks. The instance is dropped
                // from the map here and closed.
                if (appSdks.containsKey(payload_id)) {
                    appSdks.remove(payload_id).close();

                    logMessage("Timeout from bsdk hence deactivated AppSdk instance with id :" + payload_id, payload_id);
                } else if (eventTrackers.containsKey(payload_id)) {

                    eventTrackers.remove(payload_id).close();
                    logMessage("Timeout from bsdk hence deactivated NielsenEventTracker instance with id :" + payload_id, payload_id);
                } else {

                    logMessage("AppSdk instance not exist for id :" + payload_id, payload_id);
                }

            } else {
                // Unrecognised actions are logged with the id taken from payload.id, if there is
                // one.
                logMessage("Unknown action : " + action, getIdFromPayload(jsonobj));
                return responseString;
            }

        } catch (JSONException e) {

            // An exception thrown after an init reply has been built, for example when ggParams is
            // not an object, still returns that result-"false" reply, because responseString is
            // not reset.
            logMessage("Exception : : processMessageFromBSDK() :: " + e.getLocalizedMessage(), null);
        }

        return responseString;
    }

    /**
     * Setting log message.
     *
     * @param logmessage log message
     */
    void logMessage(String logmessage, String playerId) {
        // Errors go to the matching AppSdk's logger with level 'E' when the id resolves; otherwise
        // they go to Log.e under logTag.
        Logger logger = getLogger(playerId);
        if (logger != null) {
            logger.log('E', logTag + " :: " + logmessage, new Object[0]);
        } else {
            Log.e(logTag, logmessage);
        }
    }


    /**
     * Validate the payload object form JS.
     */
    boolean isValidPayload(JSONObject payloadObj) {

        // Returns true only when id is a non-empty string and data is a JSON object; a missing or
        // mistyped key throws inside the try and gives false.
        boolean result = false;

        if (payloadObj == null) {

            return result;
        }

        try {

            String payload_id = payloadObj.getString("id");
            JSONObject payloadDataObj = payloadObj.getJSONObject("data");

            if (payload_id == null || payload_id.isEmpty()) {
                logMessage(" Invalid id ", null);
            } else if (payloadDataObj != null && payloadDataObj.keys() != null) {
                result = true;
            } else {
                logMessage(" Invalid data ", payload_id);

            }

        } catch (Exception e) {

            logMessage("Exception : isvalidPayload() :: " + e.getLocalizedMessage(), null);
        }

        return result;
    }


    /**
     * Validates the "apid" value and, on a match, renames it to "appid"; callers put droidid into
     * "apid" just before this call.
     */
    boolean handleBsdkAppId(JSONObject ggParams) {
        boolean result = false;
        if (ggParams == null) {
            return result;
        }

        try {

            String oldValue = ggParams.getString("apid");
            // Matches a P or T, 8 upper-case letters or digits, three groups of a dash and 4 such
            // characters, then a dash and 12 more, 37 characters in all. Lower-case letters fail,
            // and matches() requires the whole string to fit.
            String regex = "([PT])([A-Z0-9]{8})((-([A-Z0-9]{4})){3})-([A-Z0-9]{12})";

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(oldValue);

            if (matcher.matches()) {

                // The key is renamed only on a match; on failure "apid" stays in ggParams and
                // false is returned.
                ggParams.remove("apid");
                ggParams.put("appid", oldValue);
                result = true;
            } else {
                logMessage("Invalid app id passed by BSDK : " + oldValue, null);
            }

        } catch (Exception e) {
            logMessage("Exception : handleBsdkApId() :: " + e.getLocalizedMessage(), null);
        }

        return result;

    }

    /**
     * Clearing the SDK objects.
     *
     */
    public void close() {

        // Each tracker is closed before the map is cleared, so no instance survives close(); later
        // messages for old ids then find nothing.
        if (eventTrackers != null) {
            for (Map.Entry<String, NielsenEventTracker> entry : eventTrackers.entrySet()) {

                NielsenEventTracker value = entry.getValue();
                if (value != null) {
                    value.close();
                }
            }


            eventTrackers.clear();


        }

        if (appSdks != null) {
            // AppSdk instances are released the same way, after the trackers.
            for (Map.Entry<String, AppSdk> entry : appSdks.entrySet()) {

                AppSdk value = entry.getValue();
                if (value != null) {
                    value.close();
                }
            }

            appSdks.clear();

        }
    }

    /**
     * Exposed to page JavaScript by the WebView, and the String it returns is delivered back to
     * the script as the call's result.
     */
    @JavascriptInterface

    public String postMessage(String message) {
        Log.d(logTag, "Received postMessage : " + message);
        String returnMessage = "false";

        // Null, empty or unparsable input, a missing or different owner, and any exception all
        // return "false"; a matched owner returns whatever processMessageFromBsdk gives, which may
        // be "".
        if (message != null && !message.isEmpty()) {
            try {
                JSONObject dataObj = new JSONObject(message);
                // The owner must equal "NielsenAppSDKJSHandler", ignoring case, so messages meant
                // for other handlers on the same bridge are ignored.
                if (dataObj.has("owner") && dataObj.getString("owner").equalsIgnoreCase("NielsenAppSDKJSHandler")) {

                    returnMessage = processMessageFromBsdk(dataObj);

                } else {
                    logMessage("Unknown owner :" + message, getIdFromPayload(dataObj));
                }
            } catch (JSONException e) {
                logMessage("postMessage::JSON serialization message :::" + e.getLocalizedMessage(), null);
            } catch (Exception e) {
                logMessage("Exception :::postMessage : " + e.getLocalizedMessage(), null);
            }
        }
        Log.d(logTag, "Returning response to BSDK :" + returnMessage);
        return returnMessage;
    }

    /**
     * Moves the "nol_sdkDebug" value to "nol_devDebug"; the caller's ggParams object is edited in
     * place.
     */
    void handleBsdkDebug(JSONObject ggParams) {
        if (ggParams == null) {

            return;
        }
        try {

            // getString throws when the key is absent, so an init without the debug key logs an
            // exception here and leaves ggParams unchanged.
            String oldValue = ggParams.getString("nol_sdkDebug");
            ggParams.remove("nol_sdkDebug");
            ggParams.put("nol_devDebug", oldValue);

        } catch (Exception e) {
            logMessage("Exception : handleBsdkDebug() :: " + e.getLocalizedMessage(), null);
        }

    }

    /**
     * fetching the id from json object ie .payload.id.
     *payloadObj payload object
     * return id from BSDK
     */
    String getIdFromPayload(JSONObject payloadObj) {
        // Takes the whole message, not the payload: it returns message.payload.id, or null when
        // the message, the payload or the id is missing.
        String payload_id = null;
        try {
            if (payloadObj == null || !payloadObj.has("payload")) {
                logMessage(" Invalid payload ", null);
                return payload_id;
            }
            JSONObject object = payloadObj.getJSONObject("payload");

            if (object.has("id")) {
                payload_id = object.getString("id");
            }

        } catch (Exception e) {
            logMessage("Exception : getIdFromPlayload() :: " + e.getLocalizedMessage(), null);
        }
        return payload_id;
    }

    /**
     * Reads "intType" from the payload object, not from ggParams, and returns a one-letter code,
     * or "" when the key is absent or unrecognised.
     */
    String handleIntegrationType(JSONObject jsonResponseObject) {

        String integrationType = "";
        if (jsonResponseObject == null) {

            return integrationType;
        }
        try {

            if (jsonResponseObject.has("intType")) {
                String oldValue = jsonResponseObject.getString("intType");

                // "HybridWebview" maps to "h" and "ReactWebview" maps to "w", ignoring case; any
                // other value is logged and yields "", so the caller adds no intType.
                if (oldValue.equalsIgnoreCase("HybridWebview")) {
                    integrationType = "h";
                } else if (oldValue.equalsIgnoreCase("ReactWebview")) {
                    integrationType = "w";
                } else {
                    logMessage(" Invalid integration type passed by BSDK " + oldValue, null);
                }

            }


        } catch (Exception e) {
            logMessage("Exception : handleIntegrationType() :: " + e.getLocalizedMessage(), null);
        }

        return integrationType;

    }
}
