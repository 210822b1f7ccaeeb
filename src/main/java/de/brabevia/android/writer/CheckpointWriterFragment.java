/*
 * Shows a searchable list of checkpoints grouped under job-name headers, and writes the tapped
 * checkpoint to an NFC tag. onStart registers on the checkpoint bus and posts a
 * GetCheckpointsEvent. The AllCheckpointsEvent that answers it rebuilds both the shown list and a
 * backup copy that the search filter reads from. Tapping a non-header row stores
 * selectedCheckpoint and opens a progress dialog. The next tag passed to setNfcTag is written with
 * that checkpoint, and the dialog's dismissal clears the selection.
 */
package de.brabevia.android.writer;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.otto.Subscribe;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.database.ProviderTagTime;
import de.brabevia.android.checkpoint.events.AllCheckpointsEvent;
import de.brabevia.android.checkpoint.events.GetCheckpointsEvent;
import de.brabevia.android.checkpoint.helpers.CheckpointApi;
import de.brabevia.android.checkpoint.helpers.nfc.NfcEncrypter;
import de.brabevia.android.checkpoint.models.ModelCheckpoint;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.DividerItemDecoration;
import de.brabevia.android.writer.helpers.CheckpointListAdapter;
import de.brabevia.android.writer.helpers.NfcTagWriter;
import de.brabevia.android.writer.models.CheckpointListItem;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CheckpointWriterFragment extends Fragment implements INfcCallback, CheckpointListAdapter.OnClickListener {

    private RecyclerView recyclerView;
    private View root;
    private CheckpointListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private NfcProgressDialog nfcWriteDialog;
    /**
     * Set by onClick and cleared by the dialog's onDismiss; setNfcTag writes a tag only while this
     * is non-null.
     */
    private ModelCheckpoint selectedCheckpoint;

    /**
     * The list the adapter shows; it is only ever mutated in place, never reassigned, because the
     * adapter holds this same instance.
     */
    private List<CheckpointListItem> items;
    /**
     * A second, full set of rows built alongside items, handed to searchFilter as the source to
     * filter from.
     */
    private List<CheckpointListItem> itemsBackup;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_write_checkpoint, container, false);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.feature_writer_checkpoint);
        ((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

        recyclerView = root.findViewById(R.id.recycler_view);
        refreshLayout = root.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh requests a fresh load; the spinner is stopped in
                // onCheckpointsDownloaded.
                BrabeviaApplication.getCheckpointBus().post(new GetCheckpointsEvent(true));
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.default_divider));
        items = new ArrayList<CheckpointListItem>();
        itemsBackup = new ArrayList<>();
        adapter = new CheckpointListAdapter(items, this);
        recyclerView.setAdapter(adapter);

        // Without this, onCreateOptionsMenu is not called and the search view never appears.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_activity_storage_content, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting and typing both pass itemsBackup, so every query is matched against
                // the full loaded set rather than an earlier result.
                adapter.searchFilter(text, itemsBackup);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                adapter.searchFilter(text, itemsBackup);
                return true;
            }
        });
    }

    @Override
    public void setNfcTag(Tag tag, NfcIntent.INTENT_TYPE type) {
        if (tag == null) {
            return;
        }

        // With no tapped checkpoint, a tag only produces an error toast.
        if (selectedCheckpoint != null) {
            NfcTagWriter nfcTagWriter = new NfcTagWriter(selectedCheckpoint);
            boolean success = nfcTagWriter.writeTag(tag, new NfcEncrypter(), selectedCheckpoint.getCheckpointId());

            // The write time is stored locally only for a successful write; saveTimeTags uploads it.
            ContentValues values = new ContentValues(2);
            values.put("date", new Date().getTime());
            values.put("_id", selectedCheckpoint.getCheckpointId());
            if (success) {
                getActivity().getContentResolver().insert(ProviderTagTime.CONTENT_URI, values);
            }
            final CheckpointApi api = new CheckpointApi(getActivity());

            final Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 500 ms whether or not the write succeeded, as feedback that the tag was
            // handled.
            v.vibrate(500);

            // Kept in a local because dismissing the dialog leads to onDismiss setting
            // selectedCheckpoint to null.
            ModelCheckpoint tempCheckpoint = selectedCheckpoint;
            dismissNfcWriteDialog();
            if (success && tempCheckpoint != null) {
                Toast.makeText(getActivity(), R.string.writer_nfc_success, Toast.LENGTH_SHORT).show();
                api.saveTimeTags();

                // Updates only the first shown row whose id matches; itemsBackup keeps its old
                // write time.
                for (CheckpointListItem item : items) {
                    if (item.getId() == tempCheckpoint.getCheckpointId()) {
                        items.get(items.indexOf(item)).setTagWritten(new Date());
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else {
                UiHelper.createErrorToast(getActivity(), R.string.writer_nfc_failed);
            }
        } else {
            UiHelper.createErrorToast(getActivity(), R.string.checkpoint_no_checkpoint_selected);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with unregister in onStop, so bus events arrive only while started; the load
        // request is posted after registering so its reply can reach this subscriber.
        BrabeviaApplication.getCheckpointBus().register(this);
        BrabeviaApplication.getCheckpointBus().post(new GetCheckpointsEvent(true));

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        // Devices without NFC get a null adapter and see no toast; only a present but disabled
        // adapter triggers the warning.
        if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            Toast.makeText(getActivity(), R.string.scan_nfc_off, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        BrabeviaApplication.getCheckpointBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes any write dialog still open when the fragment is destroyed.
        dismissNfcWriteDialog();
        super.onDestroy();
    }

    @Subscribe
    public void onCheckpointsDownloaded(AllCheckpointsEvent event) {
        refreshLayout.setRefreshing(false);
        int size = items.size();
        items.clear();
        itemsBackup.clear();
        // The old size is taken before clearing so the adapter is told how many rows were removed.
        adapter.notifyItemRangeRemoved(0, size);

        if (event.isSuccess()) {
            // Sorting by job and then by name puts each job's checkpoints next to each other, so a
            // header is added only when the job name changes; jobs A, A, B give header A, A1, A2,
            // header B, B1.
            Collections.sort(event.getCheckpoints(), new CheckpointComparator());
            String lastJobName = "";
            for (ModelCheckpoint checkpoint : event.getCheckpoints()) {
                if (!checkpoint.getJobName().equals(lastJobName)) {
                    items.add(CheckpointListItem.headerItem(checkpoint));
                    itemsBackup.add(CheckpointListItem.headerItem(checkpoint));
                    lastJobName = checkpoint.getJobName();
                }
                items.add(CheckpointListItem.normalItem(checkpoint));
                itemsBackup.add(CheckpointListItem.normalItem(checkpoint));
            }
            adapter.notifyItemRangeInserted(0, items.size());
        } else {
            UiHelper.createErrorToast(getActivity(), R.string.error_unknown);
        }
    }

    @Override
    public void onClick(int position) {
        // position indexes the items list, not itemsBackup; headers are ignored.
        CheckpointListItem checkpoint = items.get(position);

        if (checkpoint.isHeader()) {
            return;
        }

        // in case no timestamp was stored yet
        if (checkpoint.getTagWritten() == null) {
            // A missing write time becomes 0L in the copy used for writing.
            selectedCheckpoint = new ModelCheckpoint(checkpoint.getId(), checkpoint.getTitle(), checkpoint.getDescription(),
                    checkpoint.getJobId(), 0L, checkpoint.getSort(), 0);
        } else {
            selectedCheckpoint = new ModelCheckpoint(checkpoint.getId(), checkpoint.getTitle(), checkpoint.getDescription(),
                    checkpoint.getJobId(), checkpoint.getTagWritten().getTime(), checkpoint.getSort(), 0);
        }

        // The dialog is given this fragment so that its onDismiss can clear the selection.
        nfcWriteDialog = new MyNfcWriterDialog(this);
        nfcWriteDialog.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    private void dismissNfcWriteDialog() {
        if (nfcWriteDialog != null) {
            // An IllegalArgumentException from dismiss is caught and printed, so the field is
            // still set to null afterwards.
            try {
                nfcWriteDialog.dismiss();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        nfcWriteDialog = null;
    }

    /**
     * Orders by job name, then by checkpoint name, both ignoring case; a checkpoint in job "alpha"
     * sorts before one in job "Beta" whatever their own names.
     */
    public static class CheckpointComparator implements Comparator<ModelCheckpoint> {
        @Override
        public int compare(ModelCheckpoint lhs, ModelCheckpoint rhs) {
            int result = lhs.getJobName().compareToIgnoreCase(rhs.getJobName());
            if(result==0) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            } else
                return result;
        }
    }

    public static class MyNfcWriterDialog extends NfcProgressDialog {

        private final CheckpointWriterFragment fragment;

        /**
         * No-argument constructor for when the system recreates the dialog; such an instance has
         * no fragment, so its onDismiss leaves the selection untouched.
         */
        public MyNfcWriterDialog() {
            super();
            this.fragment = null;
        }

        public MyNfcWriterDialog(@NonNull CheckpointWriterFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void onDismiss(@NonNull final DialogInterface dialog) {
            super.onDismiss(dialog);
            if (fragment != null) {
                // Clearing both fields means a tag arriving after the dialog closes is refused
                // with the no-checkpoint-selected error.
                fragment.selectedCheckpoint = null;
                fragment.nfcWriteDialog = null;
            }
            ZLog.e("onDismiss");
        }
    }
}
