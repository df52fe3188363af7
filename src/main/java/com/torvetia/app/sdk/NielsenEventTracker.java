/*
 * Turns a stream of JSON track events from a player into calls on an AppSdk instance: play, stop,
 * end, metadata loads, playhead updates and ID3 sends. trackEvent stores the event and its
 * playhead and ID3 strings in fields, then dispatches on playState to one handler per state. Each
 * handler compares the incoming content and ad metadata with what was last loaded, picks a
 * runAction code and usually moves playState. runAction is a fall-through switch in which codes 3,
 * 1, 2 and 4 chain, so one call can stop or end, play, load content and ad metadata and set the
 * playhead. The SDK starts with tracking suspended, and close releases it so that later calls fall
 * back to defaults.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.Closeable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state handlers share the fields below without locking. Each trackEvent call overwrites
 * eventData, playheadPosition and id3Data before it dispatches, so events are handled strictly in
 * the order the calls arrive.
 */
public class NielsenEventTracker implements Closeable {

    // 0 idle, 1 content, 2 ad, 3 paused, 4 complete
    private int playState = 0;
    /**
     * Set in the constructor and nulled by close; the public getters check it and return false or
     * an empty string once it is gone.
     */
    private AppSdk sdk = null;
    /**
     * The SDK core, used for logging, the app configuration, the ad-state reset and the JSON
     * helper. trackEvent does nothing while it is null.
     */
    private Logger logger = null;
    /**
     * Refreshed from logger on every trackEvent call. The handlers use it without a null check,
     * which holds only because trackEvent dispatches just when it is non-null.
     */
    private DemographicInfo jsonHelper = null;
    /**
     * The event object of the current trackEvent call; the handlers read its type and metadata
     * from here.
     */
    private JSONObject eventData;
    /**
     * Pulled out of eventData on each playhead event. contentMeta and adMeta hold the incoming
     * values that runAction loads, and staticMeta feeds code 7.
     */
    private JSONObject metadata, contentMeta, adMeta, staticMeta;
    /**
     * Both are read from the current event. A content or ad playhead event is acted on only when
     * at least one of them is non-empty, and playheadPosition must parse as a long in runAction or
     * the playhead update is dropped with a logged exception.
     */
    private String playheadPosition, id3Data;
    /**
     * Passed to every sdk.play call; nothing in this class adds keys to it.
     */
    private JSONObject playPayload = new JSONObject();
    /**
     * The content and ad metadata last handed to sdk.loadMetadata, compared with the incoming
     * metadata to tell new content, a new ad or the same asset apart. Both stay null until first
     * loaded, and code 8 empties loadedAdMeta in place rather than nulling it.
     */
    private JSONObject loadedContentMeta, loadedAdMeta;
    /**
     * Read and cleared by runAction code 3 when shouldStop is true, and if set that one stop call
     * is skipped. Where a handler sets it right before runAction(3, true, ...), that call neither
     * stops nor ends and only the later play, load and playhead steps run.
     */
    private boolean skipNextStop = false;

    /**
     * Constructor
     * 
     * @param aContext
     *            Application context.
     * @param aId
     *            JSON string with the application settings.
     * @param aNotifier
     *            notifier handed to the SDK.
     */
    @Deprecated
    public NielsenEventTracker(Context aContext, String aId, IAppNotifier aNotifier) {

        // Create a new object with newly added key sdkapitype:t as string
        if (null != aId) {
            // If aId does not parse, the error is logged and the SDK still receives the string
            // exactly as the caller passed it.
            try {
                JSONObject jsonObject = new JSONObject(aId);
                // Existing keys are kept; put only adds sdkapitype or replaces a value already
                // stored under that key.
                jsonObject.put("sdkapitype", "t");
                aId = jsonObject.toString();
            } catch (JSONException e) {
                Log.e("NielsenAPPSDK", "Exception occurred while creating NielsenEventTracker instance." + e.getMessage());
            }
        }

        // The SDK is created even for a null or unparseable aId; validity is judged later only by
        // whether this object and its core are non-null.
        sdk = new AppSdk(aContext, aId, aNotifier);
        // Tracking is suspended at once, before any event can reach the SDK through trackEvent.
        sdk.setTrackingSuspended(true);
        // If getCore returns null, isValid reports false and trackEvent ignores every event.
        logger = sdk.getCore();
    }

    /**
     * Constructor
     * 
     * @param aContext
     *            Application context.
     * @param aMap
     *            JSON Object with Key, Value pair specific to the application being
     *            instrumented.
     * @param aNotifier
     *            notifier handed to the SDK.
     */
    public NielsenEventTracker(Context aContext, JSONObject aMap, IAppNotifier aNotifier) {
        // Add key sdkapitype:t to the JSON object
        if (null != aMap) {
            String JSON_ADD_KEY = "sdkapitype";
            try {
                // This writes into the caller's own JSONObject, so the key remains in aMap after
                // construction.
                aMap.put(JSON_ADD_KEY, "t");
            } catch (JSONException e) {
                Log.e("NielsenAPPSDK", "Exception occurred while creating NielsenEventTracker instance." + e.getMessage());
            }
        }

        // Same steps as the string constructor: create the SDK, suspend tracking, then take its
        // core as logger.
        sdk = new AppSdk(aContext, aMap, aNotifier);
        sdk.setTrackingSuspended(true);
        logger = sdk.getCore();

    }

    /**
     * Static passthrough; getMeterVersion uses it to decide whether to write its debug line.
     */
    static boolean isLogLevelEnabled(char level) {
        return AppSdk.isLogLevelEnabled(level);
    }

