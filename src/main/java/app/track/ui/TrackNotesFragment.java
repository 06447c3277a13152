/*
 * Lists one track's notes from the local "trackNote" table, ordered by trackPointProgressive, and
 * lets the user add, edit and delete them. A tap opens the edit dialog; a long press asks to
 * delete. Changes are written to the database and to the in-memory notes list, then refreshNotes
 * redraws the list and the empty message. A hosting activity that implements TrackNotesHost
 * supplies the track and the current track point; without a host, the track field must be set
 * before the view is created. highlightedNotes survives recreation through the saved-state bundle.
 */
package app.track.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.TrackNoteAdapter;
import app.adapter.TrackNoteTypeSpinnerAdapter;
import app.local.dao.StorageDao;
import app.dialogs.ButtonDialogBuilder;
import app.local.storage.LocalDatabase;
import app.util.DateUtils;
import app.util.PrefsCompat;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class TrackNotesFragment extends Fragment {

	/**
	 * Implemented by the hosting activity to supply the track whose notes are shown and the point
	 * a new note is attached to.
	 */
	public interface TrackNotesHost {

		public Track getTrack();
		public TrackPoint getTrackPoint();
	}

	public TrackNoteAdapter adapter;
	public ListView listView;
	public TextView emptyMessageView;
	public List<TrackNote> notes;

	public Track track;

	public TrackNotesHost host;

	/**
	 * Notes drawn with the highlight color, carried across recreation under the "highlightedNotes"
	 * bundle key.
	 */
	public Set<TrackNote> highlightedNotes;

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without a host, new notes get track point 0 and track must come from elsewhere.
		if (activity instanceof TrackNotesHost)
			host = (TrackNotesHost) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			List<TrackNote> savedNotes = savedInstanceState.getParcelableArrayList("highlightedNotes");
			if (savedNotes != null)
				highlightedNotes = new HashSet<TrackNote>(savedNotes);
			else
				highlightedNotes = new HashSet<TrackNote>();
		} else
			highlightedNotes = new HashSet<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, no view is built and no notes are loaded.
		if (container == null)
			return null;

		View v = inflater.inflate(R.layout.track_notes_fragment, container, false);
		emptyMessageView = (TextView) v.findViewById(R.id.TrackNotesEmptyMessageView);
		listView = (ListView) v.findViewById(R.id.TrackNotesList);
		// Must run after listView and emptyMessageView are found, since loadNotes sets the adapter
		// and the empty message on them.
		loadNotes();

		// A position of -1 means the note is no longer in the adapter, so it is skipped.
		for (TrackNote note : highlightedNotes) {
			int pos = adapter.getPosition(note);
			if (pos != -1) {
				listView.getChildAt(pos).setBackgroundColor(getActivity().getResources().getColor(R.color.note_highlighted_color));
				highlightedNotes.add(note);
			}
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Nothing is saved when there are no highlights; onCreate then starts from an empty set.
		if (highlightedNotes == null || highlightedNotes.isEmpty())
			return;

		// Copied into an ArrayList because putParcelableArrayList accepts only that type.
		ArrayList<TrackNote> arrayList = new ArrayList<>(highlightedNotes.size());
		for (TrackNote n : highlightedNotes)
			arrayList.add(n);
		savedInstanceState.putParcelableArrayList("highlightedNotes", arrayList);
	}

	/**
	 * Call after changing notes or any note's fields. The empty message shows only when notes has
	 * no entries.
	 */
	public void refreshNotes() {
		adapter.notifyDataSetChanged();
		if (notes.isEmpty())
			emptyMessageView.setVisibility(View.VISIBLE);
		else
			emptyMessageView.setVisibility(View.GONE);
	}

	/**
	 * Mutates the given note in place, stamps lastEdit with the current time, writes the row and
	 * redraws.
	 */
	public void updateNote(TrackNote note, String name, String contents, int type) {
		note.name = name;
		note.note = contents;
		note.type = type;
		note.lastEdit = DateUtils.nowString();
		LocalDatabase.getInstance(getActivity()).updateTrackNote(note);
		refreshNotes();
	}

	/**
	 * A null note opens the dialog in add mode with the add title; a non-null note prefills the
	 * fields and uses the edit title.
	 */
	public final void showNoteEditDialog(final TrackNote note) {
		String title = getActivity().getString(R.string.track_note_add_title);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View contents = inflater.inflate(R.layout.track_note_edit, null);

		final EditText noteName = (EditText) contents.findViewById(R.id.TrackNoteEditNameText);
		final EditText noteText = (EditText) contents.findViewById(R.id.TrackNoteEditNoteText);
		final Spinner spinner = (Spinner) contents.findViewById(R.id.TrackNoteEditTypeSpinner);
		spinner.setAdapter(new TrackNoteTypeSpinnerAdapter(getActivity()));

		if (note != null) {
			noteName.setText(note.name);
			noteText.setText(note.note);
			spinner.setSelection(TrackNoteTypeSpinnerAdapter.typeToIndex(note.type));
			title = getActivity().getString(R.string.track_note_edit_title);
		} else {
			spinner.setSelection(TrackNoteTypeSpinnerAdapter.typeToIndex(0));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(contents).setTitle(title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						String name = noteName.getText().toString();
						String text = noteText.getText().toString();
						// Spinner items are Integer note types, so the selection is unboxed as the
						// type.
						Integer type = (Integer) spinner.getSelectedItem();
						if (note == null) {
							int noteType = type;
							// Attaches the note to the host's current track point, or to 0 when
							// there is no host or no current point.
							int trackPoint = (host != null && host.getTrackPoint() != null) ? host.getTrackPoint().getProgressive() : 0;
							long authorUUID = MainApp.instance.getCurrentUser().uuid;
							String trackUUID = track.uuid;
							TrackNote n = new TrackNote();
							String now = DateUtils.nowString();
							n.setAuthorUuid(authorUUID);
							n.date = now;
							n.lastEdit = now;
							n.name = "";
							n.note = "";
							n.setUuid(UUID.randomUUID().toString());
							n.trackUuid = trackUUID;
							n.type = 0;
							n.trackPointProgressive = trackPoint;
							n.name = name;
							n.note = text;
							n.type = noteType;
							// Inserted into the database before it joins the list. It is appended
							// at the end and takes its trackPointProgressive place only when
							// loadNotes queries again.
							LocalDatabase.getInstance(getActivity()).insertTrackNote(n);
							TrackNotesFragment.this.notes.add(n);
							refreshNotes();
						} else
							updateNote(note, name, text, type.intValue());
						dialog.cancel();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog noteDialog = builder.create();
		noteDialog.setCancelable(true);
		noteDialog.setCanceledOnTouchOutside(true);
		noteDialog.show();
	}

	public void loadNotes() {
		final String title = getActivity().getString(R.string.track_note_delete_title);
		final String message = getActivity().getString(R.string.track_note_delete_message);

		// Re-read from the host on every load; without a host, the previously set track is used.
		if (host != null)
			track = host.getTrack();

		LocalDatabase localDatabase = LocalDatabase.getInstance(getActivity());
		SQLiteDatabase db = localDatabase.database;
		ArrayList<TrackNote> loadedNotes = new ArrayList<>();
		Cursor cursor = db.query("trackNote", null, "trackUUID = ?", new String[]{track.uuid}, null, null,
				"trackPointProgressive");
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop adds
		// nothing.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			loadedNotes.add(StorageDao.readTrackNote(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		notes = loadedNotes;
		adapter = new TrackNoteAdapter(getActivity(), notes);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						TrackNote note = (TrackNote) listView.getItemAtPosition(position);
						showNoteEditDialog(note);
					}
				});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				ButtonDialogBuilder dialogBuilder = new ButtonDialogBuilder(getActivity());
				dialogBuilder.setTitle(title);
				dialogBuilder.setMessage(message);
				dialogBuilder.positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The note is looked up when the deletion is confirmed, using the position
						// captured at the long press.
						TrackNote note = (TrackNote) listView.getItemAtPosition(position);
						SQLiteDatabase noteDb = LocalDatabase.getInstance(getActivity()).database;
						try {
							// endTransaction in finally commits only if setTransactionSuccessful
							// was reached; otherwise the delete is rolled back.
							noteDb.beginTransaction();
							noteDb.delete("trackNote", "uuid = ?", new String[]{note.uuid});
							noteDb.setTransactionSuccessful();
						} finally {
							noteDb.endTransaction();
						}
						// Record the deleted note's uuid together with its track uuid
						SharedPreferences.Editor editor = LocalDatabase.getInstance(getActivity()).auxInformationStore.context
								.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE).edit();
						// For a note with uuid "abc", the key is "TrackNotesDeleted=abc" and the
						// value is the note's track uuid.
						editor.putString(new StringBuilder("TrackNotesDeleted=").append(note.uuid).toString(),
								note.trackUuid);
						PrefsCompat.applyChanges(editor);
						notes.remove(note);
						refreshNotes();
					}
				};
				AlertDialog dialog = dialogBuilder.buildDialog();
				dialog.show();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		// Same rule as refreshNotes: the message shows only for an empty list.
		if (notes.isEmpty())
			emptyMessageView.setVisibility(View.VISIBLE);
		else
			emptyMessageView.setVisibility(View.GONE);
	}
}
