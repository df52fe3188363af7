package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppVriVideoStartProcessor
 * VRI driven controller for external playhead driven montitoring
 *
 */
class AppVriVideoStartProcessor extends AppProcessor 
{

	private long lastPlayhead = 0;
	private boolean firstPlayhead = true;
	private boolean contentResumed = false;
	
	/**
	 * Creates the VRI processor
	 * @param uniqueId (pass the unique ID of this processor)
	 * @param dictionary (data dictionary used to resolve metadata and pings)
	 * @param stationIdChecker (Callback interface to fetch the station id)
     * @param timeShiftChecker (Callback interface to fetch the time shift buffer value returned from VideoEngine)
     * @param logger (pass from the main module to log any message)
	 */
	public AppVriVideoStartProcessor(int uniqueId, ConfigSection dictionary, AppDataRequestStationId stationIdChecker
			, AppDataRequestTimeShiftValue timeShiftChecker, Logger logger)
	{
		super(uniqueId, 9, 0, dictionary, stationIdChecker, timeShiftChecker, logger);
	}

	
	/**
	 * Get the metadata keys for this processor
	 * @return list of data dictionary keys
	 */
	private List<String> getMetadataKeys(int videoType)
	{
		List<String> keys = new ArrayList<String>();
		// Types 6 and 4 get no keys, so nothing is attached for resolving.
		if(null != dictionary && videoType != 6 && videoType != 4)
		{
			// Collect the dictionary keys
			keys.add(this.dictionary.getString("nol_programId"));			
			keys.add(this.dictionary.getString("nol_tvStationId"));
			keys.add(this.dictionary.getString("nol_length"));
			keys.add(this.dictionary.getString("nol_vidtype"));
			keys.add(this.dictionary.getString("nol_assetid"));
			keys.add(this.dictionary.getString("nol_isFullEpisode"));
			keys.add(this.dictionary.getString("nol_title"));
			keys.add(this.dictionary.getString("nol_airDate"));
			keys.add(this.dictionary.getString("nol_adLoadType"));
			keys.add(this.dictionary.getString("nol_category"));
		}
		return keys;
	}
	
    /*!
	 \fn sendStartPing(long timestamp, long videoPlayhead)
     \brief Send start ping
     \param [in] long timeStamp event timestamp.
     \param [in]  videoPlayhead current video playhead.
     \return none
     */
	void sendStartPing(long timestamp, long videoPlayhead)
	{  
		if(null == this.playerHandle || null == this.dictionary)
			return;
		String key, ping;
		Map<String, String> ins;
		
		//send start ping event
		ins = new HashMap<String, String>();
		ins.put("nol_vriEvent", "start");
		if(null != demographics)
		{
			ins.put("nol_random", demographics.getRandom());
			String id = "optout";
			// When opted out, both uid and IDFA are sent as "optout", while the random value is
			// still sent.
			if(!Settings.isOptedOut())
			{
				ins.put("nol_uid", demographics.getUid());
				id = demographics.getIdfa(false);
			}
			else
			{
				ins.put("nol_uid", "optout");
			}
			ins.put("nol_vriIDFA", id);
		}
		
		// Playheads of 0 and 1 are both reported as position "0", matching the restart check in
		// updatePlayhead.
		ins.put("nol_currPos", ((0 == videoPlayhead) || (1 == videoPlayhead)) ? "0" : String.valueOf(videoPlayhead));
		
		// Event fields are merged into the dictionary before rendering, so the ping format can
		// resolve them. They stay there for later pings.
		this.dictionary.putAll(ins);
		ping = this.buildPing();
        // An empty ping means upload was blocked or the render produced nothing, so no event is
        // tracked.
        if(false == ping.isEmpty() && null != eventTrace)
        {
            key = this.buildIdentifier(this.dictionary, this.playerHandle);
            this.eventTrace.track(1, this.trackerId, 4, timestamp, ping, key, null);
        }
        
        // The task runs even when the ping is blocked or empty.
        if(null != this.task)
		    task.execute();
	}
	
	
    /*!
	 \fn storeMetadata(JSONObject metadata, String assetId)
     \brief Parse input metadata
     \param [in] JSONObject metadata metadata information in JSONObject format.
     \param [in]  string assetId video type of the current metadata
     \return none
     */
	void storeMetadata(JSONObject metadata, String assetId)
	{
		if(null != this.dictionary)
		{
			int videoType = resolveType(assetId);
			// Only content metadata (type 3) is stored. Valid metadata first resets the dictionary
			// so values from the previous asset do not carry over.
			if(videoType == 3)
			{
				// If valid metadata, then reset dictionary values
				if(true == isValidMetadata(metadata))
					reset();
				
				this.dictionary.store(metadata);
			}
		}
		else
			this.logger.log('E', "Failed to store metadata to dictionary due to missing data dictionary object");
	}