    /**
     * Retrieve the current SDK version.
     * 
     * @return String with the current SDK version.
     */
    public static String getMeterVersion() {
        // A version of exactly 14 characters gets "t" appended, making 15, and the new value is
        // also pushed to DemographicInfo. A null version or any other length is returned
        // unchanged.
        String version = Logger.getVersion();

        // Append 't' to mark the track API
        if (null != version && version.length() == 14) {
            version = version + "t";
            DemographicInfo.setMeterVersion(version);
        }

        // The debug line prints NONE for a null or empty version.
        if (isLogLevelEnabled('D'))
            Log.d("NielsenAPPSDK", "getMeterVersion API - " + ((null != version && !version.isEmpty()) ? version : "NONE"));

        return version;
    }

    /**
     * Checks if the particular tracker object is valid
     * 
     * @return boolean true or false
     */
    public boolean isValid() {

        EventTrace eventTrace = null;
        // The call is traced only when both the SDK and its tracker exist.
        if (null != sdk) {
            eventTrace = sdk.getTracker();
            if (null != eventTrace)
                eventTrace.traceCall("isValid");
        }

        // True only when both sdk and logger are set, so it turns false after close or when the
        // core was never obtained.
        boolean isValid = ((null != sdk && null != logger) ? true : false);

        if (null != logger)
            logger.log('D', "isValid API - %s ", new Object[] { (isValid ? "TRUE" : "FALSE") });

        return isValid;
    }

    /**
     * Forwards to the SDK; after close it does nothing.
     */
    public void suspend() {

        if (null != sdk)
            sdk.suspend();
    }

    public void appDisableApi(boolean appEnable) {

        // The flag goes to the SDK unchanged; after close the call is dropped.
        if (null != sdk)
            sdk.appDisableApi(appEnable);
    }

    /**
     * Inform the engine that app is in foreground
     * 
     * @param appContext
     *            Context of app
     * 
     */
    public void appInForeground(Context appContext) {

        // Both the SDK and the context must be non-null, otherwise the call is dropped without a
        // log.
        if ((null != sdk) && (null != appContext))
            sdk.appInForeground(appContext);
    }

    /**
     * Inform the engine that app is in background
     * 
     * @param appContext
     *            Context of app
     * 
     */
    public void appInBackground(Context appContext) {

        // Same null rule as appInForeground.
        if ((null != sdk) && (null != appContext))
            sdk.appInBackground(appContext);
    }

    /**
     * Sets the debug level for console logging.
     * 
     * @param aLevel
     *            Level of logging.
     */
    public static void setDebug(char aLevel) {
        // Static, so it works before any tracker exists and applies through AppSdk rather than one
        // instance.
        AppSdk.setDebug(aLevel);
    }

    /**
     * Closes all the services.
     */
    @Override
    public void close() {
        // Only the first call does anything: it closes the SDK and nulls both references.
        // playState and the loaded metadata are left as they were.
        if (null != sdk) {
            sdk.close();
            sdk = null;
            logger = null;
        }
    }

    /**
     * Get the Opt-out status
     * 
     * @return True or False
     */
    public boolean getOptOutStatus() {
        // Reports false once the tracker is closed.
        return ((null != sdk) ? (sdk.getOptOutStatus()) : false);
    }

    /**
     * Get the OPT-OUT URL String
     *
     * @return OptOut URL string.
     */
    public String userOptOutURLString() {
        // Falls back to an empty string after close, as do the other string getters below.
        return ((null != sdk) ? sdk.userOptOutURLString() : "");
    }

    /**
     * Get the application disable flag
     *
     * @return true or false
     */
    public boolean getAppDisable() {
        return ((null != sdk) ? sdk.getAppDisable() : false);
    }

    /**
     * Get the last sdk error that occurred
     *
     * @return error string.
     */
    public String getLastError() {
        return ((null != sdk) ? sdk.getLastError() : "");
    }

    /**
     * Get the last sdk event that occurred
     *
     * @return event string.
     */
    public String getLastEvent() {
        return ((null != sdk) ? sdk.getLastEvent() : "");
    }

    /**
     * Get the device id
     *
     * @return String with Device ID.
     */
    @WorkerThread
    public String getDeviceId() {
        // Annotated for worker threads; after close it returns an empty string without touching
        // the SDK.
        return ((null != sdk) ? sdk.getDeviceId() : "");
    }

    /**
     * Get the nielsen id
     *
     * @return String with Nielsen ID.
     */
    @WorkerThread
    public String getNielsenId() {
        return ((null != sdk) ? sdk.getNielsenId() : "");
    }

    /**
     * Get the nielsen demographic id
     *
     * @return String with Demographic ID.
     */
    @WorkerThread
    public String getDemographicId() {
        return ((null != sdk) ? sdk.getDemographicId() : "");
    }

    /*
     * Returns the video type id based on the provided video type
     *
     */
    int getVideoType(String videoType) {

        // Codes: null gives 8, empty gives 7, "content" 3, "ad" 6, "static" 4, and any other
        // string 8, ignoring case. For example "Ad" gives 6 and "trailer" gives 8; trackEvent
        // treats 7 and 8 as a missing type.
        int type = 8;

        if (null != videoType) {
            if (videoType.isEmpty())
                type = 7;
            else if (videoType.equalsIgnoreCase("content"))
                type = 3;
            else if (videoType.equalsIgnoreCase("ad"))
                type = 6;
            else if (videoType.equalsIgnoreCase("static"))
                type = 4;
        }

        return type;
    }

