package de.brabevia.android.custom_layout;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.EventDetailsActivity;
import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.custom_layout.helper.OccasionMainAdapter;
import de.brabevia.android.custom_layout.model.ModelOccasionDetails;
import de.brabevia.android.custom_layout.model.OccasionListItem;
import de.brabevia.android.custom_layout.presenters.OccasionMainPresenter;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestOccasionDetails;
import de.brabevia.android.downloader.response.ResponseOccasionDetails;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.DividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The occasions overview (feature WARNING): the user's scans and events, newest first, under one
 * header row per day. The search box filters them, the add button opens a new event and a tap
 * opens the event's details.
 */
public class OccasionMainFragment extends Fragment implements OccasionMainAdapter.OnClickListener {

    private OccasionMainPresenter presenter;
    private OccasionMainAdapter adapter;
    private EditText searchView;
    private View loader;
    private IDownloader<ResponseOccasionDetails> downloader;

    /**
     * Every row as downloaded; items is the filtered copy the adapter shows.
     */
    private final List<OccasionListItem> originals = new ArrayList<>();
    private final List<OccasionListItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_occasion_main, container, false);
        presenter = new OccasionMainPresenter(this, BrabeviaApplication.getCustomLayoutCommunicationBus());

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_occasion);
        ((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

        loader = root.findViewById(R.id.occasion_loader);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.occasion_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.default_divider));
        adapter = new OccasionMainAdapter(items, this);
        list.setAdapter(adapter);

        searchView = (EditText) root.findViewById(R.id.occasion_search);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.searchFilter(s.toString(), originals);
            }
        });

        root.findViewById(R.id.occasion_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onAddButtonClicked();
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onParentStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded each time the screen comes back, so an event saved meanwhile shows.
        loadOccasions();
    }

    @Override
    public void onStop() {
        presenter.onParentStop();
        if (downloader != null) {
            downloader.cancel();
        }
        super.onStop();
    }

    private void loadOccasions() {
        loader.setVisibility(View.VISIBLE);
        downloader = ((BrabeviaApplication) getActivity().getApplication()).getDownloaderFactory()
                .getAsyncDownloader(new IDownloaderCallback<ResponseOccasionDetails>() {
                    @Override
                    public void onDownloadSuccess(ResponseOccasionDetails response) {
                        loader.setVisibility(View.GONE);
                        showOccasions(response.getOccasionDetails());
                    }

                    @Override
                    public void onDownloadError(ResponseOccasionDetails response) {
                        loader.setVisibility(View.GONE);
                        UiHelper.createErrorToast(getActivity(), R.string.error_unknown);
                    }
                }, ResponseOccasionDetails.class);
        downloader.download(new RequestOccasionDetails());
    }

    /**
     * Sorts the occasions newest first and puts a header row before the first one of each day.
     */
    private void showOccasions(List<ModelOccasionDetails> occasions) {
        Collections.sort(occasions, (o1, o2) -> o2.getScanTime().compareTo(o1.getScanTime()));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        originals.clear();
        String lastDay = null;
        for (ModelOccasionDetails occasion : occasions) {
            String occasionDay = day.format(occasion.getScanTime());
            if (!occasionDay.equals(lastDay)) {
                originals.add(OccasionListItem.headerItem(occasion));
                lastDay = occasionDay;
            }
            originals.add(OccasionListItem.normalItem(occasion));
        }
        adapter.searchFilter(searchView.getText().toString(), originals);
    }

    @Override
    public void onClick(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        OccasionListItem item = items.get(position);
        Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
        intent.putExtra(EventDetailsActivity.INTENT_EVENT, new ModelOccasion(item.getScanTime(), item.getId()));
        intent.putExtra(EventDetailsActivity.INTENT_CHK_NAME, item.getCheckpointName());
        startActivity(intent);
    }
}
