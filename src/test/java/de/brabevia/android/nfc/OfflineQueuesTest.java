package de.brabevia.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendStandIn;
import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.TestHost;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.callback.ModelStaffCardCallback;
import de.brabevia.android.downloader.request.RequestBookResource;
import de.brabevia.android.downloader.request.RequestBookedResources;
import de.brabevia.android.downloader.request.RequestStorageContent;
import de.brabevia.android.downloader.request.RequestWriteStaffCardHistory;
import de.brabevia.android.downloader.response.ResponseBookResource;
import de.brabevia.android.downloader.response.ResponseBookedResources;
import de.brabevia.android.downloader.response.ResponseStorageContent;
import de.brabevia.android.downloader.response.ResponseWriteStaffCardHistory;
import de.brabevia.android.downloader.synchronize.SynchronizationReceiver;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelScanPicture;
import de.brabevia.android.models.ModelStaffCard;
import de.brabevia.android.nfc.database.ProviderToPlanResource;
import de.brabevia.android.writer.database.ProviderScanPicture;
import de.brabevia.android.writer.database.ProviderStaffCard;
import de.brabevia.android.writer.helpers.WriterScanPictures;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueuesTest {

    static int rows(Uri uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static int count(String list) {
        JSONArray a = BackendStandIn.data().optJSONArray(list);
        return a == null ? 0 : a.length();
    }

    /** J31: a booking, a scan picture and a staff card made offline are queued and sent once the server is back. */
    @Test
    public void offlineQueues() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        Context context = RuntimeEnvironment.getApplication();
        IDownloaderFactory factory = ((BrabeviaApplication) context).getDownloaderFactory();
        factory.getSyncDownloader(null, ResponseStorageContent.class).download(new RequestStorageContent(401));
        factory.getSyncDownloader(null, ResponseBookedResources.class).download(new RequestBookedResources(102));

        BackendStandIn.stop();
        final boolean[] booked = new boolean[1];
        factory.getAsyncDownloader(new de.brabevia.android.downloader.IDownloaderCallback<ResponseBookResource>() {
            public void onDownloadSuccess(ResponseBookResource result) {
                booked[0] = true;
            }

            public void onDownloadError(ResponseBookResource result) {
            }
        }, ResponseBookResource.class).download(new RequestBookResource(301, new Date(), 101, 102, 2, 401));
        TestHost.waitFor(() -> booked[0]);
        new WriterScanPictures(context).writeScanPictureAndSync(
                new ModelScanPicture(System.currentTimeMillis(), new byte[]{1, 2}, "checkin", 0, "102", 0, null, null));
        ModelStaffCard card = new ModelStaffCard("04AA", 103, "1003", new Date(), 101, 0);
        factory.getSyncDownloader(new ModelStaffCardCallback(card), ResponseWriteStaffCardHistory.class)
                .download(new RequestWriteStaffCardHistory(card));
        assertEquals(1, rows(ProviderToPlanResource.CONTENT_URI));
        assertEquals(1, rows(ProviderStaffCard.CONTENT_URI));
        TestHost.waitFor(() -> rows(ProviderScanPicture.CONTENT_URI) == 1);

        TestHost.startBackend();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The scan picture's immediate sync counts as the last run: the next one waits two minutes.
        new SynchronizationReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, rows(ProviderStaffCard.CONTENT_URI));
        BrabeviaApplication.getSynchronizationHelper().setLastSyncRunTicks(System.currentTimeMillis() - 2 * 60 * 1000);
        new SynchronizationReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.waitFor(() -> rows(ProviderToPlanResource.CONTENT_URI) + rows(ProviderStaffCard.CONTENT_URI)
                + rows(ProviderScanPicture.CONTENT_URI) == 0);
        assertEquals(1, count("staffCards"));
        assertEquals(1, count("scanPictures"));
        JSONArray bookings = BackendStandIn.data().getJSONArray("bookings");
        assertEquals(301, bookings.getJSONObject(bookings.length() - 1).getInt("resId"));
        assertEquals(2, bookings.getJSONObject(bookings.length() - 1).getInt("count"));
    }
}