    /*
     * Returns the integer ad type (preroll, midroll and postroll) from the metadata
     *
     */
    int getAdType(JSONObject adContentMeta) {
        // Result codes are 1 preroll, 2 midroll, 3 postroll and 0 otherwise; the handlers only
        // compare against 3 to spot a postroll.
        int adType = 0;

        // A null or empty object returns 0 without reading any key.
        if (null == adContentMeta || adContentMeta.length() == 0)
            return adType;

        try {
            // A non-empty object without "type" makes getString throw JSONException, which is
            // logged, and 0 is returned. The match ignores case, so "PostRoll" gives 3.
            String type = adContentMeta.getString("type");
            if (type.equalsIgnoreCase("preroll")) {
                adType = 1;
            } else if (type.equalsIgnoreCase("midroll")) {
                adType = 2;
            } else if (type.equalsIgnoreCase("postroll")) {
                adType = 3;
            } else {
                adType = 0;
            }
        } catch (JSONException e) {
            if (null != logger)
                logger.logException(e, 'E', "Exception occurred while fetching ad type from metadata", new Object[0]);
        }

        return adType;
    }

    /*
     * Checks if the loaded ad is of type postroll.
     *
     */
    boolean isPostroll() {
        // Looks at the last loaded ad, not the incoming one; handleAdEvent uses it to route to
        // handlePostrollEvent.
        boolean isPostroll = false;
        // Null, empty or type-less metadata gives false, so once code 8 has emptied loadedAdMeta
        // the ad state goes back to normal ad handling.
        if (null == loadedAdMeta || loadedAdMeta.length() == 0 || !loadedAdMeta.has("type"))
            return isPostroll;

        try {
            String currentAdType = loadedAdMeta.getString("type");
            isPostroll = currentAdType.equalsIgnoreCase("postroll");

        } catch (JSONException e) {
            if (null != logger)
                logger.logException(e, 'E', "Exception occurred while fetching ad type from metadata", new Object[0]);
        }

        return isPostroll;
    }

    /**
     * Fetches the nol_assetid value from the app configuration
     *
     * @return the configured value, or an empty string without configuration
     */
    String getAssetId() {
        // The handlers use the returned value as a key name inside both content metadata objects
        // and compare the strings found under it to decide whether the asset is the same.
        String assetId = "";
        // Any null step on the way to the config section leaves the empty default.
        if (null != logger) {
            AppConfig config = logger.getAppConfig();

            if (null != config) {
                ConfigSection configSection = config.getConfigSection();

                if (null != configSection)
                    assetId = configSection.getValue("nol_assetid");
            }
        }

        return assetId;
    }

