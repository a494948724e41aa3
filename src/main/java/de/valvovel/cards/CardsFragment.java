/*
 * Shows a scrollable list of cards from a CardsAssetList, with an optional spinner that filters
 * the cards by category. The newInstance overloads pack the list's path, the filter flag, the card
 * layout id and an optional URL scheme into a Bundle through serializeArguments. onCreate reads
 * that Bundle and reloads the list from its path, and onCreateView relies on that having happened.
 * The nested adapter fills whichever views the chosen card layout contains. A click on a card
 * either passes its URL to the DatamanagerApplication or opens it in WebviewActivity.
 */
package de.valvovel.cards;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.valvovel.datamanager.AssetList;
import de.valvovel.datamanager.DatamanagerApplication;
import de.valvovel.webview.WebviewActivity;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CardsFragment extends Fragment
{
	/**
	 * These Bundle keys are written by serializeArguments and read back in onCreate; the URL
	 * scheme key is present only when a scheme was given.
	 */
	private static final String EXTRA_PATH_TO_ASSET_LIST = "de.valvovel.cards.EXTRA_PATH_TO_ASSET_LIST";
	private static final String EXTRA_SHOW_CATEGORY_FILTER = "de.valvovel.cards.EXTRA_SHOW_CATEGORY_FILTER";
	private static final String EXTRA_CARD_LAYOUT_RESOURCE_ID = "de.valvovel.cards.EXTRA_CARD_LAYOUT_RESOURCE_ID";
	private static final String EXTRA_URL_SCHEME = "de.valvovel.cards.EXTRA_URL_SCHEME";
	public static final String TAG = CardsFragment.class.getCanonicalName();

	/**
	 * List holding the card data to be shown by this fragment
	 */
	private CardsAssetList cardsAssetList = null;

	/**
	 * Determines whether a category filter is shown or not
	 */
	private boolean showCategoryFilter = false;

	/**
	 * ID of the card layout resource, defaults to R.layout.card_event
	 */
	private int cardLayoutResourceId;

	/**
	 * If non-null, clicked cards whose URL starts with the given scheme are passed to the application's URL handler
	 * instead of being opened in a web view
	 */
	private String urlScheme = null;

	/**
	 * Every newInstance overload goes through serializeArguments. Overloads without a layout id
	 * use R.layout.card_event, those without a flag leave the filter off, and those without a
	 * scheme pass null.
	 */
	public static CardsFragment newInstance(AssetList cardsAssetList)
	{
		CardsFragment f = new CardsFragment();
		Bundle args = serializeArguments(cardsAssetList, false, R.layout.card_event, null);
		f.setArguments(args);
		return f;
	}

	public static CardsFragment newInstance(AssetList cardsAssetList, String urlScheme)
	{
		CardsFragment f = new CardsFragment();
		Bundle args = serializeArguments(cardsAssetList, false, R.layout.card_event, urlScheme);
		f.setArguments(args);
		return f;
	}

	public static CardsFragment newInstance(AssetList cardsAssetList, boolean showCategoryFilter)
	{
		CardsFragment f = new CardsFragment();
		Bundle args = serializeArguments(cardsAssetList, showCategoryFilter, R.layout.card_event, null);
		f.setArguments(args);
		return f;
	}

	public static CardsFragment newInstance(AssetList cardsAssetList, boolean showCategoryFilter, String urlScheme)
	{
		CardsFragment f = new CardsFragment();
		Bundle args = serializeArguments(cardsAssetList, showCategoryFilter, R.layout.card_event, urlScheme);
		f.setArguments(args);
		return f;
	}

	public static CardsFragment newInstance(AssetList cardsAssetList, boolean showCategoryFilter, int cardLayoutResourceId)
	{
		CardsFragment f = new CardsFragment();
		Bundle args = serializeArguments(cardsAssetList, showCategoryFilter, cardLayoutResourceId, null);
		f.setArguments(args);
		return f;
	}

	public static CardsFragment newInstance(AssetList cardsAssetList, boolean showCategoryFilter, int cardLayoutResourceId, String urlScheme)
	{
		CardsFragment f = new CardsFragment();
		Bundle args = serializeArguments(cardsAssetList, showCategoryFilter, cardLayoutResourceId, urlScheme);
		f.setArguments(args);
		return f;
	}

	/**
	 * Only the asset list's path is stored, not the list itself, and onCreate reloads the list
	 * from that path. cardsAssetList must not be null because getPath is called on it. A null
	 * urlScheme leaves its key out, so onCreate keeps the field null.
	 */
	public static Bundle serializeArguments(AssetList cardsAssetList, boolean showCategoryFilter, int cardLayoutResourceId, String urlScheme)
	{
		Bundle args = new Bundle();
		args.putString(EXTRA_PATH_TO_ASSET_LIST, cardsAssetList.getPath());
		args.putBoolean(EXTRA_SHOW_CATEGORY_FILTER, showCategoryFilter);
		args.putInt(EXTRA_CARD_LAYOUT_RESOURCE_ID, cardLayoutResourceId);
		if (urlScheme != null)
			args.putString(EXTRA_URL_SCHEME, urlScheme);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments every field keeps its default, so cardsAssetList stays null and
		// onCreateView returns an empty list.
		if (args != null)
		{
			try
			{
				// If this constructor throws FileNotFoundException, the assignments below are
				// skipped. showCategoryFilter then stays false, cardLayoutResourceId stays 0 and
				// urlScheme stays null.
				cardsAssetList = new CardsAssetList(args.getString(EXTRA_PATH_TO_ASSET_LIST));
				showCategoryFilter = args.getBoolean(EXTRA_SHOW_CATEGORY_FILTER, false);
				// R.layout.card_event is the fallback for a Bundle that lacks the layout key.
				cardLayoutResourceId = args.getInt(EXTRA_CARD_LAYOUT_RESOURCE_ID, R.layout.card_event);
				if (args.containsKey(EXTRA_URL_SCHEME))
					urlScheme = args.getString(EXTRA_URL_SCHEME);
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "CardAssetList not found");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_eventcards, container, false);

		RecyclerView rv = rootView.findViewById(R.id.list_events);
		// The layout manager is set before the early return below, so the RecyclerView has one
		// even when it shows nothing.
		rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
		// Without its list the screen shows no cards.
		if (cardsAssetList == null)
			return rootView;

		if (showCategoryFilter)
		{
			Spinner spinner = rootView.findViewById(R.id.category_spinner);

			// Entry 0 is the "all" entry and the category titles follow in the map's values()
			// order. Selection n later maps to the key at index n-1 of keySet(), which iterates in
			// the same order for the same map.
			List<String> spinnerArray =  new ArrayList<>();
			spinnerArray.add(getString(R.string.category_filter_all));
			for (CardsAssetList.Category category : cardsAssetList.categories.values())
			{
				spinnerArray.add(category.title);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerArray);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// The selected view can be null here, so the activity serves as the fallback
					// context for the new adapter.
					Context context = view == null ? getActivity() : view.getContext();
					// Each selection builds a fresh adapter, and position 0 shows every card
					// unfiltered.
					if (position == 0)
					{
						rv.setAdapter(new CustomEventCardsRecyclerViewAdapter(context, cardsAssetList.cards, cardLayoutResourceId, urlScheme));
					}
					else
					{
						try
						{
							List<CardsAssetList.Card> cardList = new ArrayList<>();

							// For example, with category keys a and b, position 2 takes index 1
							// and selects b.
							String categoryId = (String) cardsAssetList.categories.keySet().toArray()[position - 1];
							CardsAssetList.Category category = cardsAssetList.categories.get(categoryId);

							for (CardsAssetList.Card card : cardsAssetList.cards)
							{
								// Cards without a category are skipped, and ids are compared
								// without regard to case.
								if (card != null && card.category != null && card.category.id.equalsIgnoreCase(category.id))
								{
									cardList.add(card);
								}
							}
							// If anything in this branch throws, the exception is only logged and
							// the previously set adapter stays in place.
							rv.setAdapter(new CustomEventCardsRecyclerViewAdapter(context, cardList, cardLayoutResourceId, urlScheme));
						}
						catch (Exception e)
						{
							Log.e(TAG, "Exception while filtering cards for category", e);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

			// A Spinner reports its initial selection, position 0, to the listener once it is laid
			// out. That is how the filtered branch gets its first adapter, since this branch never
			// sets one directly.
			spinner.setAdapter(adapter);
			spinner.setVisibility(View.VISIBLE);

			// The spinner is pinned to the top and the list is placed below it. Both casts require
			// the parent to be a RelativeLayout and throw otherwise.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			spinner.setLayoutParams(lp);

			lp = (RelativeLayout.LayoutParams) rv.getLayoutParams();
			lp.addRule(RelativeLayout.BELOW, R.id.category_spinner);
			rv.setLayoutParams(lp);
		}
		else
		{
			rv.setAdapter(new CustomEventCardsRecyclerViewAdapter(rootView.getContext(), cardsAssetList.cards, cardLayoutResourceId, urlScheme));
		}

		// This tells the RecyclerView that adapter changes do not change its own size.
		rv.setHasFixedSize(true);

		return rootView;
	}

	/**
	 * Binds a fixed list of cards to views inflated from a caller-chosen layout. Each card gets
	 * the theme's selectable background and a click handler.
	 */
	public static class CustomEventCardsRecyclerViewAdapter extends RecyclerView.Adapter<CustomEventCardsRecyclerViewAdapter.ViewHolder>
	{
		private final Context mContext;
		/**
		 * The TypedValue is used only in the constructor, to resolve the selectable background
		 * attribute into a resource id.
		 */
		private final TypedValue mTypedValue = new TypedValue();
		private final int mBackground;

		private final static String mDateFormatString = "EEEE, dd.MM.yyyy, HH:mm 'Uhr'";
		private final SimpleDateFormat mDateFormat;

		private final List<CardsAssetList.Card> mCards;

		private final int mCardLayoutResourceId;

		private final String mURLScheme;

		/**
		 * Creates a new adapter for viewing cards in a recycler view
		 *
		 * @param context The context, needed for inflating the views
		 * @param cards The cards to show
		 * @param cardLayoutResourceId The layout resource used for each card
		 * @param urlScheme The URL scheme handled by the application, may be null
		 */
		public CustomEventCardsRecyclerViewAdapter(Context context,
												   List<CardsAssetList.Card> cards,
												   int cardLayoutResourceId,
												   String urlScheme)
		{
			mContext = context;
			// The resolved resource id is applied to every view created in onCreateViewHolder, so
			// cards give touch feedback.
			context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
			mBackground = mTypedValue.resourceId;
			mDateFormat = new SimpleDateFormat(mDateFormatString, Locale.getDefault());

			mCards = cards;
			mCardLayoutResourceId = cardLayoutResourceId;
			mURLScheme = urlScheme;
		}

		@Override
		public CustomEventCardsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// The view is inflated with the parent for its layout params but is not attached,
			// because the RecyclerView attaches it itself.
			View v = LayoutInflater.from(parent.getContext()).inflate(mCardLayoutResourceId, parent, false);
			v.setBackgroundResource(mBackground);
			return new CustomEventCardsRecyclerViewAdapter.ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(CustomEventCardsRecyclerViewAdapter.ViewHolder holder, int position)
		{
			// Each view is checked for null before use, because ViewHolder holds null for any id
			// the chosen layout lacks.
			final CardsAssetList.Card card = mCards.get(position);

			if (holder.mCategoryView != null)
			{
				if (card.category != null)
				{
					holder.mCategoryView.setVisibility(View.VISIBLE);
					// The separator is shown or hidden together with the category view, so a
					// layout that has a category view must also have a separator.
					holder.mCategorySeparator.setVisibility(View.VISIBLE);
					// The title is upper-cased in the default locale, and the category colour is
					// used for both the text and the separator.
					holder.mCategoryView.setText(card.category.title.toUpperCase());
					holder.mCategoryView.setTextColor(card.category.color);
					holder.mCategorySeparator.setBackgroundColor(card.category.color);
				}
				else
				{
					holder.mCategoryView.setVisibility(View.GONE);
					holder.mCategorySeparator.setVisibility(View.GONE);
				}
			}

			if (holder.mTitleView != null)
				holder.mTitleView.setText(card.title);

			if (holder.mDescriptionView != null)
				holder.mDescriptionView.setText(card.description);

			if (holder.mDateView != null)
			{
				// A card without a start hides the date. A start alone shows a long date, a short
				// time and the suffix string.
				if (card.start != null)
				{
					holder.mDateView.setVisibility(View.VISIBLE);
					if (card.end == null)
					{
						holder.mDateView.setText(String.format("%s %s",
								DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault()).format(card.start.getTime()),
								holder.mView.getContext().getString(R.string.text_time_suffix)));
					}
					else
					{
						/* Check if start and end happen on the same day. If so, dont print the date of the end */
						if (card.start.get(Calendar.DAY_OF_YEAR) == card.end.get(Calendar.DAY_OF_YEAR) &&
								card.start.get(Calendar.YEAR) == card.end.get(Calendar.YEAR))
						{
							// Start and end fall on the same day when both the year and the day of
							// year match. For example, 10:00 to 12:00 on one day prints the start
							// date and time, the suffix, a dash, then only 12:00 and the suffix.
							holder.mDateView.setText(String.format("%s %s - %s %s",
									DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault()).format(card.start.getTime()),
									holder.mView.getContext().getString(R.string.text_time_suffix),
									DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(card.end.getTime()),
									holder.mView.getContext().getString(R.string.text_time_suffix)));
						}
						else
						{
							// An end on a different day, even just after midnight, is printed with
							// its full date.
							holder.mDateView.setText(String.format("%s %s - %s %s",
									DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault()).format(card.start.getTime()),
									holder.mView.getContext().getString(R.string.text_time_suffix),
									DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault()).format(card.end.getTime()),
									holder.mView.getContext().getString(R.string.text_time_suffix)));
						}
					}
				}
				else
				{
					holder.mDateView.setVisibility(View.GONE);
				}
			}

			if (holder.mThumbnailView != null)
			{
				if (card.thumbnail != null)
				{
					// The thumbnail is a File and is shown through a file Uri.
					holder.mThumbnailView.setImageURI(Uri.fromFile(card.thumbnail));
					holder.mThumbnailView.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.mThumbnailView.setVisibility(View.GONE);
				}
			}

			// A new listener is set on every bind and replaces the one from the holder's previous
			// card, so a click always refers to the card currently shown.
			holder.mView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Context context = v.getContext();
					// A card URL is matched to the scheme by plain string prefix, so card.url must
					// not be null. When it matches but mContext is not an Activity, or the
					// application is not a DatamanagerApplication, the click does nothing.
					if (mURLScheme != null && card.url.toString().startsWith(mURLScheme))
					{
						// This uses the context given to the constructor, not the clicked view's
						// context, to reach the Application.
						if (mContext instanceof Activity)
						{
							Application app = ((Activity) mContext).getApplication();
							if (app instanceof DatamanagerApplication)
								((DatamanagerApplication)app).handleURL(card.url);
						}
					}
					else
					{
						// The card URL is passed as both the first and the last argument.
						WebviewActivity.showActivity(context, card.url, card.title, card.url);
					}

				}
			});
		}

		@Override
		public int getItemCount()
		{
			// The count comes from the list given at construction, because a filter change
			// replaces the whole adapter rather than changing this list.
			return mCards.size();
		}

		/**
		 * Views are looked up once when the holder is created, and any id missing from the layout
		 * yields null.
		 */
		public static class ViewHolder extends RecyclerView.ViewHolder
		{
			public final View mView;
			public final TextView mCategoryView;
			public final View mCategorySeparator;
			public final TextView mTitleView;
			public final TextView mDateView;
			public final TextView mDescriptionView;
			public final ImageView mThumbnailView;

			public ViewHolder(View view)
			{
				super(view);
				mView = view;
				mCategoryView = view.findViewById(R.id.card_category);
				mCategorySeparator = view.findViewById(R.id.card_category_separator);
				mTitleView = view.findViewById(R.id.card_title);
				mDateView = view.findViewById(R.id.card_date);
				mDescriptionView = view.findViewById(R.id.card_description);
				mThumbnailView = view.findViewById(R.id.card_thumbnail);
			}
		}
	}
}