    /*!
     \fn isValid(AppProcessorData data)
     \brief Accepts any data to process
     \param [in] AppProcessorData data data to process.
     \return boolean always true
     */
	@Override
	boolean isValid(ProcessorData data)
	{
		return true;
	}
	
    /*!
     \fn execute(AppProcessorData data)
     \brief Process data
     \param [in] AppProcessorData data data to process.
     \return boolean true for API data, false otherwise
     */
	@Override
	boolean execute(ProcessorData data)
	{
		// Only type 0 returns true. All other types, including failures, return false.
		boolean retVal = false;
		// Verify null data
		if(null == data)
		{
			logger.log('E', "Received null AppProcessorData on execute");
			return retVal;
		}

		if(null == dictionary)
		{
			logger.log('E', "(%s) There is no data dictionary object", label);
			return retVal;
		}
		// 18 is the name index logged if getType itself throws.
		int dataType = 18;
		try
		{
			dataType = data.getType();
			switch(dataType)
			{
				case 0:
				{
					// Nothing to do right now
					return true;
				}
				case 1:
				{
					startSession(data);
					break;
				}
				case 2:
				case 3:
				case 6:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 17:
				{
					break;
				}
				case 4:
				{
					updatePlayhead(data);
					break;
				}
				case 5:
				{
					loadMetadata(data);
					break;
				}
				default:
				{
					logger.log('W', "(%s) Failed processing (%s)", label, DataConstants.typeNames[dataType]);
					break;					
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(22, 'E', "(%s) Failed processing (%s)", label, DataConstants.typeNames[dataType]);
			logger.log(ex, 'E', "(%s) Failed processing (%s)", label, DataConstants.typeNames[dataType]);
		}
		catch(Error er)
		{
			logger.log(er, 'E', "An unrecoverable error encountered inside AppVriVideoStartProcessor#execute : %s ", er.getMessage());
		}
		
		return retVal;
	}
	

    /*!
     \fn startSession(AppProcessorData data)
     \brief process play
     \param [in] AppProcessorData data data to process.
     \return none
     */
	void startSession(ProcessorData data)
	{
		String rawData = "";
		
		if(null == data) {
			logger.log('E', "(%s) Received empty process data on start session", label);
			return;
		}

		try
		{
			rawData = data.getPayload();
			// Verify data is not null or empty
			if(null == rawData || rawData.isEmpty())
			{
				logger.log('E', "(%s) Received empty data on start session", label);
				return;
			}
			
			if(null == dictionary)
			{
				logger.log('E', "(%s) Failed to start session (%s). Missing dictionary object", label, rawData);
				return;
			}
			
			// Parse/verify meta data
			JSONObject metadata = new JSONObject(rawData);
			
			// Store new metadata in the dictionary
			this.dictionary.store(metadata);
			
			// Need to save play data
			this.playData = metadata;
		}
		catch( JSONException ee)
		{
            logger.log('D', "Failed parsing play JSON - %s ", (rawData + " - " + ee.getMessage()));
			logger.log(ee, 'E', "(%s) Failed to start session(%s)", label, rawData);
		}
		catch(Exception ex)
		{
			logger.log(ex, 'E', "(%s) Failed to start session(%s)", label, rawData);
		}

	}	

    /*!
     \fn loadMetadata(AppProcessorData data)
     \brief process metadata
     \param [in] AppProcessorData data raw meta data.
     \return none
     */
	void loadMetadata(ProcessorData data)
	{
		String rawData = "";
		String assetId = "";
		if(null == data) {
			this.logger.log('E', "Received empty process data on load metadata");
			return; 
		}

		// This first parse only chooses the key list. The payload is parsed again below, after the
		// empty check.
		JSONObject meta = parseJson(data.getPayload());		
		// default used when the metadata can't be parsed
		int videoKey = 8;
		if(null != meta)
		{
			String vidTypeKey = this.dictionary.getString("nol_vidtype");
			videoKey = resolveType(JsonUtils.getString(meta, vidTypeKey));
			// Types 7 and 8 fall back to 3. Since 8 is also the default, unparseable payloads
			// collect the same keys as content.
			if( videoKey == 7 || videoKey == 8 )
				videoKey = 3 ;
		}
		List<String> keys = getMetadataKeys(videoKey);
		// Attach data processor related parameters for resolving
		attachKeys(data, keys);
		try
		{	
			rawData = data.getPayload();
			long timestamp = data.getTimestamp();
			// Verify data is not null
			if(null == rawData || rawData.isEmpty())
			{
				this.logger.log('E', "Received empty data on load metadata");
				return;
			}
			
			if(null == this.dictionary)
			{
				this.logger.log('E', "Failed to process metadata (" + rawData + "). Missing data dictionary object");
				return;
			}
			
			// Parse meta data
			meta = parseJson(rawData);
			
			// Check if valid or not
			if(null == meta)
			{
				this.logger.log('E', "Received invalid metadata (%s) ", rawData);
				return;
			}				
			
			//Return if video type key is invalid
			if(false == isValidVideoType(meta))
			{				
				this.logger.log('E', "Invalid video type detected in metadata (%s) ", rawData);
				return;
			}

			rawData = meta.toString();				
			String assetKey = this.dictionary.getString("nol_vidtype");	
			assetId =  JsonUtils.getString(meta, assetKey);

			storeMetadata(meta, assetId);

			String cType ;
			String sType ;
			
			cType = this.dictionary.getValue("nol_contentType");
			if (null == cType || cType.isEmpty()) {
				cType = "radio,content";
				this.dictionary.setString("nol_contentType", cType);
			}
			sType = this.dictionary.getValue("nol_staticType");
			if (null == sType || sType.isEmpty()) {
				sType = "static,text";
				this.dictionary.setString("nol_staticType", sType);
			}

			if (null != assetId && false == assetId.isEmpty()) {
				
				if (assetId.equalsIgnoreCase("postroll")) {
					this.videoType = 0;
				} else if (assetId.equalsIgnoreCase("midroll")) {
					this.videoType = 2;
				} else if (assetId.equalsIgnoreCase("preroll")) {
					this.videoType = 1;
				} else if (assetId.equalsIgnoreCase("content")) {
					this.videoType = 3;
				} else if (assetId.equalsIgnoreCase("static")) {
					this.videoType = 4;
				}else if (assetId.equalsIgnoreCase("radio")) {
					this.videoType = 5;
				} else {
					this.videoType = 6;
				}

			} else {
				this.dictionary.setString("nol_vidtype", "content");
				this.videoType = 3;
				assetId = "content";
			}

			String aCId = "ad";

			// With the defaults, "radio" and "content" map to content, "static" and "text" to
			// static, and anything else to ad.
			String[] cParts = cType.split(",");
			if (cParts.length > 0) {
				int len = cParts.length;
				for (int i = 0; i < len; i++) {
					String temp = cParts[i];
					if (temp.equalsIgnoreCase(assetId)) {
						aCId = "content";
						break;
					}
				}
			}

			// The static list is checked second, so an asset type listed in both strings ends up
			// as static.
			String[] sParts = sType.split(",");
			if (sParts.length > 0) {
				int len = sParts.length;
				for (int i = 0; i < len; i++) {
					String temp = sParts[i];
					if (temp.equalsIgnoreCase(assetId)) {
						aCId = "static";
						break;
					}
				}
			}

			if (aCId.equalsIgnoreCase("content")) {
				this.dictionary.setString("nol_ac", "content");
			} else if (aCId.equalsIgnoreCase("static")) {
				this.dictionary.setString("nol_ac", "static");
			} else {
				this.dictionary.setString("nol_ac", "ad");
			}

			// From here on, assetId holds the dictionary asset id rather than the video type. A
			// missing value becomes "", and every lastAssetId comparison uses it.
			String temp = this.dictionary.getValue("nol_assetid");
			assetId = (null != temp)? temp:"";

			// onLoadMetadata rules run only when there are no onCmsDetected rules.
			List<AppConfig.AppRule> rules = this.dictionary.getRules("onCmsDetected");
			if(null == rules)
				rules = this.dictionary.getRules("onLoadMetadata");
			if(null != rules)
			{
				this.dictionary.runRules(rules, null, true);
				disabled = this.dictionary.isFlagSet("nol_disabled");
				// If the flag is set, no need to proceed further
				if(disabled)
				{
					// The asset id is recorded even while disabled, so the same id arriving again
					// will not rerun the asset-change rules.
					lastAssetId = assetId;
					return;
				}
			}	

			// If the changed assetId is not equal to new assetId
			if(!assetId.equalsIgnoreCase(lastAssetId))
			{
				rules = this.dictionary.getRules("onAssetIdChanged");
				if(null != rules)
					this.dictionary.runRules(rules, null, true);
				
				rules = this.dictionary.getRules("onComplete");
				if(null != rules)
					this.dictionary.runRules(rules, null, true);
				
				disabled = this.dictionary.isFlagSet("nol_disabled");
				// If the flag is set, no need to proceed further
				if(disabled)
				{
					lastAssetId = assetId;
					return;
				}
			}
			
			// disabled can still hold a value from an earlier call or from buildPing. This covers
			// paths where neither rule block above reassigned it.
			if(disabled)
			{
				this.lastAssetId = assetId;
				this.logger.log('I', "(%s) Product is disabled on metadata processing", this.label);
				return;
			}

			
			// send ping if its content else send ad ping..
			if(aCId.equalsIgnoreCase("content") ) {

				// lastAssetId was not updated in the block above, so a changed asset still differs
				// here and re-arms the first-playhead start ping.
				if(assetId.compareToIgnoreCase(lastAssetId) != 0) {
					//set the assetId
					this.lastAssetId = assetId; 
					//set the first playhead to true..
					this.firstPlayhead = true;					
				}
			
				sendContentPing(timestamp);

			} else {
				sendAdPing(timestamp);
			}

			// If its marked as content gets resumed, set the property
			String isContentResumedKey = this.dictionary.getString("nol_isContentResumed");
			
			// Get whether content resumed or not
			if(JsonUtils.hasKey(meta, isContentResumedKey) && DemographicInfo.isTrue(JsonUtils.getString(meta, isContentResumedKey)))
			{
				contentResumed = true;
			}
		}
		catch(NumberFormatException e)
		{
			this.logger.log('W', "NumberFormatException occurred --> %s ", e.getMessage());
		}
		catch(Exception ex)
		{
			this.logger.log(ex, 'E', "(%s) Failed to load metadata(%s)", this.label, rawData);
		}
	}
	
	
    /*!
     \fn updatePlayhead(AppProcessorData data)
     \brief time event update
     \param [in] AppProcessorData data raw meta data.
     \return none
     */
	void updatePlayhead(ProcessorData data)
	{
		long playhead = 0;
		// Verify data
		if(null == data)
		{
			this.logger.log('E', "(%s) Received empty process data", this.label);
			return;
		}
		
		try
		{
			// Get playhead from data
			String rawData = data.getPayload();

			// Cast string to long and throws an exception if it fails
			playhead = Long.parseLong(rawData);
			
			// Reject negative playhead value
			if(playhead < 0)
			{
				this.logger.log('W', "(%s) Negative playhead detected ! Rejecting the playhead (%d)", this.label, playhead);
				return;
			}
			
			// Verify dictionary
			if(null == dictionary)
			{
				this.logger.log('E', "(%s) There is no data dictionary object", this.label);
				return;
			}
			
			// Verify for product disable state
			if(disabled)
			{
				this.logger.log('W', "(%s) Product is disabled on playhead processing", this.label);
				return;
			}
			
			// Verify for product paused state
			if(paused)
			{
				this.logger.log('W', "(%s) Product is paused on playhead processing", this.label);
				return;
			}
			
			// Verify for timer mode state
			if(0 != this.timerMode)
			{
				this.logger.log('W', "(%s) Ignoring non-CMS timer controllers for PLAYHEAD driven controllers", this.label);
				return;
			}
			
			//Reject VOD playhead which exceed VOD playhead limit which is 24 hours
			if(playhead  > 86400L)
			{
				this.logger.log('W', "(%s) VOD playhead limit crossed! Rejecting the playhead (%d)", this.label, playhead);
				return;
			}
	
			long ts = data.getTimestamp();
			// If first play head or material change then only send buffer ping
			if(firstPlayhead || ((lastPlayhead > playhead) && ((playhead == 0) || (playhead == 1))))
			{
				if(firstPlayhead)
				    firstPlayhead = false;

				sendStartPing(ts, playhead);				
			} else {
				// A resume flagged by the latest metadata forces one extra start ping at the
				// current position.
				if(contentResumed) {
					sendStartPing(ts, playhead);
				}
			}
			// The resume flag is cleared after every accepted playhead, so it triggers at most one
			// start ping per metadata load.
			contentResumed = false;
			
			// Only accepted playheads reach here. Rejected, disabled or paused updates leave the
			// restart comparison against the last good value.
			lastPlayhead = playhead;
		}
		catch(Exception ex)
		{
			this.logger.log(ex, 'E', "(%s) Failed to process playhead(%d)", this.label, playhead);		
		}
	}
	
	
	@Override
	public void close()
    {
		
    }
    
    /**
     * Returns true if the processor is already at an ad break
     * @return true if the processor is already at an ad break
     */
    @Override
    boolean isAdBreak()
    {
    	// Postroll, midroll, preroll and unrecognised types (0, 1, 2, 6) count as an ad break.
    	// Content, static and radio (3, 4, 5) do not.
    	return (this.videoType == 0) || (this.videoType == 1) || (this.videoType == 2) || (this.videoType == 6);
    }
    
    /**
     * Return true if supports play head
     * @return true if supports play head
     */
    @Override
    boolean supportsPlayhead()
    {
    	// Reports false even though type-4 data is handled in updatePlayhead.
    	return false;
    }

    

	
	/**
	 * Build ping by applying filters
	 * @return {string} Returns build ping
	 */
	String buildPing()
	{
		String ping = "";
		// Can't be applying rules without accessing dictionary object
		if(null == this.dictionary)
		{
			this.logger.log('E', "(%s) Cannot prepare ping without accessing dictionary object", this.label);
			return ping;
		}
		
		boolean isPingAllowed = true;
		List<AppConfig.AppRule> rules = this.dictionary.getRules("onPingSend");
		if(null != rules)
		{
			// Apply the onPingSend filter rules
			this.dictionary.runRules(rules, null, true);
			
			// Now read the upload status
			if(this.dictionary.isFlagSet("nol_disabled"))
			{
				if(isPingAllowed)
					this.logger.log('W', "(%s) Upload ping disabled by onPingSend filter", this.label);

				isPingAllowed = false;
			}
		}
		
		// If app sdk is disabled, upload not allowed
		if(this.dictionary.isFlagSet("nol_appdisable"))
		{
			this.logger.log('W', "(%s) Upload ping disabled by App SDK disabled", this.label);

			isPingAllowed = false;
		}
		
		// buildPing overwrites the processor-wide disabled flag. An allowed ping clears a disable
		// set elsewhere, and a blocked one stops later playhead processing.
		disabled = !isPingAllowed;
		// Build ping if allowed
		if(true == isPingAllowed)
		{
			String format = pingFormat();
			ping = this.dictionary.renderPing(format);
			if(!ping.isEmpty())
				this.logger.log('I', "(%s) PING generated", this.label);
		}
		return ping;
	}


}
