/*
 * Holds one configuration entry (id, type, code, value and modified time) and moves it between
 * server JSON, rows of shoply_config_parameter_master and ContentValues for writing. The JSON key
 * and the column name for the modified time differ in case, so each conversion spells out its own
 * names.
 */
package com.renraro.shoplys.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renraro.shoplys.utils.ShoplyBaseException;

import org.json.JSONException;
import org.json.JSONObject;

public class VOShoplyConfigParameter {
	//Data Members
	private String configId;
	private String configType;
	private String configCode;
	private String configValue;
	private String configModifiedDateTime;
	
	/**
	 * The JSON key is "modifiedDatetime", but the table column is "modifiedDateTime".
	 */
	public static final String JTAG_CONFIG_MODIFIED_DATE_TIME = "modifiedDatetime";
	
	private static final String JTAG_CONFIG_ID = "configID";
	private static final String JTAG_CONFIG_TYPE = "configType";
	private static final String JTAG_CONFIG_CODE = "configCode";
	private static final String JTAG_CONFIG_VALUE = "configValue";
	
	
	//Constructor
	public VOShoplyConfigParameter(JSONObject objConfigParam,boolean fromJSONObject) {
		// When the flag is false, the JSON argument is ignored and every field stays null until a
		// setter fills it.
		if(fromJSONObject){
			try {
				// A missing id becomes "-1", and each other missing key becomes an empty string.
				configId = "-1";
				if(objConfigParam.has(JTAG_CONFIG_ID))
					configId = objConfigParam.getString(JTAG_CONFIG_ID);
				
				configType = "";
				if(objConfigParam.has(JTAG_CONFIG_TYPE))
					configType = objConfigParam.getString(JTAG_CONFIG_TYPE);
				
				configCode = "";
				if(objConfigParam.has(JTAG_CONFIG_CODE))
					configCode = objConfigParam.getString(JTAG_CONFIG_CODE);
				
				configValue = "";
				if(objConfigParam.has(JTAG_CONFIG_VALUE))
					configValue = objConfigParam.getString(JTAG_CONFIG_VALUE);
				
				configModifiedDateTime = "";
				if(objConfigParam.has(JTAG_CONFIG_MODIFIED_DATE_TIME))
					configModifiedDateTime = objConfigParam.getString(JTAG_CONFIG_MODIFIED_DATE_TIME);
				
			} catch (JSONException e) {
				// On a parse failure, fields read before the failing key keep their values and
				// later ones stay null.
				e.printStackTrace();
				new ShoplyBaseException().ShoplyBaseException(e);
			} catch (Exception e){
				new ShoplyBaseException().ShoplyBaseException(e);
			}
		}
	}
	
	public VOShoplyConfigParameter(Cursor curConfig) {
		// The cursor must be on a row of the config table; configCount and lastUsedDateTime are
		// not read.
		configId = curConfig.getString(curConfig.getColumnIndex("configId"));
		configType = curConfig.getString(curConfig.getColumnIndex("configType"));
		configCode = curConfig.getString(curConfig.getColumnIndex("configCode"));
		configValue = curConfig.getString(curConfig.getColumnIndex("configValue"));
		configModifiedDateTime = curConfig.getString(curConfig.getColumnIndex("modifiedDateTime"));
	}
	
	public ContentValues parseToContentValues() {
		// Only five columns are written, so an insert leaves _id to SQLite and configCount and
		// lastUsedDateTime null, and an update leaves them unchanged.
		ContentValues configCV = new ContentValues();
		configCV.put("configId", this.configId);
		configCV.put("configType", this.configType);
		configCV.put("configCode", this.configCode);
		configCV.put("configValue", this.configValue);
		configCV.put("modifiedDateTime", this.configModifiedDateTime);
		
		return configCV;
	}
	
	//Getter Setter Methods
	/**
	 * @return the configId
	 */
	public String getConfigId() {
		return configId;
	}
	/**
	 * @param configId the configId to set
	 */
	public void setConfigId(String configId) {
		this.configId = configId;
	}
	/**
	 * @return the configType
	 */
	public String getConfigType() {
		return configType;
	}
	/**
	 * @param configType the configType to set
	 */
	public void setConfigType(String configType) {
		this.configType = configType;
	}
	/**
	 * @return the configCode
	 */
	public String getConfigCode() {
		return configCode;
	}
	/**
	 * @param configCode the configCode to set
	 */
	public void setConfigCode(String configCode) {
		this.configCode = configCode;
	}
	/**
	 * @return the configValue
	 */
	public String getConfigValue() {
		return configValue;
	}
	/**
	 * @param configValue the configValue to set
	 */
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	/**
	 * @return the configModifiedDateTime
	 */
	public String getConfigModifiedDateTime() {
		return configModifiedDateTime;
	}

	/**
	 * @param configModifiedDateTime the configModifiedDateTime to set
	 */
	public void setConfigModifiedDateTime(String configModifiedDateTime) {
		this.configModifiedDateTime = configModifiedDateTime;
	}
}