    /**
     * In the idle state only playhead events act; pause, complete and any other event are ignored
     * and the state stays 0.
     */
    private void handleIdleEvent(String eventName) {

        try {
            if (eventName.equals("playhead")) {

                // trackEvent has already replaced a missing, empty or unknown type with "content"
                // on playhead events.
                String currentEventType = jsonHelper.getStringValue(eventData, "type");
                if (currentEventType.equals("content")) {
                    // A playhead event with neither a position nor ID3 data is ignored and leaves
                    // the tracker idle.
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        // Update the metadata and start playing
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");

                        // Order is play (code 10), then load content and set the playhead (code 1
                        // falls through 2 and 4), then send ID3 (code 9).
                        runAction(10, false, false, false, false);

                        // Without content metadata, play and ID3 still happen and the state still
                        // becomes content.
                        if (null != contentMeta && contentMeta.length() != 0)
                            runAction(1, false, false, false, true);

                        runAction(9, false, false, false, false);

                        // Set the current State as Content
                        playState = 1;
                    }

                } else if (currentEventType.equals("ad")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");
                        adMeta = jsonHelper.getJsonObject(metadata, "ad");

                        runAction(10, false, false, false, false);

                        // The load needs both content and ad metadata; the ID3 send and the move
                        // to the ad state below run either way.
                        if (null != contentMeta && contentMeta.length() != 0)
                            if (null != adMeta && adMeta.length() != 0)
                                runAction(1, false, false, true, true);
                        runAction(9, false, false, false, false);

                        // Set the current State as Ad
                        playState = 2;

                    }
                } else if (currentEventType.equals("static")) {
                    // Static metadata is loaded without touching playState, here and in every
                    // other state.
                    metadata = jsonHelper.getJsonObject(eventData, "metadata");
                    staticMeta = jsonHelper.getJsonObject(metadata, "static");

                    if (null != staticMeta && staticMeta.length() != 0)
                        runAction(7, false, false, false, true);

                }
            }

        } catch (RuntimeException e) {
            if (null != logger)
                logger.logException(e, 'E', "RuntimeException occured while handling track event idle state", new Object[0]);
        } catch (Exception e) {
            if (null != logger)
                logger.logException(e, 'E', "Exception occured while handling track event idle state", new Object[0]);
        }

    }

    /**
     * Handles playState 1. A playhead event reconciles the incoming metadata with
     * loadedContentMeta; pause stops (code 5) and moves to 3; complete ends (code 6) and moves to
     * 4 unless the event type is static. Any other event changes nothing.
     */
    void handleContentEvent(String eventName) {

        try {
            // Read before branching because the complete check below needs it.
            String currentEventType = jsonHelper.getStringValue(eventData, "type");
            if (eventName.equals("playhead")) {
                // The configured asset key, compared in both metadata objects further down.
                String assetIdForm = getAssetId();

                if (currentEventType.equals("content")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");

                        if (null != contentMeta && contentMeta.length() != 0) {
                            // First content in this session: load it and set the playhead without
                            // another play.
                            if (loadedContentMeta == null) // Previously content data not loaded, load it first
                                runAction(1, false, false, false, true);
                            else {
                                // Entered directly at code 4, so only the playhead is updated; the
                                // flags are read only in codes 3, 1 and 2.
                                if (!jsonHelper.isEqual(loadedContentMeta, contentMeta)) { // another content data is loaded
                                                                                           // previously
                                    runAction(4, false, false, false, true);
                                } else { // check if asset id is same
                                    // Same content and same asset value: skipNextStop makes code 3
                                    // skip the stop and clear the flag, then content is reloaded
                                    // and the playhead set. With another asset value the path is
                                    // the same except that play runs before the reload.
                                    if ((null != loadedContentMeta && loadedContentMeta.length() != 0)
                                            && jsonHelper.getStringValue(loadedContentMeta, assetIdForm).equals(jsonHelper.getStringValue(contentMeta, assetIdForm))) {
                                        skipNextStop = true;
                                        runAction(3, true, false, false, true);
                                    } else {
                                        skipNextStop = true;
                                        runAction(3, true, true, false, true);
                                    }
                                }

                            }

                        }
                        // ID3 is sent whenever a position or ID3 data exists, even if no metadata
                        // was loaded.
                        runAction(9, false, false, false, false);
                    }
                } else if (currentEventType.equals("ad")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");
                        adMeta = jsonHelper.getJsonObject(metadata, "ad");

                        // Content and ad metadata must both be non-empty for any load.
                        if (null != contentMeta && contentMeta.length() != 0 && (null != adMeta && adMeta.length() != 0)) {
                            if (loadedContentMeta == null) // Previously content data not loaded, load it first
                                runAction(1, false, false, true, true);
                            else {
                                // Changed content: an incoming postroll first ends the session
                                // with code 6. Code 2 then loads the ad metadata and sets the
                                // playhead; starting at 2 skips the content load of code 1.
                                if (!jsonHelper.isEqual(loadedContentMeta, contentMeta)) {
                                    // close postroll
                                    if (getAdType(adMeta) == 3)
                                        runAction(6, false, false, false, false);

                                    runAction(2, false, false, true, true);
                                } else { // check if asset id is same

                                    if ((null != loadedContentMeta && loadedContentMeta.length() != 0)
                                            && jsonHelper.getStringValue(loadedContentMeta, assetIdForm).equals(jsonHelper.getStringValue(contentMeta, assetIdForm))) {
                                        // Same content: the skip flag suppresses the stop, then
                                        // content and ad are loaded; with another asset value play
                                        // runs before the loads.
                                        skipNextStop = true;
                                        runAction(3, true, false, true, true);

                                    } else {
                                        skipNextStop = true;
                                        runAction(3, true, true, true, true);
                                    }

                                }

                            }
                        }

                        runAction(9, false, false, false, false);
                        // The state becomes ad even when the metadata was incomplete and nothing
                        // was loaded.
                        playState = 2;
                    }

                } else if (currentEventType.equals("static")) {
                    metadata = jsonHelper.getJsonObject(eventData, "metadata");
                    staticMeta = jsonHelper.getJsonObject(metadata, "static");

                    if (null != staticMeta && staticMeta.length() != 0) {
                        // Static metadata is loaded without a state change.
                        runAction(7, false, false, false, true);
                    }
                }
            } else if (eventName.equals("pause")) {
                // Handle Pause Event when in Content State
                runAction(5, false, false, false, true);
                // Set the current state as Paused
                playState = 3;
            } else if (eventName.equals("complete") && !currentEventType.equals("static")) {
                // complete the session
                runAction(6, false, false, false, true);
                // Set the current state as Complete
                playState = 4;
            }

        } catch (RuntimeException e) {
            if (null != logger)
                logger.logException(e, 'E', "RuntimeException occurred while handling track event content state", new Object[0]);
        } catch (Exception e) {
            if (null != logger)
                logger.logException(e, 'E', "Exception occurred while handling track event content state", new Object[0]);
        }
    }

    /**
     * Codes 3, 1 and 2 fall through, ending at 4: 3 stops or ends, 1 may play and load content, 2
     * may load the ad, and 4 sets the playhead. Codes 5 stop, 6 end, 7 load static, 8 reset ad
     * state, 9 send ID3, 10 play; an unknown code does nothing. For example runAction(3, false,
     * true, true, true) ends, plays, loads content, loads the ad and sets the playhead.
     */
    void runAction(int actionType, boolean shouldStop, boolean shouldPlay, boolean shouldLoadAdMeta, boolean shouldLoadContentMeta) {

        try {
            switch (actionType) {
                // No break: stopping or ending is always followed by the steps of 1, 2 and 4.
                case 3:
                    // Stop first (unless the next stop is to be skipped) or end the session
                    if (shouldStop) {
                        // The skip flag is consumed by this one call whether or not it was set.
                        if (!skipNextStop)
                            sdk.stop();
                        skipNextStop = false;
                    } else {
                        // Without shouldStop, code 3 ends the session instead, so it ends, stops
                        // or skips but never does neither unless the skip flag was set.
                        sdk.end();
                    }

                case 1:
                    // Do we need to play too?
                    if (shouldPlay) {
                        sdk.play(playPayload);
                    }

                    // Load Content?
                    if (shouldLoadContentMeta) {
                        sdk.loadMetadata(contentMeta);
                        // This keeps a reference to the object inside the current event rather
                        // than a copy, and later comparisons use it.
                        loadedContentMeta = contentMeta;
                    }

                // Reached by fall-through from 3 or 1, or entered directly; only the ad flag is
                // read here.
                case 2:
                    if (shouldLoadAdMeta) {
                        sdk.loadMetadata(adMeta);
                        loadedAdMeta = adMeta;
                    }

                case 4:
                    // Update playhead position
                    if (null != playheadPosition && !playheadPosition.isEmpty()) {
                        // parseLong throws for text such as "12.5" or a value outside the long
                        // range; the catch below logs it and no playhead is sent. "125" sets 125.
                        long playhead = Long.parseLong(playheadPosition);
                        sdk.setPlayheadPosition(playhead);
                    }
                    break;

                case 5:
                    sdk.stop();
                    break;

                case 6:
                    sdk.end();
                    break;

                case 7:
                    sdk.loadMetadata(staticMeta);
                    break;

                case 8:

                    // Code 8 resets the core's ad state before the loaded ad metadata is cleared.
                    if (null != logger)
                        logger.resetAdState();

                    // Remove any Ads meta still loaded
                    if (null != loadedAdMeta) {
                        // Removes the first key of a fresh iterator on each pass until the object
                        // is empty. The object stays non-null with length 0, and when it is the
                        // same object as adMeta that one is emptied too.
                        Iterator<String> keyList = loadedAdMeta.keys();
                        while (keyList.hasNext() && loadedAdMeta.length() > 0) {
                            loadedAdMeta.remove(loadedAdMeta.keys().next());
                        }
                    }

                    break;

                case 9:
                    // ID3 is sent only when the current event carried non-empty ID3 data.
                    if (null != id3Data && !id3Data.isEmpty())
                        sdk.sendID3(id3Data);
                    break;

                case 10:
                    // Code 10 plays with the shared payload and does nothing else.
                    sdk.play(playPayload);
                    break;

            }
        } catch (Exception e) {
            // Any exception, including a null sdk after close, is logged with the idle-state
            // message, whichever handler made the call.
            if (null != logger)
                logger.logException(e, 'E', "Exception occurred while handling track event idle state", new Object[0]);
        }
    }

    /**
     * Handles playState 2. While the last loaded ad is a postroll, every event goes to
     * handlePostrollEvent. Otherwise playhead events reconcile the metadata, pause and adStop move
     * to 3, complete moves to 4, and any other event is ignored.
     */
    void handleAdEvent(String eventName) {

        try {
            String currentEventType = jsonHelper.getStringValue(eventData, "type");

            if (isPostroll()) {
                // Postroll ad is handled separately
                handlePostrollEvent(eventName);
            } else if (eventName.equals("playhead")) {
                // The configured asset key, compared in both content metadata objects below.
                String assetIdForm = getAssetId();

                if (currentEventType.equals("content")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");

                        if (null != contentMeta && contentMeta.length() != 0) {

                            // Content after an ad: with nothing loaded, or the same asset value,
                            // content is reloaded without play. Otherwise, including a non-null
                            // but empty loadedContentMeta, code 3 ends the session, plays and
                            // loads the new content.
                            if (null == loadedContentMeta || (loadedContentMeta.length() != 0
                                    && jsonHelper.getStringValue(loadedContentMeta, assetIdForm).equals(jsonHelper.getStringValue(contentMeta, assetIdForm))))
                                runAction(1, false, false, false, true);
                            else
                                // Resume with new Content Load
                                runAction(3, false, true, false, true);

                        }

                        runAction(9, false, false, false, false);
                        // The state becomes content even without usable metadata.
                        playState = 1;
                    }

                } else if (currentEventType.equals("ad")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");
                        adMeta = jsonHelper.getJsonObject(metadata, "ad");

                        if (null != contentMeta && contentMeta.length() != 0 && (null != adMeta && adMeta.length() != 0)) {

                            // If either loaded object is still null, both are loaded and the
                            // playhead set.
                            if (null == loadedContentMeta || null == loadedAdMeta) // Previously content/ad data not loaded,
                                                                                   // load it
                                // first
                                runAction(1, false, false, true, true);
                            else {
                                // New content and new ad: code 4 updates only the playhead.
                                if (!jsonHelper.isEqual(loadedContentMeta, contentMeta) && !jsonHelper.isEqual(loadedAdMeta, adMeta)) {
                                    // New Content and New Ad
                                    runAction(4, false, false, false, true);

                                } else if (!jsonHelper.isEqual(loadedContentMeta, contentMeta) && jsonHelper.isEqual(loadedAdMeta, adMeta)) {
                                    // New Content
                                    // Existing Ad

                                    if (getAdType(adMeta) == 3) { // postroll
                                        // A postroll with new content: code 5 stops, then code 3
                                        // ends the session, loads the ad and sets the playhead.
                                        // The content flag is false, so the content is not
                                        // reloaded.
                                        runAction(5, false, false, false, false);
                                        runAction(3, false, false, true, false);

                                    } else { // other than postroll

                                        // A non-postroll with new content: code 3 stops, loads the
                                        // ad and sets the playhead, leaving the content unloaded.
                                        runAction(3, true, false, true, false);

                                    }

                                } else if ((jsonHelper.isEqual(loadedContentMeta, contentMeta) && loadedContentMeta.length() != 0)
                                        && jsonHelper.getStringValue(loadedContentMeta, assetIdForm).equals(jsonHelper.getStringValue(contentMeta, assetIdForm))) {
                                    // Existing Content with the same asset id

                                    skipNextStop = true;
                                    // Same content and same asset value: the stop is skipped, then
                                    // content and ad are reloaded and the playhead set.
                                    runAction(3, true, false, true, true);
                                } else {
                                    // Existing Content with another asset id

                                    runAction(3, false, true, true, true);
                                }

                            }
                        }

                        // ID3 is sent for every ad playhead event that had a position or ID3 data;
                        // playState stays 2.
                        runAction(9, false, false, false, false);

                    }
                } else if (currentEventType.equals("static")) {
                    metadata = jsonHelper.getJsonObject(eventData, "metadata");
                    staticMeta = jsonHelper.getJsonObject(metadata, "static");

                    if (null != staticMeta && staticMeta.length() != 0) {
                        runAction(7, false, false, false, true);

                    }
                }
            } else {
                // Pause stops the session, and adStop resets the ad state and empties
                // loadedAdMeta; both reach the shared move to state 3 below.
                if (eventName.equals("pause")) {
                    // Handle Pause Event when in Ad State
                    runAction(5, false, false, false, true);
                } else if (eventName.equals("complete") && !currentEventType.equals("static")) {
                    // complete the session
                    runAction(6, false, false, false, true);

                    // Set the current state as Complete
                    playState = 4;
                    // Returns early so that the shared move to state 3 does not undo the complete
                    // state.
                    return;
                } else if (eventName.equals("adStop")) {
                    runAction(8, false, false, false, false);
                } else {
                    // Any other event leaves playState unchanged.
                    return; // Ignore
                }

                // Current Paused
                playState = 3;
            }
        } catch (RuntimeException e) {
            if (null != logger)
                logger.logException(e, 'E', "RuntimeException occurred while handling track event ad state", new Object[0]);
        } catch (Exception e) {
            if (null != logger)
                logger.logException(e, 'E', "Exception occurred while handling track event ad state", new Object[0]);
        }
    }

    /**
     * Handles playState 3. Only playhead events and complete (for a non-static type) act; pause
     * and adStop are ignored here.
     */
    void handlePausedEvent(String eventName) {

        try {
            String currentEventType = jsonHelper.getStringValue(eventData, "type");
            if (eventName.equals("playhead")) {
                String assetIdForm = getAssetId();

                if (currentEventType.equals("content")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");

                        if (null != contentMeta && contentMeta.length() != 0) {

                            // No play and a plain content load when nothing is loaded, the content
                            // differs, or the asset value matches. Play followed by the load
                            // happens only for equal content whose asset value differs or whose
                            // loaded copy is empty. Code 1 never stops or ends.
                            if ((null == loadedContentMeta || jsonHelper.isEqual(loadedContentMeta, contentMeta) == false)
                                    || ((null != loadedContentMeta && loadedContentMeta.length() != 0)
                                            && jsonHelper.getStringValue(loadedContentMeta, assetIdForm).equals(jsonHelper.getStringValue(contentMeta, assetIdForm))))
                                runAction(1, false, false, false, true);

                            else
                                runAction(1, false, true, false, true);

                        }

                        // The ID3 send and the move to content happen even when nothing was
                        // loaded.
                        runAction(9, false, false, false, false);

                        // Set the current State as Content
                        playState = 1;
                    }
                } else if (currentEventType.equals("ad")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");
                        adMeta = jsonHelper.getJsonObject(metadata, "ad");

                        if (null != contentMeta && contentMeta.length() != 0 && (null != adMeta && adMeta.length() != 0)) {

                            // Nothing is loaded
                            if (null == loadedContentMeta) // content not loaded, so load all

                                runAction(1, false, false, true, true);

                            else {

                                // New content: code 2 loads the ad and sets the playhead only when
                                // no ad is loaded or the loaded one equals the incoming one.
                                // Otherwise nothing is loaded and only ID3 is sent.
                                if (!jsonHelper.isEqual(loadedContentMeta, contentMeta)) {
                                    // New content
                                    if (null == loadedAdMeta || jsonHelper.isEqual(adMeta, loadedAdMeta))
                                        runAction(2, false, false, true, true);

                                } else { // Same content

                                    // Same content: the same asset value loads content and ad
                                    // without play, and another asset value plays first.
                                    if ((null != loadedContentMeta && loadedContentMeta.length() != 0)
                                            && jsonHelper.getStringValue(loadedContentMeta, assetIdForm).equals(jsonHelper.getStringValue(contentMeta, assetIdForm))) {
                                        runAction(1, false, false, true, true);
                                    } else {
                                        runAction(1, false, true, true, true);
                                    }
                                }
                            }
                        }

                        // The state becomes ad on every path through this branch.
                        runAction(9, false, false, false, false);

                        // Set the current State as Ad
                        playState = 2;
                    }
                } else if (currentEventType.equals("static")) {
                    metadata = jsonHelper.getJsonObject(eventData, "metadata");
                    staticMeta = jsonHelper.getJsonObject(metadata, "static");

                    if (null != staticMeta && staticMeta.length() != 0) {
                        // Static metadata is loaded without a state change.
                        runAction(7, false, false, false, true);
                    }
                }
            } else if (eventName.equals("complete") && !currentEventType.equals("static")) {
                // complete the session
                runAction(6, false, false, false, true);

                // Set the current state as Complete
                playState = 4;
            }

        } catch (RuntimeException e) {
            if (null != logger)
                logger.logException(e, 'E', "RuntimeException occurred while handling track event paused state", new Object[0]);
        } catch (Exception e) {
            if (null != logger)
                logger.logException(e, 'E', "Exception occurred while handling track event paused state", new Object[0]);
        }
    }

    /**
     * Reached only from the ad state while the last loaded ad is a postroll. Pause, complete and
     * adStop all move to state 4 here; any other non-playhead event is ignored.
     */
    void handlePostrollEvent(String eventName) {

        try {
            String currentEventType = jsonHelper.getStringValue(eventData, "type");
            if (eventName.equals("playhead")) {
                String assetIdForm = getAssetId();

                if (currentEventType.equals("content")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");

                        if (null != contentMeta && contentMeta.length() != 0) {
                            // Content after a postroll: code 3 stops, plays, loads the content and
                            // sets the playhead.
                            runAction(3, true, true, false, true);

                        }

                        runAction(9, false, false, false, false);

                        // Set the current State as Content
                        playState = 1;
                    }
                } else if (currentEventType.equals("ad")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");
                        adMeta = jsonHelper.getJsonObject(metadata, "ad");

                        if (null != contentMeta && contentMeta.length() != 0 && (null != adMeta && adMeta.length() != 0)) {

                            // If content or ad metadata was never loaded, nothing is loaded on
                            // this path; ID3 is still sent and the state stays 2.
                            if (null != loadedContentMeta && null != loadedAdMeta) {
                                // Both changed: only the playhead is updated. Only the content
                                // changed: code 3 stops, loads the ad and sets the playhead.
                                // Content unchanged: the asset value check below decides, and only
                                // that branch sets the state to ad.
                                if (!jsonHelper.isEqual(loadedContentMeta, contentMeta) && !jsonHelper.isEqual(loadedAdMeta, adMeta)) {
                                    // New Content and New Ad
                                    runAction(4, false, false, false, true);
                                } else if (!jsonHelper.isEqual(loadedContentMeta, contentMeta) && jsonHelper.isEqual(loadedAdMeta, adMeta)) {
                                    // New Content
                                    // Existing Ad
                                    runAction(3, true, false, true, false);
                                } else if (jsonHelper.isEqual(loadedContentMeta, contentMeta)) {

                                    // Existing Content
                                    if (jsonHelper.getStringValue(loadedContentMeta, assetIdForm).equals(jsonHelper.getStringValue(contentMeta, assetIdForm))) { // check if asset id is same
                                        // Same asset value: content and ad are reloaded without
                                        // play or stop.
                                        runAction(1, false, false, true, true);

                                    } else {

                                        // Another asset value with an incoming postroll: code 5
                                        // stops, then code 3 ends, plays and loads both. Any other
                                        // ad type stops, plays and loads both.
                                        if (getAdType(adMeta) == 3) { // stop the postroll ad
                                            runAction(5, false, false, false, false);
                                            runAction(3, false, true, true, true);
                                        } else
                                            runAction(3, true, true, true, true);
                                    }

                                    // Set the current State as Ad
                                    playState = 2;
                                }

                            }
                        }

                        // ID3 is sent even when no metadata case matched.
                        runAction(9, false, false, false, false);
                    }

                } else if (currentEventType.equals("static")) {
                    metadata = jsonHelper.getJsonObject(eventData, "metadata");
                    staticMeta = jsonHelper.getJsonObject(metadata, "static");

                    if (null != staticMeta && staticMeta.length() != 0) {
                        // Static metadata is loaded without a state change.
                        runAction(7, false, false, false, true);
                    }
                }
            } else {
                // Unlike the ad state, pause here moves to the complete state, as do complete and
                // adStop below.
                if (eventName.equals("pause")) {
                    // Handle Pause Event when in Postroll State
                    runAction(5, false, false, false, true);
                } else if (eventName.equals("complete") && !currentEventType.equals("static")) {
                    // complete the session
                    runAction(6, false, false, false, true);

                } else if (eventName.equals("adStop")) {
                    runAction(8, false, false, false, false);
                } else {
                    // Other events return before the state change.
                    return; // Ignore
                }

                // Set the current state as Complete
                playState = 4;
            }
        } catch (RuntimeException e) {
            if (null != logger)
                logger.logException(e, 'E', "RuntimeException occurred while handling track event postrollad state", new Object[0]);
        } catch (Exception e) {
            if (null != logger)
                logger.logException(e, 'E', "Exception occurred while handling track event postrollad state", new Object[0]);
        }
    }

    /**
     * Handles the completed state.
     * 
     * @param eventName
     *            Event Type
     */
    private void handleCompletedEvent(String eventName) {

        // In the complete state only playhead events act; pause, complete and adStop are ignored.
        try {
            if (eventName.equals("playhead")) {

                String currentEventType = jsonHelper.getStringValue(eventData, "type");
                String assetIdForm = getAssetId();
                if (currentEventType.equals("content")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        // Update the metadata and start playing again
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");

                        // Restarts like the idle state: play, load content if present, send ID3,
                        // then become content.
                        runAction(10, false, false, false, false);
                        if (null != contentMeta && contentMeta.length() != 0)
                            runAction(1, false, false, false, true);

                        runAction(9, false, false, false, false);

                        // Set the current State as Content
                        playState = 1;
                    }
                } else if (currentEventType.equals("ad")) {
                    if ((null != playheadPosition && !playheadPosition.isEmpty()) || (null != id3Data && !id3Data.isEmpty())) {
                        metadata = jsonHelper.getJsonObject(eventData, "metadata");
                        contentMeta = jsonHelper.getJsonObject(metadata, "content");
                        adMeta = jsonHelper.getJsonObject(metadata, "ad");

                        if (null != contentMeta && contentMeta.length() != 0 && (null != adMeta && adMeta.length() != 0)) {

                            // With no content loaded yet, nothing is loaded, but ID3 and the move
                            // to the ad state still happen.
                            if (null != loadedContentMeta) {
                                if (!jsonHelper.isEqual(loadedContentMeta, contentMeta)) {
                                    // A postroll with changed content loads the ad through code 2
                                    // only when no other ad is loaded, skipping the content load.
                                    // Any other ad type plays and then loads both.
                                    if (getAdType(adMeta) == 3) {
                                        // postroll: load only if no other ad is loaded
                                        if (null == loadedAdMeta || jsonHelper.isEqual(adMeta, loadedAdMeta))
                                            runAction(2, false, false, true, true);
                                    } else {
                                        runAction(1, false, true, true, true);
                                    }
                                } else if (jsonHelper.getStringValue(loadedContentMeta, assetIdForm).equals(jsonHelper.getStringValue(contentMeta, assetIdForm))) {
                                    // same asset, just update the metadata
                                    runAction(1, false, false, true, true);
                                } else {
                                    // different asset, play with the new metadata
                                    runAction(1, false, true, true, true);
                                }
                            }
                        }

                        runAction(9, false, false, false, false);

                        // Set the current State as Ad
                        playState = 2;
                    }
                } else if (currentEventType.equals("static")) {
                    metadata = jsonHelper.getJsonObject(eventData, "metadata");
                    staticMeta = jsonHelper.getJsonObject(metadata, "static");

                    if (null != staticMeta && staticMeta.length() != 0) {
                        // Static metadata is loaded without a state change.
                        runAction(7, false, false, false, true);

                    }

                }

            }
        } catch (RuntimeException e) {
            if (null != logger)
                logger.logException(e, 'E', "RuntimeException occurred while handling track event completed state", new Object[0]);
        } catch (Exception e) {
            if (null != logger)
                logger.logException(e, 'E', "Exception occurred while handling track event completed state", new Object[0]);
        }

    }

    /**
     * Handles a track event.
     * 
     * @param jsonObject
     *            event data
     */

    public void trackEvent(JSONObject jsonObject) {

        String eventCommand = null;
        // A null event, a closed tracker or a missing core makes the call a silent no-op.
        if (null != jsonObject && null != sdk && null != logger) {
            EventTrace eventTrace = sdk.getTracker();
            if (null != eventTrace)
                eventTrace.traceCallWithData("trackEvent", jsonObject);
            logger.log('I', "trackEvent Called: %s ", new Object[] { jsonObject.toString() });
            // Fetched on every call; when it is null, nothing is processed, not even opt-out or
            // ottData.
            jsonHelper = logger.getDemographicInfo();

            if (null != jsonHelper) {
                eventCommand = jsonHelper.getStringValue(jsonObject, "event");

                int currentEventType = getVideoType(jsonHelper.getStringValue(jsonObject, "type"));

                // This test ignores case, but the handlers compare event names exactly, so only
                // "playhead" in lower case reaches their playhead branches.
                if ((null != eventCommand && !eventCommand.isEmpty()) && eventCommand.equalsIgnoreCase("playhead")) {
                    // Codes 7 and 8 mean an empty, missing or unknown type. For example
                    // {"event":"playhead","type":"trailer"} is rewritten to type "content" in the
                    // caller's own object before dispatch.
                    if (currentEventType == 8 || currentEventType == 7) {
                        // Missing, empty or invalid video type on a playhead event is treated as content
                        try {
                            jsonObject.put("type", "content");
                            logger.log('W',
                                    "No video type passed or video type value is empty or it's invalid ! SDK will consider the video type as content.",
                                    new Object[0]);
                        } catch (Exception e) {
                            logger.logException(e, 'E', "Exception occurred while inserting default type in JSON data.", new Object[0]);
                        }
                    }
                }

                // Is user trying to turn optout on/off?
                String optOut = jsonHelper.getStringValue(jsonObject, "optout");
                // Opt-out is applied on any event that carries it, even one with no event command.
                if (null != optOut && !optOut.isEmpty()) {
                    sdk.userOptOut(optOut);
                }

                // Send any ott data to AppSdk
                JSONObject aOttJson = jsonHelper.getJsonObject(jsonObject, "ottData");
                // ottData is forwarded only when it is a non-empty object, independent of the
                // playback state.
                if (null != aOttJson && aOttJson.length() != 0)
                    sdk.updateOTT(aOttJson);

                // Handle track event
                if (null != eventCommand && !eventCommand.isEmpty()) {

                    // Stored before dispatch because the handlers read the event, playhead and ID3
                    // values from fields. They are refreshed on every event, so values from the
                    // previous event are overwritten.
                    eventData = jsonObject;
                    playheadPosition = jsonHelper.getStringValue(jsonObject, "playheadPosition");
                    id3Data = jsonHelper.getStringValue(eventData, "id3Data");

                    // There is no default branch; in the shown code playState only ever holds 0 to
                    // 4.
                    switch (playState) {
                        case 0:
                            handleIdleEvent(eventCommand);
                            break;
                        case 1:
                            handleContentEvent(eventCommand);
                            break;
                        case 2:
                            handleAdEvent(eventCommand);
                            break;
                        case 3:
                            handlePausedEvent(eventCommand);
                            break;
                        case 4:
                            handleCompletedEvent(eventCommand);
                            break;
                    }
                }
            }

        }
    }

}
