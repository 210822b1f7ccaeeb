package de.brabevia.android.writer;

import android.content.DialogInterface;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.helpers.nfc.ByteConverter;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.callback.ModelStaffCardCallback;
import de.brabevia.android.downloader.request.RequestFindWorkers;
import de.brabevia.android.downloader.request.RequestWriteStaffCardHistory;
import de.brabevia.android.downloader.response.ResponseFindWorkers;
import de.brabevia.android.downloader.response.ResponseWriteStaffCardHistory;
import de.brabevia.android.models.ModelStaffCard;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.qr.helpers.WorkersAdapterNFC;
import de.brabevia.android.util.Session;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.writer.helpers.NfcTagWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes staff cards: search a worker, choose them, hold a tag to the device. The tag gets the
 * worker's identification (NfcTagWriter) and the card is recorded at the server, or queued for
 * ServiceNfcSynchronize by ModelStaffCardCallback when that fails.
 */
public class WorkerWriterFragment extends Fragment implements INfcCallback {

    private List<ModelWorker> workers = new ArrayList<ModelWorker>();
    private WorkersAdapterNFC adapter;
    private EditText searchText;
    private ModelWorker selectedWorker;
    private MyNfcWriterDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_search, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.feature_writer_worker);
        ((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

        adapter = new WorkersAdapterNFC(getActivity(), workers);
        ListView list = (ListView) view.findViewById(R.id.workersList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                selectedWorker = adapter.getItem(position);
                dialog = new MyNfcWriterDialog();
                dialog.show(getChildFragmentManager(), "dialog");
            }
        });

        searchText = (EditText) view.findViewById(R.id.searchEdit);
        view.findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        return view;
    }

    private void search() {
        workers.clear();
        adapter.notifyDataSetChanged();
        ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(
                new IDownloaderCallback<ResponseFindWorkers>() {
                    @Override
                    public void onDownloadSuccess(ResponseFindWorkers result) {
                        workers.addAll(result.getWorkers());
                        adapter.wordToHighlight(searchText.getText().toString());
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDownloadError(ResponseFindWorkers result) {
                        UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                    }
                }, ResponseFindWorkers.class).download(new RequestFindWorkers(searchText.getText().toString()));
    }

    @Override
    public void setNfcTag(Tag tag, NfcIntent.INTENT_TYPE type) {
        if (selectedWorker == null) {
            UiHelper.createErrorToast(getActivity(), R.string.qr_empl_select);
            return;
        }
        ModelWorker worker = selectedWorker;
        boolean ok = new NfcTagWriter(worker).writeTag(tag);
        dialog.dismiss();
        if (!ok) {
            UiHelper.createErrorToast(getActivity(), R.string.writer_nfc_failed);
            return;
        }
        Toast.makeText(getActivity(), R.string.writer_nfc_success, Toast.LENGTH_SHORT).show();
        ModelStaffCard card = new ModelStaffCard(new ByteConverter(tag.getId()).toHex(), worker.getId(),
                worker.getNumber(), new Date(), Session.userid, 0);
        ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(
                new ModelStaffCardCallback(card), ResponseWriteStaffCardHistory.class)
                .download(new RequestWriteStaffCardHistory(card));
    }

    public static class MyNfcWriterDialog extends NfcProgressDialog {
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((WorkerWriterFragment) getParentFragment()).selectedWorker = null;
        }
    }
}
