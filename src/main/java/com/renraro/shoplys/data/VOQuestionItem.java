/*
 * Reads a title and description from JSON; a missing key makes getString throw, and the error is
 * reported, so title may be set while description stays null.
 */
package com.renraro.shoplys.data;

import com.renraro.shoplys.utils.ShoplyBaseException;

import org.json.JSONObject;

public class VOQuestionItem {
	
	private static final String JTAG_TITLE                                    = "title";
	private static final String JTAG_DESCRIPTION                              = "description";
	public String title;
	public String description;
	
	public VOQuestionItem(JSONObject menuItem) {
		try {
			title = menuItem.getString(JTAG_TITLE);
			description = menuItem.getString(JTAG_DESCRIPTION);
		} catch (Exception e) {
			new ShoplyBaseException().ShoplyBaseException(e);
		}
	}

}
