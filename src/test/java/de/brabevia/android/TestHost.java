package de.brabevia.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import de.brabevia.android.downloader.HttpDownloaderFactory;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.request.RequestLogin;
import de.brabevia.android.downloader.response.ResponseLogin;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;

/**
 * What the jobs' tests share: the backend stand-in, a session as after a licensed login, and
 * waiting for the app's background work.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Starts the backend stand-in and points the app's webservice URL setting at it.
     */
    public static String startBackend() {
        String url = BackendStandIn.start();
        PreferenceHelper.setWebserviceUrl(url);
        IHttpRequest.setSelfHostedWebServiceUrl(url);
        return url;
    }

    /**
     * Fills the Session as a licensed login does: the user from the stand-in's answer to the
     * app's own RequestLogin, and the features the test names (the stand-in grants none).
     */
    public static void loginAs(String login, String password, String code, FEATURE... features) {
        Session.username = login;
        Session.password = password;
        Session.prefcode = code;
        final ResponseLogin[] answer = new ResponseLogin[1];
        new HttpDownloaderFactory<ResponseLogin>().getSyncDownloader(new IDownloaderCallback<ResponseLogin>() {
            @Override
            public void onDownloadSuccess(ResponseLogin result) {
                answer[0] = result;
            }

            @Override
            public void onDownloadError(ResponseLogin result) {
            }
        }, ResponseLogin.class).download(new RequestLogin(login, password, code));
        assertTrue("the stand-in refused " + login, answer[0] != null);
        Set<String> codes = new HashSet<>();
        for (FEATURE feature : features) {
            codes.add(String.valueOf(feature.getCode()));
        }
        Session.userid = answer[0].getUserId();
        Session.userorg = answer[0].getUserOrg();
        Session.modelUser = answer[0].getUser();
        Session.setUserFeatures(codes);
    }

    /**
     * Idles the main looper (where AsyncTask results and bus posts arrive) until the condition
     * holds; fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() >= end) {
                // what the app's threads were doing, to tell a slow job from a stuck one
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    System.out.println("timed out; thread " + thread.getKey().getName() + " " + thread.getKey().getState());
                    for (StackTraceElement frame : thread.getValue()) {
                        System.out.println("    at " + frame);
                    }
                }
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The text of the latest toast, also for the app's own toasts with a custom view (UiHelper).
     */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        if (view != null && view.findViewById(R.id.textView1) != null) {
            return ((TextView) view.findViewById(R.id.textView1)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
