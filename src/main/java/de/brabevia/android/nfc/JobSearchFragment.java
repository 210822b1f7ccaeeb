/*
 * Lets the user search jobs by text and pick one. The pick goes to an OnJobSelectedCallback or,
 * when none is set, opens NfcActivity with the job and any NFC tag received through setNfcTag. A
 * search clears the shared jobs list, shows a cancelable spinner and starts an asynchronous
 * download; its callback refills the list, refreshes the adapter and drops the downloader
 * reference. The instance is retained across configuration changes, so jobs, nfcTag and the
 * callback survive while onCreateView rebuilds the views. Whether a callback is set also decides
 * the request's search mode, the empty-result message and the options menu.
 */
package de.brabevia.android.nfc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.helpers.OnJobSelectedCallback;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestFindJob;
import de.brabevia.android.downloader.response.ResponseFindJobs;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.JobAdapter;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JobSearchFragment extends Fragment implements INfcCallback {
    private EditText searchText;
    private ListView jobList;

    private Tag nfcTag;

    private List<ModelJob> jobs;
    private JobAdapter jobAdapter;
    private ProgressDialog progDialog;

    private static final String LOG = "JobSearchFragment";

    private OnJobSelectedCallback jobSelectedCallback;
    private IDownloaderCallback<ResponseFindJobs> jobsCallback;
    private IDownloader<ResponseFindJobs> jobsDownloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLog.e("onCreate");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps jobs, nfcTag and jobsCallback across rotation, which is why
        // onCreateView creates them only when null.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        getActivity().startService(new Intent(getActivity(), ServiceOnNewLogin.class));
    }

    /**
     * The host activity must implement IToolbarHostActivity, or the cast throws
     * ClassCastException.
     */
    private void setActionBar(View v) {
        Toolbar t = (Toolbar) v.findViewById(R.id.toolbar);
        t.setTitle(getString(R.string.scan_title));
        ((IToolbarHostActivity ) getActivity()).setToolbar(t);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_job_search, container, false);
        ZLog.e("onCreateView");
        setActionBar(v);
        // jobs is null only on the first view creation of this instance, so a rebuilt view keeps
        // earlier results. A tag that arrived before the first view prompts the user to pick a
        // job.
        if (jobs == null) {
            ZLog.e("job null");
            jobs = new ArrayList<>();

            if (nfcTag != null) {
                UiHelper.createErrorToast(getActivity(), R.string.scan_job_select);
            }
        }

        jobList = (ListView) v.findViewById(R.id.workersList);
        // Each rebuild wraps the same jobs list in a new adapter. Here searchText still holds the
        // previous view's field, so its text restores the old highlight before the field is
        // replaced below.
        jobAdapter = new JobAdapter(getActivity(), jobs);
        if (searchText != null) {
            jobAdapter.wordToHighlight(searchText.getText().toString());
        }
        jobList.setAdapter(jobAdapter);
        jobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a callback the job opens in NfcActivity. A pending tag is passed along
                // once and then cleared, so it is not attached to the next pick.
                if (jobSelectedCallback == null) {
                    Intent i = new Intent(getActivity(), NfcActivity.class);
                    i.putExtra("de.brabevia.android.modeljob", (Serializable) jobAdapter.getItem(position));

                    if (nfcTag != null) {
                        i.putExtra(NfcAdapter.EXTRA_TAG, nfcTag);
                        nfcTag = null;
                    }
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.in_right, R.anim.out_left);
                }
                else {
                    jobSelectedCallback.onJobSelected((ModelJob) jobAdapter.getItem(position));
                }
            }
        });

        searchText = (EditText) v.findViewById(R.id.searchEdit);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches on the search action, IME_NULL or the Enter key; any other action is
                // left to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    performJobSearch();
                    return true;
                }
                return false;
            }
        });

        v.findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performJobSearch();
            }
        });

        // Created once per retained instance. It reads jobs, jobAdapter and searchText through the
        // fragment's fields, so it updates whichever view is current when the result arrives.
        if (jobsCallback == null) {
            jobsCallback = new IDownloaderCallback<ResponseFindJobs>() {
                @Override
                public void onDownloadSuccess(ResponseFindJobs result) {
                    // Results are appended, but performJobSearch cleared the list before the
                    // request, so it holds only this search's jobs.
                    jobs.addAll(result.getJobs());
                    jobAdapter.wordToHighlight(searchText.getText().toString());
                    jobAdapter.notifyDataSetChanged();
                    dismissDialog();

                    // An empty result shows one message in NFC mode (no callback) and another in
                    // selection mode.
                    if (jobs.size() == 0) {
                        if (jobSelectedCallback == null) {
                            UiHelper.createErrorToast(getActivity(), R.string.scan_no_job_nfc);
                        }
                        else {
                            UiHelper.createErrorToast(getActivity(), R.string.scan_no_job);
                        }
                    }

                    // Clearing the reference means a later cancel of the dialog no longer tries to
                    // cancel a finished download.
                    jobsDownloader = null;
                }

                @Override
                public void onDownloadError(ResponseFindJobs result) {
                    dismissDialog();
                    UiHelper.createErrorToast(getActivity(), R.string.error_connection);
                    jobsDownloader = null;
                }
            };
        }

        return v;
    }

    @Override
    public void setNfcTag(Tag tag, NfcIntent.INTENT_TYPE intentType) {
        // The tag is kept until a job is picked. The toast shows only while attached; otherwise
        // onCreateView shows it if the view is being created for the first time.
        nfcTag = tag;
        if (getActivity() != null) {
            UiHelper.createErrorToast(getActivity(), R.string.scan_job_select);
        }
    }

    private void performJobSearch() {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Clearing first keeps results of an earlier search from mixing with the new ones.
        jobs.clear();
        jobAdapter.notifyDataSetChanged();

        progDialog = new ProgressDialog(getActivity());
        progDialog.setMessage(getString(R.string.scan_job_search));
        progDialog.setIndeterminate(false);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setCancelable(true);
        // Cancelling the dialog with back or an outside touch cancels the running download, if
        // there is one.
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (jobsDownloader != null) {
                    jobsDownloader.cancel();
                }
            }
        });
        progDialog.show();

        // Each search gets a new downloader, but all of them share the one jobsCallback.
        jobsDownloader = ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory().getAsyncDownloader(jobsCallback, ResponseFindJobs.class);
        RequestFindJob request = null;
        // The second argument selects the search mode: "NFC" when there is no callback, "Layout"
        // when jobs are picked for a callback.
        if (jobSelectedCallback == null) {
            request = new RequestFindJob(searchText.getText().toString(), "NFC");
        }
        else {
            request = new RequestFindJob(searchText.getText().toString(), "Layout");
        }
        jobsDownloader.download(request);
    }

    public void setOnJobSelectedListener(OnJobSelectedCallback cb) {
        jobSelectedCallback = cb;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is offered only in NFC mode, so the callback must be set before the menu is
        // created for it to be hidden.
        if (jobSelectedCallback == null) {
            inflater.inflate(R.menu.menu_activity_nfc, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_my_res: {
                // Opens NfcActivity without a job or tag extra.
                startActivity(new Intent(getActivity(), NfcActivity.class));
                return true;
            }
            default: {
                // do nothing
                return false;
            }
        }
    }

    private void dismissDialog() {
        // Returns early when no dialog was ever created. An IllegalArgumentException from dismiss
        // is printed and not rethrown.
        if (progDialog == null) {
            return;
        }

        try {
            progDialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
