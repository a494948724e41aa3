/*
 * Builds a map of card categories and a list of cards from a JSON asset description, on top of a
 * base asset list. The overridden readMetadataFromJSON lets the base class parse first, then fills
 * categories, then cards. Cards look up their category-id in the map just built and their
 * thumbnail key in the inherited assets map, so that order matters. A bad entry is logged and
 * skipped instead of ending the whole parse.
 */
package de.valvovel.cards;

import android.graphics.Color;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import de.valvovel.datamanager.AssetList;
import de.valvovel.datamanager.AssetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CardsAssetList extends AssetList {

	private static final String TAG = CardsAssetList.class.getCanonicalName();

	public Map<String, Category> categories;
	public List<Card> cards;

	public CardsAssetList(String jsonPath) throws FileNotFoundException {
		super(jsonPath);

		// Whenever parsing left either field unset, such as the early return on a missing
		// categories node, callers still get empty collections instead of null.
		if (this.categories == null) {
			this.categories = new HashMap<String, Category>();
		}

		if (this.cards == null) {
			this.cards = new ArrayList<Card>();
		}
	}

	@Override
	protected void readMetadataFromJSON(JsonObject data) throws ClassCastException, NumberFormatException, ParseException {
		super.readMetadataFromJSON(data);

		// A fresh map is made on each parse, so categories from an earlier parse are dropped; the
		// card loop below relies on this map being complete.
		this.categories = new HashMap<String, Category>();
		JsonArray categories = data.getAsJsonArray("categories");
		if (categories == null) {
			Log.e(TAG, "No 'categories' node found in JSON data");
			return;
		}
		for (JsonElement categoryElement : categories) {
			JsonObject category = categoryElement.getAsJsonObject();
			try {
				if (category.has("title")) {
					Log.v(TAG, String.format("Found category with title '%s'", category.getAsJsonPrimitive("title").getAsString()));
				}
				// An entry missing any of the three keys is silently ignored, and a repeated
				// category-id overwrites the earlier category in the map.
				if (category.has("title") && category.has("category-id") && category.has("color")) {
					String title = category.getAsJsonPrimitive("title").getAsString();
					String id = category.getAsJsonPrimitive("category-id").getAsString();
					String color = category.getAsJsonPrimitive("color").getAsString();
					// Color.parseColor does not accept the short form, so each digit is doubled,
					// for example "#f0a" becomes "#ff00aa".
					if ((color.length() == 4) && color.startsWith("#")) { // Interpret 3 digit hex-strings
						String red = color.substring(1, 2);
						String green = color.substring(2, 3);
						String blue = color.substring(3);
						color = "#" + red + red + green + green + blue + blue;
					}
					// An unknown color string throws here, and the broad catch below skips only
					// this category.
					int colorInt = Color.parseColor(color);
					this.categories.put(id, new Category(id, title, colorInt));
				}
			} catch (Exception ex) {
				Log.e(TAG, "Category has a broken JSON format");
			}
		}

		this.cards = new ArrayList<Card>();
		// An explicit null "cards" value becomes an empty list, because getAsJsonArray on a
		// JsonNull would throw; an absent key yields null and is handled next.
		JsonArray cards = (data.get("cards") instanceof JsonNull) ? new JsonArray() : data.getAsJsonArray("cards");
		if (cards == null) {
			Log.e(TAG, "No 'cards' node found in JSON data");
			return;
		}
		for (JsonElement cardElement : cards) {
			JsonObject card = cardElement.getAsJsonObject();
			try {
				if (card.has("title")) {
					Log.v(TAG, String.format("Found card with title '%s'", card.getAsJsonPrimitive("title").getAsString()));
				}
				if (card.has("title") && card.has("description") && card.has("url")) {

					// Title: mandatory
					String title = card.getAsJsonPrimitive("title").getAsString();
					// Description
					String description = card.getAsJsonPrimitive("description").getAsString();
					// Category: can be empty
					Category category = null;
					if (card.has("category-id")) {
						String categoryID = card.getAsJsonPrimitive("category-id").getAsString();
						// An unknown category-id keeps the card but leaves it without a category.
						if (this.categories.containsKey(categoryID)) {
							category = this.categories.get(categoryID);
						}
					}
					// URL
					String uristring = card.getAsJsonPrimitive("url").getAsString();
					URL url = null;
					try {
						url = new URL(uristring);
					} catch (MalformedURLException e) {
						Log.e(TAG, String.format("Card '%s' contains invalid URL '%s'", title, uristring));
						// A card with an unparsable URL is dropped entirely.
						continue;
					}
					// Start: default is null
					Calendar start = null;
					// End: Default is null
					Calendar end = null;
										
					// The end date is only read when a start date exists, so an end without a
					// start is ignored.
					if (card.has("start")) {
						String startstring = card.getAsJsonPrimitive("start").getAsString();
						
						Date startDate = null;
						try {
							startDate = AssetUtils.parse(startstring);
							start = new GregorianCalendar(Locale.getDefault());
							start.setTime(startDate);
						} catch (ParseException ex) {
							// A card with an unreadable start date is skipped
							Log.e(TAG, String.format("Card '%s' has badly formatted start date '%s'", title, startstring));
							// Unlike a bad start date, a bad end date below only logs and keeps
							// the card with a null end.
							continue;
						}

						if (card.has("end")) {
							String endstring = card.getAsJsonPrimitive("end").getAsString();
							
							Date endDate = null;
							try {
								endDate = AssetUtils.parse(endstring);
								end = new GregorianCalendar(Locale.getDefault());
								end.setTime(endDate);
							} catch (ParseException ex) {
								Log.e(TAG, String.format("Card '%s' has badly formatted end date '%s'", title, endstring));
							}
						}
					}
					
					// Thumbnail
					File thumbnail = null;
					if (card.has("thumbnail")) {
						String thumbnailKey = card.getAsJsonPrimitive("thumbnail").getAsString();
						// Thumbnail keys resolve against the inherited assets map; an unknown key
						// keeps the card without a thumbnail.
						if (this.assets.containsKey(thumbnailKey)) {
							thumbnail = this.assets.get(thumbnailKey);
						} else {
							Log.e(TAG, String.format("Card '%s' points to unknown thumbnail Asset '%s'", title, thumbnailKey));
						}
					}
					
					this.cards.add(new Card(title, description, url, start, end, thumbnail, category));
					
				} else {
					Log.e(TAG, "Found bad formatted 'cards' entry");
				}
			} catch (ClassCastException | NumberFormatException ex) {
				Log.e(TAG, "Card has a broken JSON format");
			}
		}
	}

	//------------------------------------------------------------------------

	public class Card {
		/**
		 * Holds one parsed card; start, end, thumbnail and category are null when absent or
		 * unresolved, while title, description and url are always set by the parser.
		 */
		public final String title;
		public final String description;
		public final URL url;
		public final Calendar start;
		public final Calendar end;
		public final File thumbnail;
		public final Category category;

		public Card(String title, String description, URL url, Calendar start, Calendar end, File thumbnail, Category category) {
			this.title = title;
			this.description = description;
			this.url = url;
			this.start = start;
			this.end = end;
			this.thumbnail = thumbnail;
			this.category = category;
		}

	}

	/**
	 * Holds one category keyed by id in the categories map; color is the packed ARGB int returned
	 * by Color.parseColor.
	 */
	public class Category {
		public final String id;
		public final String title;
		public final int color;

		public Category(String id, String title, int color) {
			this.id = id;
			this.title = title;
			this.color = color;
		}
	}
}
