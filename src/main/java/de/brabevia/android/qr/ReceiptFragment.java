package de.brabevia.android.qr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.qr.helpers.ReceiptAdapter;
import de.brabevia.android.qr.helpers.ReceiptPresenter;
import de.brabevia.android.qr.models.ModelReceiptResource;
import de.brabevia.android.signature.SignatureActivity;
import de.brabevia.android.util.MultipleSelector;
import de.brabevia.android.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the worker's resources of one receipt type (ReceiptService.RECEIPT_IN or RECEIPT_OUT).
 * The selected ones are signed in SignatureActivity, by drawing or with an NFC card, and the
 * receipt is created from that.
 */
public class ReceiptFragment extends Fragment {

    private static final String ARG_TYPE = "de.brabevia.android.receipt.type";
    private static final String ARG_WORKER = "de.brabevia.android.receipt.worker";
    private static final int CODE_SIGNATURE = 2020;

    private ReceiptPresenter presenter;
    private List<ModelReceiptResource> resources = new ArrayList<ModelReceiptResource>();
    private MultipleSelector selector = new MultipleSelector(null);
    private ReceiptAdapter adapter;

    private RecyclerView list;
    private View loadingView;
    private TextView infoText;
    private FloatingActionButton fab;

    public static ReceiptFragment newInstance(int type, int workerId) {
        ReceiptFragment fragment = new ReceiptFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_WORKER, workerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_receipt, container, false);
        list = (RecyclerView) root.findViewById(R.id.receipt_list);
        loadingView = root.findViewById(R.id.loadingLayout);
        infoText = (TextView) root.findViewById(R.id.receipt_info);
        fab = (FloatingActionButton) root.findViewById(R.id.receipt_fab);

        adapter = new ReceiptAdapter(resources, selector);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        // The button is offered while something is selected.
        selector.setListener(new MultipleSelector.ISelectedListener() {
            @Override
            public void onSelected(boolean isSelected) {
                setFabVisibility(selector.getCheckedPositions().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onFabClicked(getSelectedResources());
            }
        });

        presenter = new ReceiptPresenter(this, getArguments().getInt(ARG_TYPE), getArguments().getInt(ARG_WORKER),
                BrabeviaApplication.getReceiptBus());
        presenter.onViewCreated(false);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager keeps this page while another tab is shown: what changed there is loaded here.
        presenter.refreshData();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CODE_SIGNATURE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // A copy, because setData empties the list before the receipt is sent.
        List<ModelReceiptResource> selected = getSelectedResources();
        if (data.getIntExtra(SignatureActivity.EXTRA_TYPE, SignatureActivity.TYPE_ERROR) == SignatureActivity.TYPE_IDENTIFICATION) {
            presenter.createSignatureWithIdentification(selected, data.getStringExtra(SignatureActivity.EXTRA_IDENTIFICATION));
        } else {
            presenter.createSignatureWithImage(selected, data.getStringExtra(SignatureActivity.EXTRA_PATH));
        }
    }

    private List<ModelReceiptResource> getSelectedResources() {
        List<ModelReceiptResource> selected = new ArrayList<ModelReceiptResource>();
        for (int position : selector.getCheckedPositions()) {
            selected.add(resources.get(position));
        }
        return selected;
    }

    public void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
    }

    public void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }

    public void setData(List<ModelReceiptResource> data) {
        resources.clear();
        resources.addAll(data);
        selector.clearCheckedState();
        setFabVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    public void showNoItemsInfo(boolean show) {
        infoText.setText(R.string.qr_receipts_no_items);
        infoText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showErrorView(int strRes) {
        UiHelper.createErrorToast(getActivity(), strRes);
    }

    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }

    public void showUploadingView() {
        infoText.setText(R.string.qr_receipts_uploading);
        infoText.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideUploadingView() {
        infoText.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    public void showSuccessInfo() {
        UiHelper.createOkToast(getActivity(), getString(R.string.qr_receipts_success));
    }

    public void startSignatureActivity() {
        startActivityForResult(new Intent(getActivity(), SignatureActivity.class), CODE_SIGNATURE);
    }
}
