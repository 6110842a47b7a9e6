/*
 * Lists internal and external MediaStore audio inside an AlertDialog, lets the user narrow the
 * list with a text search and an alarm or notification checkbox, and reports the choice to a
 * RingtoneListener. onCreateDialog builds the views and starts two CursorLoaders, id 0 for
 * internal storage and id 1 for external storage. Each filter change clears displayedAudios and
 * restarts both loaders, and onCreateLoader rebuilds the SQL selection from the filter argument
 * and the audioType field. onLoadFinished refills the list for its own source, merges both sources
 * into displayedAudios sorted by title and refreshes the adapter. isAlarm, audioType and
 * selectedPath are kept across recreation through the saved state bundle.
 */
package com.pellania.reminder.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows a list of the available sounds, both internal and external. The "setListener" and
 * "setAlarm" methods must be used before calling "show".<br>
 * Touching a sound calls the onUriSelected method of the listener; the accept button calls
 * onPathSelected.
 */
public class RingtoneDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Columns for the internal loader (id 0). The order differs from EXTERNAL_PROJECTION, which is
	 * harmless because onLoadFinished looks every column up by name.
	 */
	private static final String[]	INTERNAL_PROJECTION	= {
			MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION
	};
	/**
	 * Columns for the external loader (id 1), with the same names as the internal projection in a
	 * different order.
	 */
	private static final String[]	EXTERNAL_PROJECTION	= {
			MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.IS_ALARM,
			MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.ALBUM
	};

	/**
	 * Results of the external loader only. Only that loader's callback clears and refills it, so
	 * its previous rows stay until the loader delivers again.
	 */
	private final ArrayList<AudioItem>	externalAudios		= new ArrayList<>();
	/**
	 * Results of the internal loader only, refilled in the same way by loader 0.
	 */
	private final ArrayList<AudioItem>	internalAudios		= new ArrayList<>();
	private LinearLayout				searchLayout, dialogLayout;
	private CheckBox					filterCheckBox;
	/**
	 * Current trimmed search text, where empty means no text filter. onLoadFinished also reads it
	 * to choose between the "no ringtone" and "no matches" messages.
	 */
	private String						filterText			= "";
	/**
	 * Set by the scroll listener to true in any non-idle state; resetListScroll reads it to decide
	 * whether to keep stopping the list.
	 */
	private boolean						scrolling			= false;
	/**
	 * Merged, title-sorted list that the adapter shows. Every clear or refill is done while
	 * holding a lock on this object.
	 */
	private final ArrayList<AudioItem>	displayedAudios		= new ArrayList<>();
	private TextView					emptyView;
	/**
	 * 0 shows all sounds, 1 only notifications and 2 only alarms, the same codes as
	 * AudioItem.type. onCreateLoader reads it each time a loader is created.
	 */
	private int							audioType			= 0;
	private boolean						isAlarm				= true;
	private RingtoneListener			listener;
	/**
	 * Path of the chosen sound. It is compared against each row to highlight it and sent by the
	 * accept button; empty means nothing has been tapped.
	 */
	private String						selectedPath		= "";
	private RecyclerView				audioList;
	private AudioAdapter				audioAdapter;
	private ImageView					searchIcon;
	private FloatingActionButton		acceptButton;
	private AppCompatEditText			searchInput;


	/**
	 * Restarts both loaders with the current filter.
	 */
	private void restartLoaders() {
		// Clears the rows at once so old results are not shown while the new queries run.
		synchronized (displayedAudios) {
			displayedAudios.clear();
		}
		// Null args make onCreateLoader add no text condition, which is the case whenever the
		// search box is empty.
		Bundle args = null;
		if (filterText != null && filterText.length() > 0) {
			args = new Bundle();
			args.putString("filter", filterText);
			synchronized (displayedAudios) {
				displayedAudios.clear();
			}
		}
		if (audioAdapter != null) audioAdapter.notifyDataSetChanged();
		// Restarting discards the old loader and calls onCreateLoader again, so the new query
		// picks up the current audioType and filter for both sources.
		LoaderManager.getInstance(this).restartLoader(1, args, RingtoneDialog.this);
		LoaderManager.getInstance(this).restartLoader(0, args, RingtoneDialog.this);
	}

	/**
	 * Stops the list scroll, retrying while the list is still scrolling.
	 */
	private void resetListScroll() {
		// Acts only while the list is moving: it stops the scroll, then reposts itself to the
		// view's queue until the scroll listener reports the idle state.
		if (scrolling) {
			audioList.stopScroll();
			if (audioAdapter != null) {
				audioAdapter.notifyDataSetChanged();
			}
			audioList.post(this::resetListScroll);
		}
	}

	/**
	 * Sets whether the dialog will show sounds for the alarm clock or for the notifications.
	 * Sounds can be filtered according to what is indicated.
	 */
	public void setAlarm(boolean alarm) {
		// Read only in onCreateDialog, for the checkbox label and the type it selects, so it must
		// be set before the dialog is created.
		isAlarm = alarm;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Values restored after recreation override anything set earlier through setAlarm or
		// setSelectedPath.
		if (savedInstanceState != null) {
			isAlarm = savedInstanceState.getBoolean("isAlarm", true);
			audioType = savedInstanceState.getInt("audioType", 0);
			selectedPath = savedInstanceState.getString("selectedPath", "");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the AlertDialog builder hosts the view through
		// setView.
		View view = inflater.inflate(R.layout.dialog_select_ringtone, null);
		searchIcon = view.findViewById(R.id.search_ringtone);
		emptyView = view.findViewById(R.id.no_audios);
		emptyView.setVisibility(View.GONE);
		dialogLayout = view.findViewById(R.id.linearLayout);
		filterCheckBox = view.findViewById(R.id.filter);
		// The checkbox label follows the mode, and so does the type it filters by.
		if (isAlarm) {
			filterCheckBox.setText(R.string.show_only_alarms);
		} else {
			filterCheckBox.setText(R.string.show_only_notifications);
		}
		// Checked maps to 2 in alarm mode and 1 otherwise; unchecked maps to 0. The list is
		// stopped first, then both queries are rerun with the new type.
		filterCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (isAlarm) {
                    audioType = 2;
                } else {
                    audioType = 1;
                }
            } else {
                audioType = 0;
            }
            resetListScroll();
            restartLoaders();
        });
		acceptButton = view.findViewById(R.id.fab_accept_ringtone);
		// Sends selectedPath even when it is still empty because no row was tapped, then closes
		// the dialog.
		acceptButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPathSelected(selectedPath);
            }
            dismiss();
        });
		searchInput = view.findViewById(R.id.search_query);
		searchLayout = view.findViewById(R.id.layout_search);

		// The day theme recolours backgrounds, text and tints; the other theme only tints the
		// checkbox, search icon and search field.
		if (ReminderConfig.dayTheme) {
			dialogLayout.setBackgroundColor(ContextCompat.getColor(requireContext(),
					R.color.white));
			searchLayout.setBackgroundColor(ContextCompat.getColor(requireContext(),
					R.color.white));
			searchInput.setTextColor(ContextCompat.getColor(requireContext(),
					R.color.black_text_primary));
			searchInput.setHintTextColor(ContextCompat.getColor(requireContext(),
					R.color.black_text_disabled));
			searchInput.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
					requireContext(), R.color.colorPrimaryDay)));
			searchIcon.setColorFilter(ContextCompat.getColor(requireContext(),
					R.color.colorPrimaryDay));
			CompoundButtonCompat
					.setButtonTintList(filterCheckBox, ContextCompat.getColorStateList(requireContext(),
							R.color.colorPrimaryDay));
			filterCheckBox.setTextColor(ContextCompat.getColor(requireContext(),
					R.color.black_text_primary));
			acceptButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor
					(requireContext(), R.color.colorPrimaryDay)));
			emptyView.setTextColor(ContextCompat.getColor(requireContext(),
					R.color.black_text_disabled));
		} else {
			CompoundButtonCompat
					.setButtonTintList(filterCheckBox, ContextCompat.getColorStateList(requireContext(),
							R.color.yellow_light));
			searchIcon.setColorFilter(ContextCompat.getColor(requireContext(),
					R.color.yellow_light));
			searchInput.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
					requireContext(), R.color.yellow_light)));
		}

		// Each edit stops the list and passes the trimmed text to applyFilter, which restarts both
		// loaders.
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				resetListScroll();
				applyFilter(s.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		audioList = view.findViewById(R.id.list_audios);
		audioList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// Every state other than idle, both dragging and settling, counts as scrolling.
				scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
			}
		});
		audioList.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		audioList.setLayoutManager(layoutManager);

		// The adapter shares the displayedAudios object itself, so clearing that list empties the
		// adapter at once.
		audioAdapter = new AudioAdapter(displayedAudios);
		audioList.setAdapter(audioAdapter);

		DividerItemDecoration decoration =
				new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);

		// A custom divider drawable is set only below Lollipop.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			decoration.setDrawable(getActivity().getResources().getDrawable(R.drawable.divider));
		}

		audioList.addItemDecoration(decoration);

		// Starts both loaders with no text filter. If loaders with these ids already exist,
		// initLoader reuses them instead of building new queries.
		LoaderManager.getInstance(this).initLoader(1, null, this);
		LoaderManager.getInstance(this).initLoader(0, null, this);
		// After recreation, forces new queries built with the restored audioType, because the
		// reused loaders could still hold results for the old settings.
		if (savedInstanceState != null) {
			restartLoaders();
		}
		builder.setView(view);
		return builder.create();
	}

	/**
	 * Call the listener's "onDismiss" when the dialog is closed.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is told before the framework finishes dismissing the fragment.
		if (listener != null) {
			listener.onDismiss();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreateDialog.
		outState.putBoolean("isAlarm", isAlarm);
		outState.putString("selectedPath", selectedPath);
		outState.putInt("audioType", audioType);
	}

	/**
	 * Indicates the filter to be applied when listing the sounds.
	 */
	private void applyFilter(String filter) {
		// Unlike restartLoaders, this always passes args, even for empty text. onCreateLoader
		// ignores an empty filter, so the result is the same.
		filterText = filter;
		Bundle args = new Bundle();
		args.putString("filter", filter);
		synchronized (displayedAudios) {
			displayedAudios.clear();
		}
		if (audioAdapter != null) audioAdapter.notifyDataSetChanged();
		LoaderManager.getInstance(this).restartLoader(1, args, RingtoneDialog.this);
		LoaderManager.getInstance(this).restartLoader(0, args, RingtoneDialog.this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selection arguments, collected in the order their ? placeholders appear in the query.
		List<String> selectionsList = new ArrayList<>();
		// Defaults to the internal source, so any id other than 0 or 1 queries internal storage.
		Uri baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		String[] projection = INTERNAL_PROJECTION;
		switch (id) {
			case 0:
				baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
				projection = INTERNAL_PROJECTION;
				break;
			case 1:
				baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				projection = EXTERNAL_PROJECTION;
				break;
		}
		/* Excludes the espeak scratch files from the results. */
		StringBuilder query = new StringBuilder("(_DATA NOT LIKE ?)");
		// Binds the first placeholder, the one in the _DATA NOT LIKE test.
		selectionsList.add("%espeak-data/scratch%");
		/* Applies search filter */
		String filter = args != null ? args.getString("filter") : null;
		// Example: the filter "rain" becomes "%rain%" and is bound three times, and the query
		// becomes ((_DATA NOT LIKE ?) AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?))).
		if (filter != null && filter.length() > 0) {
			query = new StringBuilder("(" + query + " AND ((TITLE LIKE ?) OR " +
					"(ARTIST LIKE ?) OR (ALBUM LIKE ?)))");
			filter = "%" + filter + "%";
			selectionsList.add(filter);
			selectionsList.add(filter);
			selectionsList.add(filter);
		}
		/* Adds filter according to the type of ringtone */
		if (audioType == 1) {
			// Type conditions are written into the query directly without placeholders, so the
			// number of arguments does not change.
			query = new StringBuilder("(" + query + " AND (is_notification=1))");
		} else if (audioType == 2) {
			query = new StringBuilder("(" + query + " AND (is_alarm=1))");
		}
		String[] selections = selectionsList.toArray(new String[0]);
		// The rows come back ordered by TITLE_KEY, but onLoadFinished sorts the merged list again.
		return new CursorLoader(requireContext(), baseUri, projection, query.toString(),
				selections, MediaStore.Audio.Media.TITLE_KEY);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor leaves both source lists and the displayed list as they were.
		if (cursor == null) {
			return;
		}
		int id = loader.getId();
		// On an empty cursor moveToFirst returns false, so the loop is skipped and this source's
		// list stays empty after the clear.
		boolean moved = cursor.moveToFirst();
		// Passed to AudioItem, which does not store it.
		boolean external = loader.getId() == 1;
		switch (id) {
			case 0:
				internalAudios.clear();
				break;
			case 1:
				externalAudios.clear();
				break;
		}
		while (moved) {
			// Type code: IS_ALARM > 0 gives 2; otherwise IS_NOTIFICATION > 0 gives 1; otherwise 0.
			// A sound flagged as both is shown as an alarm.
			AudioItem loadedAudio = new AudioItem(
					cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
					cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
					cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
					cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
					cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)),
					external, cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) > 0 ? 2 :
					cursor.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) > 0 ? 1 : 0);
			switch (id) {
				case 0:
					internalAudios.add(loadedAudio);
					break;
				case 1:
					externalAudios.add(loadedAudio);
					break;
			}
			moved = cursor.moveToNext();
		}
		// Each callback rebuilds the whole list from both sources, so the result combines the
		// latest rows from each loader, whichever finished last.
		synchronized (displayedAudios) {
			displayedAudios.clear();
			displayedAudios.addAll(internalAudios);
			displayedAudios.addAll(externalAudios);
			// Case-insensitive title order, so for example "alarm" sorts before "Beep".
			Collections.sort(displayedAudios, new TitleComparator());
		}
		// With no rows, the message is no_ringtone when there is no search text and no_matches
		// when there is.
		if (displayedAudios.size() == 0) {
			if (filterText.length() == 0) {
				emptyView.setText(R.string.no_ringtone);
			} else {
				emptyView.setText(R.string.no_matches);
			}
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		// Assigns the same list object the adapter already holds, then redraws every row.
		audioAdapter.items = displayedAudios;
		audioAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Sets the interface that will handle the event of a sound being selected.
	 * 
	 */
	public void setListener(RingtoneListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the path to highlight and to return from accept. A value restored from saved state
	 * replaces it in onCreateDialog.
	 */
	public void setSelectedPath(String path) {
		selectedPath = path;
	}

	/**
	 * Represents a sound to be shown
	 */
	static class AudioItem {
		final int		id;
		final String	title;
		final String	artist;
		final String	album;
		final String	path;
		/**
		 * Determines if the sound is an alarm or notification.
		 * 0: normal sound
		 * 1: notification sound
		 * 2: alarm sound
		 */
		final int type;

		/**
		 * The external argument is not stored; only the type code is kept.
		 */
		AudioItem(int id, String title, String artist, String album, String path,
		          boolean external, int type) {
			// The external argument is dropped; only the type code is kept.
			this.id = id;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.path = path;
			this.type = type;
		}
	}

	/**
	 * Interface to handle events when selecting a sound.
	 * 
	 * @see RingtoneDialog
	 */
	public interface RingtoneListener {
		/**
		 * Called when a sound is selected.
		 * 
		 * @param uri
		 *            a uri that refers to the sound
		 */
		void onUriSelected(Uri uri);

		/**
		 * Called when a sound is selected.
		 * 
		 * @param path
		 *            the path of the sound
		 */
		void onPathSelected(String path);

		/**
		 * Called when the dialog is closed.
		 */
		void onDismiss();
	}

	/**
	 * Orders sounds by title, ignoring case.
	 */
	class TitleComparator implements Comparator<AudioItem> {
		@Override
		public int compare(AudioItem e1, AudioItem e2) {
			return e1.title.compareToIgnoreCase(e2.title);
		}
	}

	/**
	 * List of available sounds.
	 */
	private class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * The same list object as displayedAudios, which onLoadFinished also reassigns here.
		 */
		ArrayList<AudioItem> items;

		AudioAdapter(ArrayList<AudioItem> items) {
			this.items = items;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ringtone,
					parent, false);
			return new AudioViewHolder(itemView);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			AudioViewHolder viewHolder = (AudioViewHolder) holder;
			// Any exception while binding is printed, and the row keeps whatever it showed before.
			try {
				AudioItem item = items.get(position);
				// A tap records the path, sends a Uri parsed from that path, and rebinds rows
				// within 20 positions so the highlight moves. Example: position 5 of 100 gives
				// first -15, clamped to 0, and last 25, so 26 rows change. Position 95 gives first
				// 75 and last 115, clamped to 99, so 25 rows change.
				viewHolder.itemView.setOnClickListener(v -> {
                    selectedPath = item.path;
                    if (listener != null) {
                        listener.onUriSelected(Uri.parse(item.path));
                    }
                    int first = position - 20;
                    int last = position + 20;
                    if (first < 0) {
                        first = 0;
                    }
                    if (last > items.size() - 1) {
                        last = items.size() - 1;
                    }
                    /* Updates the visual appearance of neighboring sounds so
                     * that the selected sound is clearly highlighted. */
                    notifyItemRangeChanged(first, last - first + 1);
                });
				viewHolder.titleText.setText(item.title);
				// MediaStore's "<unknown>" artist placeholder is shown as blank, the same as null.
				if (item.artist != null && !item.artist.equals("<unknown>")) {
					viewHolder.artistText.setText(item.artist);
				} else {
					viewHolder.artistText.setText("");
				}
				if (item.album != null && !item.album.equals("<unknown>")) {
					viewHolder.albumText.setText(item.album);
				} else {
					viewHolder.albumText.setText("");
				}
				// The icon follows the type code: music note for 0, notification for 1, alarm for
				// 2.
				if (item.type == 0) {
					viewHolder.icon.setImageResource(R.drawable.ic_music_note_24dp);
				} else if (item.type == 1) {
					viewHolder.icon.setImageResource(R.drawable.ic_notification_gray_24dp);
				} else if (item.type == 2) {
					viewHolder.icon.setImageResource(R.drawable.ic_alarm_gray_24dp);
				}
				if (ReminderConfig.dayTheme) {
					viewHolder.playRow.setBackgroundColor(ContextCompat.getColor(requireContext(),
							R.color.white));
					viewHolder.icon.setColorFilter(ContextCompat.getColor(requireContext(),
							R.color.black_text_disabled));
					viewHolder.albumText.setTextColor(ContextCompat.getColor(requireContext(),
							R.color.black_text_disabled));
					viewHolder.artistText.setTextColor(ContextCompat.getColor(requireContext(),
							R.color.black_text_disabled));
					viewHolder.titleText.setTextColor(ContextCompat.getColor(requireContext(),
							R.color.black_text_primary));
				} else {
					viewHolder.icon.setColorFilter(ContextCompat.getColor(requireContext(),
							R.color.yellow));
				}
				// The row is highlighted when its path equals selectedPath; all other rows get the
				// theme's plain background.
				if (item.path.equals(selectedPath)) {
					if (ReminderConfig.dayTheme) {
						viewHolder.itemView.setBackgroundColor(ContextCompat.getColor
								(requireContext(),
										R.color.colorPrimaryLightDayTrans));
					} else {
						viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(requireContext(),
								R.color.yellow_light_trans));
					}
				} else {
					if (ReminderConfig.dayTheme) {

						viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(requireContext(),
								R.color.white));
					} else {
						viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(requireContext(),
								R.color.colorWood));
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			// Reads the shared list directly, so it changes as soon as displayedAudios is cleared
			// or refilled.
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			// Returns the MediaStore _ID of the row at this position.
			return items.get(position).id;
		}

		/**
		 * Caches the row's views so binding does not look them up again.
		 */
		class AudioViewHolder extends RecyclerView.ViewHolder {
			final ImageView		icon;
			final TextView		titleText;
			final TextView		artistText;
			final TextView		albumText;
			final LinearLayout	playRow;

			AudioViewHolder(View itemView) {
				super(itemView);
				icon = itemView.findViewById(R.id.item_icon);
				titleText = itemView.findViewById(R.id.item_title);
				artistText = itemView.findViewById(R.id.item_artist);
				albumText = itemView.findViewById(R.id.item_album);
				playRow = itemView.findViewById(R.id.audio_play);
			}
		}
	}
}
