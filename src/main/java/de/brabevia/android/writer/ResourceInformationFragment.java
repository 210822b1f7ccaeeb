/*
 * Looks up a resource from a scanned QR code or NFC tag and shows its name, heading and NFC
 * number. Both scan paths end in downloadInformation, which shows a cancellable progress dialog
 * and runs one download at a time. The callback built in onActivityCreated dismisses that dialog,
 * then either fills the text views or hides them and shows an error toast. A tag can arrive
 * through setNfcTag before the fragment is added, so it is kept in nfcTag and read once
 * onActivityCreated runs. NfcContentReader reads the tag, and its onPostExecute passes the text on
 * to onNfcItemScanned.
 */
package de.brabevia.android.writer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.downloader.IDownloader;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.RequestResourceInformation;
import de.brabevia.android.downloader.response.ResponseResourceInformation;
import de.brabevia.android.nfc.helpers.INfcCallback;
import de.brabevia.android.nfc.helpers.NfcContentReader;
import de.brabevia.android.nfc.helpers.NfcIntent;
import de.brabevia.android.qr.ScannerZxingActivity;
import de.brabevia.android.qr.models.ModelQrItem;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

public class ResourceInformationFragment extends Fragment implements
		INfcCallback {

	private TextView textName, textHeader, textNfcNumber;
	/**
	 * Two spacer views, shown and hidden together with the text views.
	 */
	private View[] spacers;
	private IDownloader<ResponseResourceInformation> resourceInformationDownloader;
	private IDownloaderCallback<ResponseResourceInformation> resourceInformationCallback;
	private Dialog loadingDialog;
	/**
	 * Tag waiting to be read; setNfcTag sets it and handleTag clears it once a read starts.
	 */
	private Tag nfcTag;

	/**
	 * Registered at construction, because the Activity Result API requires registration before the
	 * fragment is created. A cancelled scan gives null contents and does nothing; text that cannot
	 * become a ModelQrItem ends in a bad-code toast.
	 */
	private final ActivityResultLauncher<ScanOptions> _barcodeLauncher = this
			.registerForActivityResult(new ScanContract(), result -> {
                if (result.getContents() != null) {
                    try {
                        onItemScanned(new ModelQrItem(result.getContents()));
                    } catch (Exception e) {
                        ZLog.e(e.getMessage());
                        UiHelper.createErrorToast(getActivity(), R.string.qr_bad_code);
                    }
                }
            });

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_resource_information,
				container, false);

		view.findViewById(R.id.showQrScanner)
				.setOnClickListener(v -> _barcodeLauncher.launch(ScannerZxingActivity.getQrScanOptions()));

		textName = (TextView) view.findViewById(R.id.info_resource_name);
		textHeader = (TextView) view.findViewById(R.id.info_res_header);
		textNfcNumber = (TextView) view.findViewById(R.id.info_res_nfc_number);
		spacers = new View[2];

		spacers[0] = view.findViewById(R.id.info_res_spacer);
		spacers[1] = view.findViewById(R.id.info_res_name_spacer);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.feature_resource_info);
		((IToolbarHostActivity) getActivity()).setToolbar(toolbar);
		return view;

	}

	@Override
	public void onDestroyView() {
		if (resourceInformationDownloader != null) {
			resourceInformationDownloader.cancel();
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must exist before downloadInformation runs, since every downloader is built with it.
		resourceInformationCallback = new IDownloaderCallback<ResponseResourceInformation>() {

			@Override
			public void onDownloadSuccess(ResponseResourceInformation response) {
				loadingDialog.dismiss();
				onInformationDownloaded(response);
				resourceInformationDownloader = null;
			}

			@Override
			public void onDownloadError(ResponseResourceInformation response) {
				loadingDialog.dismiss();

				// no response: no connection; error code 4: no resource found
				if (response == null) {
					UiHelper.createErrorToast(getActivity(),
							R.string.error_connection);
				} else if (response.getError().getCode() != 4) {
					UiHelper.createErrorToast(getActivity(),
							R.string.error_unknown);
				} else {
					UiHelper.createErrorToast(getActivity(),
							R.string.info_error_no_resource);
				}

				// Hides the previous result so it does not stay on screen next to the error.
				textName.setVisibility(View.INVISIBLE);
				textHeader.setVisibility(View.INVISIBLE);
				textNfcNumber.setVisibility(View.INVISIBLE);

				spacers[0].setVisibility(View.INVISIBLE);
				spacers[1].setVisibility(View.INVISIBLE);

				resourceInformationDownloader = null;

			}
		};

		// Reads a tag that arrived before the fragment was added.
		if (nfcTag != null) {
			handleTag();
		}

	}

	protected void downloadInformation(int id, String number, String serial) {
		// A new lookup replaces a running one: the old download is cancelled and its dialog
		// dismissed before the new dialog is shown.
		if (resourceInformationDownloader != null) {
			resourceInformationDownloader.cancel();
			loadingDialog.dismiss();
		}

		loadingDialog = UiHelper.createProgressDialog(getActivity(),
				R.string.qr_res_loading);
		loadingDialog.show();
		// Backing out of the dialog cancels the download it belongs to.
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				resourceInformationDownloader.cancel();
			}
		});

		resourceInformationDownloader = ((BrabeviaApplication) getActivity()
				.getApplication()).getDownloaderFactory().getAsyncDownloader(
				resourceInformationCallback, ResponseResourceInformation.class);

		resourceInformationDownloader.download(new RequestResourceInformation(
				id, number, serial));
	}

	protected void onInformationDownloaded(ResponseResourceInformation response) {
		textName.setVisibility(View.VISIBLE);
		textName.setText(response.getResource().getName());
		textHeader.setVisibility(View.VISIBLE);
		// The heading name is formatted into the info_res_heading string.
		textHeader.setText(getString(R.string.info_res_heading, response
				.getHeading().getName()));

		if (response.getResource().hasNfcNumber()) {
			textNfcNumber.setVisibility(View.VISIBLE);
			textNfcNumber.setText(getString(R.string.info_res_nfc_number,
					response.getResource().getNfcNumber()));
		} else {
			// INVISIBLE rather than GONE keeps the row's space in the layout.
			textNfcNumber.setVisibility(View.INVISIBLE);
		}

		spacers[0].setVisibility(View.VISIBLE);
		spacers[1].setVisibility(View.VISIBLE);
	}

	protected void onItemScanned(ModelQrItem item) {
		downloadInformation(item.getId(), item.getNfcnum(),
				item.getSerialNumber());

	}

	protected void onNfcItemScanned(String nfcId) {
		// The reader gives null for a tag without readable content.
		if (nfcId == null) {
			UiHelper.createErrorToast(getActivity(), R.string.scan_tag_invalid);
			return;
		}
		// A negative id means the path holds no resource id, and then the whole tag text is sent
		// as the number. Otherwise number stays null and only the id is sent.
		int id = NfcIntent.getResourceIdFromPath(nfcId);
		String number = null;

		if (id < 0) {
			number = nfcId;
		}

		ZLog.e("nfc id: " + id);
		ZLog.e("nfc number: " + number);

		downloadInformation(id, number, null);
	}

	@Override
	public void setNfcTag(Tag tag, NfcIntent.INTENT_TYPE type) {
		this.nfcTag = tag;

		// If the fragment is not added yet, onActivityCreated reads the stored tag later.
		if (this.isAdded()) {
			handleTag();
		}

	}

	public void handleTag() {
		String techList[] = nfcTag.getTechList();

		String searchedTech = Ndef.class.getName();

		// Only tags that list the Ndef technology are read; any other tag stays in nfcTag.
		for (String tech : techList) {
			if (searchedTech.equals(tech)) {
				new NfcContentReader(getActivity()) {
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						ZLog.e("result: " + result);

						onNfcItemScanned(result);
					}
				}.execute(new Tag[] { nfcTag });
				// Clearing the tag stops a later onActivityCreated from reading it a second time.
				this.nfcTag = null;
				break;
			}
		}
	}
}
