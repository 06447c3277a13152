/*
 * Lists the trainings marked as deleted in the local auxiliary store and lets the user restore
 * them. setupList reads the deleted trainings, shows them through a TrackTrainingAdapter and, on a
 * long press, asks for confirmation in a dialog. Confirming clears the deleted mark for that
 * training's uuid, drops the training from the list and the adapter, and refreshes the empty
 * message. The trainings field and the adapter have to stay in step, since updateEmptyMessage
 * decides from trainings while the list shows the adapter's rows.
 */
package com.obtania.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.android.R;
import com.obtania.android.track.Training;
import com.obtania.android.view.SuperListView;

import app.adapter.TrackTrainingAdapter;
import app.dialogs.ButtonDialogBuilder;
import app.local.storage.LocalDatabase;

import java.util.List;

public class RemovedTrainingListFragment extends Fragment {

    public SuperListView listView;
    public List<Training> trainings;
    public TrackTrainingAdapter adapter;
    public TextView emptyMessageView;

    /**
     * Uses listView and emptyMessageView, so it runs only after onCreateView has found them.
     */
    public void setupList() {

        // Read once here into final locals so the nested listeners can use them.
        final String titleText = this.getActivity().getString(R.string.dialog_restore_training_synchronization_title);
        final String messageText = this.getActivity().getString(R.string.dialog_restore_training_synchronization_message);
        final String confirmText = this.getActivity().getString(R.string.dialog_restore_training_synchronization_confirm);

        LocalDatabase dataComponent = LocalDatabase.getInstance(this.getActivity());
        this.trainings = dataComponent.auxInformationStore.getDeletedTrainings();
        this.adapter = new TrackTrainingAdapter(this.getActivity());
        this.adapter.addAll(this.trainings);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                ButtonDialogBuilder builder = new ButtonDialogBuilder(getActivity());
                builder.setTitle(titleText);
                builder.setMessage(messageText);
                builder.positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Looked up when the dialog is confirmed, at the position captured when
                        // the row was long-pressed.
                        Training training = (Training) listView.getItemAtPosition(position);
                        LocalDatabase localDatabase = LocalDatabase.getInstance(getActivity());
                        localDatabase.auxInformationStore.clearTrainingDeleted(training.uuid);
                        // The training is removed from the backing list that decides the empty
                        // message, and from the rows shown.
                        trainings.remove(training);
                        adapter.remove(training);
                        updateEmptyMessage();
                        Toast.makeText(getActivity(), confirmText, Toast.LENGTH_SHORT).show();
                    }
                };
                builder.buildDialog().show();
                // Returning true consumes the long press.
                return true;
            }
        });
        this.updateEmptyMessage();
    }

    public void updateEmptyMessage() {
        // Refreshes the rows before the message is shown or hidden; once the last training is
        // restored, trainings is empty and the message becomes visible.
        this.adapter.notifyDataSetChanged();
        if (this.trainings.isEmpty()) {
            this.emptyMessageView.setVisibility(View.VISIBLE);
        }
        else {
            this.emptyMessageView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.removed_training_list_fragment, container, false);

        this.emptyMessageView = (TextView) view.findViewById(R.id.RemovedTrainingFragmentEmptyMessageView);
        // Both views are found before setupList, which needs them.
        this.listView = (SuperListView) view.findViewById(R.id.RemovedTrainingFragmentList);

        this.setupList();

        return view;
    }
}
