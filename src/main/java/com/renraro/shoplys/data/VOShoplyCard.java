/*
 * Represents a saved gift or loyalty card and converts it between server JSON, rows of the
 * shoply_user_profile_card table, ContentValues for inserts and JSON for upload. Cards built by
 * the user or from JSON get the current time as their added date, while cards read from a cursor
 * also carry their row _id. Retailer lookups go through DataManager's retailer master list, and
 * the name sort makes those lookups on every comparison.
 */
package com.renraro.shoplys.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VOShoplyCard {
	
	//Data members
	private long cardId;
	/**
	 * Text in the sdfCardAddedDate pattern when made locally; a date taken from JSON is kept as
	 * given.
	 */
	private String cardAddedDate;
	private String cardNumber;
	private String cardPinNumber;
	private String cardSymbology;
	private String cardRetailerId;
	private String cardType;
	private String cardName;

	//JSON TAGS
	private static final String JTAG_CARD_ADDED_DATE = "dateAdded";
	/**
	 * The card name is read from, and written to, the JSON key for the retailer name.
	 */
	private static final String JTAG_CARD_NAME 		 = "retailerName";
	private static final String JTAG_CARD_NUMBER 	 = "cardNumber";
	private static final String JTAG_CARD_PIN_NUMBER = "pinNumber";
	private static final String JTAG_CARD_SYMBOLOGY	 = "symbology";
	private static final String JTAG_CARD_RETAILER_ID = "retailerID";
	private static final String JTAG_CARD_TYPE = "";
	
	public static final String CARD_GIFT	=	"Gift";
	public static final String CARD_LOYALTY	=	"Loyalty";
	
	public static final SimpleDateFormat sdfCardAddedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	//Constructor and Object Methods
	public VOShoplyCard(String cardNumber,String cardPin,String cardType,VOShoplyRetailer retailer,String cardSymbology){
		// Card entered by the user: the added date is now, in 24-hour form, and the name stays
		// null.
		this.cardNumber = cardNumber;
		cardAddedDate = sdfCardAddedDate.format(new Date());
		
		// Without a retailer, the current millisecond count becomes the retailer id, so
		// getRetailerForCard finds no match unless the master list holds that id.
		if(retailer != null)
			this.cardRetailerId = retailer.getRetailerId();
		else
			this.cardRetailerId = String.valueOf(new Date().getTime());
		
		// A null, empty or blank pin leaves cardPinNumber null, so the row stores null and
		// parseToJSONObject omits the key.
		if(cardPin != null && cardPin.trim().length() > 0)
			this.cardPinNumber = cardPin;
		
		this.cardType  = cardType;
		
		this.cardSymbology = cardSymbology;
	}
	
	public VOShoplyCard(JSONObject objCard,String cardType) {
		try {
			// Each missing key keeps a default: added date now; number, retailer id and symbology
			// empty; pin and name null. The card type comes from the caller, not from the JSON.
			cardAddedDate = sdfCardAddedDate.format(new Date());
			if(objCard.has(JTAG_CARD_ADDED_DATE))
				cardAddedDate = objCard.getString(JTAG_CARD_ADDED_DATE);
			
			cardNumber = "";
			if(objCard.has(JTAG_CARD_NUMBER))
				cardNumber = objCard.getString(JTAG_CARD_NUMBER);
			
			if(objCard.has(JTAG_CARD_PIN_NUMBER))
				cardPinNumber = objCard.getString(JTAG_CARD_PIN_NUMBER);
			
			cardRetailerId = "";
			if(objCard.has(JTAG_CARD_RETAILER_ID))
				cardRetailerId = objCard.getString(JTAG_CARD_RETAILER_ID);
			
			this.cardType  = cardType;
			
			if(objCard.has(JTAG_CARD_NAME))
				cardName = objCard.getString(JTAG_CARD_NAME);
			
			cardSymbology = "";
			if(objCard.has(JTAG_CARD_SYMBOLOGY))
				cardSymbology = objCard.getString(JTAG_CARD_SYMBOLOGY);
			
		} catch (Exception e) {
			new ShoplyBaseException().ShoplyBaseException(e);
		}
	}

	public VOShoplyCard(Cursor cursorCard) {

		// The cursor must be on a row that has every one of these columns, such as a full row of
		// the card table.
		cardId = cursorCard.getLong(cursorCard.getColumnIndex("_id"));
		cardAddedDate = cursorCard.getString(cursorCard.getColumnIndex("cardDateAdded"));
		cardNumber = cursorCard.getString(cursorCard.getColumnIndex("cardNumber"));
		cardPinNumber = cursorCard.getString(cursorCard.getColumnIndex("cardPinNumber"));
		cardRetailerId = cursorCard.getString(cursorCard.getColumnIndex("cardRetailerId"));
		cardType = cursorCard.getString(cursorCard.getColumnIndex("cardType"));
		cardName = cursorCard.getString(cursorCard.getColumnIndex("cardName"));
		cardSymbology = cursorCard.getString(cursorCard.getColumnIndex("cardSymbology"));
	}

	//Getter Methods
	public long getCardId() {
		return cardId;
	}

	public void setCardId(long cardId) {
		this.cardId = cardId;
	}

	public String getCardAddedDate() {
		return cardAddedDate;
	}

	public void setCardAddedDate(String cardAddedDate) {
		this.cardAddedDate = cardAddedDate;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardPinNumber() {
		return cardPinNumber;
	}

	public void setCardPinNumber(String cardPinNumber) {
		this.cardPinNumber = cardPinNumber;
	}

	public String getCardSymbology() {
		return cardSymbology;
	}

	public void setCardSymbology(String cardSymbology) {
		this.cardSymbology = cardSymbology;
	}

	public String getCardRetailerId() {
		return cardRetailerId;
	}

	public void setCardRetailerId(String cardRetailerId) {
		this.cardRetailerId = cardRetailerId;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	
	public boolean isGiftCard(){
		// Case-sensitive match with "Gift", so "gift" or a null type gives false.
		if(CARD_GIFT.equals(cardType))
			return true;
		else
			return false;
	}
	
	//Methods
	public ContentValues parseToContentValues(){
		// _id and cardId are left out, so an insert lets SQLite assign the row id.
		ContentValues shoplyCardCV = new ContentValues();
		
		shoplyCardCV.put("cardDateAdded", 			this.cardAddedDate);
		shoplyCardCV.put("cardNumber",				this.cardNumber);
		shoplyCardCV.put("cardPinNumber",			this.cardPinNumber);
		shoplyCardCV.put("cardRetailerId",			this.cardRetailerId);
		shoplyCardCV.put("cardType",				this.cardType);
		shoplyCardCV.put("cardName",				this.cardName);
		shoplyCardCV.put("cardSymbology",			this.cardSymbology);
		
		return shoplyCardCV;
	}
	
	public static List<VOShoplyCard> parseToCardList(JSONArray jsonCards,String cardType){
		List<VOShoplyCard> cardList = new ArrayList<VOShoplyCard>();
		
		for (int i = 0; i < jsonCards.length(); i++) {
			try {
				// An element that is not an object is reported and skipped, and the other cards
				// are still returned.
				cardList.add(new VOShoplyCard(jsonCards.getJSONObject(i), cardType));
			} catch (Exception e) {
				new ShoplyBaseException().ShoplyBaseException(e);
			}
		}
		
		return cardList;
	}
	
	public static List<VOShoplyCard> parseCursor(Cursor cursorCards){
		List<VOShoplyCard> cardList = new ArrayList<VOShoplyCard>();
		
		// looping through all rows and adding to list
		do {
			cardList.add(new VOShoplyCard(cursorCards));
		} while (cursorCards.moveToNext());
		
		cursorCards.close();
		
		return cardList;
	}
	
	public static void sortListByRetailerName(List<VOShoplyCard> cardList){
		
		// Sorts the list in place by a display name: the matched retailer's name, or the card's
		// own name when no retailer matches or the retailer is the create-your-own one.
		Collections.sort(cardList, new Comparator<VOShoplyCard>() {

			@Override
			public int compare(VOShoplyCard this_shoplyCard1,
					VOShoplyCard this_shoplyCard2) {
				// set up the retailers
				VOShoplyRetailer retailer1 = this_shoplyCard1.getRetailerForCard();
				VOShoplyRetailer retailer2 = this_shoplyCard2.getRetailerForCard();

				String retailerName1 = new String();
				if(retailer1 == null){
					if(this_shoplyCard1.getCardName() == null)
						retailerName1 = null;
					else
						retailerName1 = this_shoplyCard1.getCardName();
				}else{
					if (VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID.equals(retailer1.getRetailerId())){
						if(this_shoplyCard1.getCardName() == null)
							retailerName1 = null;
						else
							retailerName1 = this_shoplyCard1.getCardName();
					}else{
						retailerName1 = retailer1.getRetailerName();
					}
				}
				
				String retailerName2 = new String();
				if(retailer2 == null){
					// The same missing-name case puts this second card before the first.
					if(this_shoplyCard2.getCardName() == null)
						retailerName2 = null;
					else
						retailerName2 = this_shoplyCard2.getCardName();
				}else{
					if (VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID.equals(retailer2.getRetailerId())){
						if(this_shoplyCard2.getCardName() == null)
							retailerName2 = null;
						else
							retailerName2 = this_shoplyCard2.getCardName();
					}else{
						retailerName2 = retailer2.getRetailerName();
					}
				}
				// create the comparison
				if(retailerName1 == null || retailerName2 == null)
					return retailerName1 == null ? (retailerName2 == null ? 0 : -1) : 1;
				return retailerName1.compareToIgnoreCase(retailerName2);
			}
		});
	}
	
	/**
	 * Parses the list of VOShoplyCard Objects to JSONARRAY
	 */
	public static JSONArray parseCardsToJSONObject(List<VOShoplyCard> cardsToSave){
		
		JSONArray jsonCards = new JSONArray();
		
		// Keeps the input order, one object per card.
		for (VOShoplyCard indShoplyCard : cardsToSave) {
			jsonCards.put(
					indShoplyCard.parseToJSONObject()
					);
		}
			return jsonCards;
		
	}
	
	/**
	 * Card type and id are not written, so a card read back through the JSON constructor takes its
	 * type from the caller.
	 */
	private JSONObject parseToJSONObject(){
		JSONObject objCard = new JSONObject();
		
		try {
			objCard.put(JTAG_CARD_ADDED_DATE, 		this.cardAddedDate);
			objCard.put(JTAG_CARD_NUMBER, 			this.cardNumber);
			// A blank pin or name is left out of the object rather than sent as an empty value.
			if(cardPinNumber != null && cardPinNumber.trim().length() > 0)
				objCard.put(JTAG_CARD_PIN_NUMBER, 		this.cardPinNumber);
			objCard.put(JTAG_CARD_RETAILER_ID, 		this.cardRetailerId);
			if(this.cardName != null && cardName.trim().length() > 0)
				objCard.put(JTAG_CARD_NAME, 	this.cardName);
			objCard.put(JTAG_CARD_SYMBOLOGY, 		this.cardSymbology);
		} catch (Exception e) {
			new ShoplyBaseException().ShoplyBaseException(e);
		}
		
		return objCard;
	}
	
	public static List<String> getRetailerIdListByList(List<VOShoplyCard> listCardsToSave) {
		
		List<String> retailerParams = new ArrayList<String>();
		// Keeps the first-seen order without repeats; contains uses equals, so "A", "a", "A" gives
		// ["A", "a"].
		for (VOShoplyCard voShoplyCard : listCardsToSave) {
			if(!retailerParams.contains(voShoplyCard.getCardRetailerId()))
				retailerParams.add(voShoplyCard.getCardRetailerId());
		}
		return retailerParams;
	}
	
	public VOShoplyRetailer getRetailerForCard(){
		// The match ignores case and the first match wins; a null card retailer id returns null
		// without scanning.
		if(this.getCardRetailerId() != null){
			List<VOShoplyRetailer> retailerMasterList = DataManager.getObjInstance().getRetailerMaster();
			for (VOShoplyRetailer voShoplyRetailer : retailerMasterList) {
				if(voShoplyRetailer.getRetailerId().equalsIgnoreCase(this.getCardRetailerId()))
					return voShoplyRetailer;
			}
		}
		return null;
	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

}
