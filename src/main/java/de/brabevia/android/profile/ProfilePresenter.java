/*
 * Fills the profile screen from Session.modelUser. It first shows a round avatar with the first
 * letter of the name, coloured from the full name. If the user has a picture, it loads that
 * picture into the same image view. It then formats the start date for the default locale and
 * passes all fields to fillViews. When a USER lacks an organisation or database name, it logs in
 * again with the session credentials. On success it stores the returned user in Session and in
 * preferences and fills the views again; errors are ignored.
 */
package de.brabevia.android.profile;

import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.image.ImagePathFactory;
import de.brabevia.android.downloader.request.RequestLogin;
import de.brabevia.android.downloader.response.ResponseLogin;
import de.brabevia.android.models.ModelUser;
import de.brabevia.android.util.DateHelper;
import de.brabevia.android.util.LogFileSharer;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;
import de.brabevia.android.view.textDrawable.ColorGenerator;
import de.brabevia.android.view.textDrawable.TextDrawable;
import de.brabevia.zlog.ZLog;

import java.util.Locale;

public class ProfilePresenter {

    private ProfileActivity activity;
    private IDownloaderFactory<ResponseLogin> downloaderFactory;
    private ColorGenerator colorGenerator;
    private TextDrawable.IBuilder builder;
    private int imageSize;
    private DisplayImageOptions opts;

    /**
     * The same imageSize sets the corner radius of the rounded displayer and the size requested in
     * the picture URL. Images are cached both in memory and on disk.
     */
    public ProfilePresenter(ProfileActivity activity, IDownloaderFactory downloaderFactory, int imageSize) {
        this.activity = activity;
        this.downloaderFactory = downloaderFactory;
        colorGenerator = ColorGenerator.MATERIAL;
        builder = TextDrawable.builder().round();
        this.imageSize = imageSize;
        opts = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(imageSize))
                .build();
    }

    public void onActivityCreated() {
        ModelUser user = Session.modelUser;

        String name = user.getName();
        if (TextUtils.isEmpty(name)) {
            ZLog.e("Incomplete staff data: staff id=" + user.getId() + " missing name");
        }

        // For example, the name "Anna" gives 'A', and an empty or null name gives '?'. Because the
        // colour comes from the full name, the same name always gets the same colour, and
        // "Unknown" is used when the full name is empty.
        char firstLetter = TextUtils.isEmpty(name) ? '?' : name.charAt(0);
        String fullname = user.getRevertedFullName();
        fullname = TextUtils.isEmpty(fullname) ? "Unknown" : fullname;
        int color = colorGenerator.getColor(fullname);
        TextDrawable myDrawable = builder.build(String.valueOf(firstLetter), color);
        activity.setProfilePicture(myDrawable);
        if (user.hasPicture()) {
            // The letter drawable stays visible until the loader replaces it with the downloaded
            // picture in the same ImageView.
            String url = ImagePathFactory.userPictureFromId(user.getId(), imageSize);
            ImageLoader.getInstance()
                    .displayImage(url, activity.getProfileImage(), opts);
        }

        String startDate;
        if (user.getStartDate() != null) {
            Locale locale = Locale.getDefault();
            startDate = DateHelper.getDateFormattedLong(user.getStartDate(), locale);
        } else {
            startDate = null;
        }
        activity.fillViews(user.getFullName(), Session.username, user.getOrganizationName(),
                startDate, user.getDatabaseName());

        // A log file is created and shared every time the profile screen is created.
        LogFileSharer.createAndShareLogFile(activity);

        // A refresh happens only for USER accounts that are missing an organisation name or a
        // database name.
        if ((user.getOrganizationName() == null || user.getDatabaseName() == null)
                && user.getType() == ModelUser.USER_TYPE.USER) {
            downloaderFactory.getAsyncDownloader(new IDownloaderCallback<ResponseLogin>() {
                @Override
                public void onDownloadSuccess(ResponseLogin response) {
                    ModelUser user = response.getUser();
                    // Both the session and the stored copy are replaced, so later screens and app
                    // restarts see the refreshed user.
                    Session.modelUser = user;
                    PreferenceHelper.setUserModel(user);
                    String startDate;
                    if (user.getStartDate() != null) {
                        startDate = DateHelper.getDateFormattedLong(user.getStartDate(), Locale.getDefault());
                    } else {
                        startDate = null;
                    }
                    activity.fillViews(response.getUser().getFullName(), Session.username, response.getUser().getOrganizationName(), startDate, user.getDatabaseName());
                }

                @Override
                public void onDownloadError(ResponseLogin response) {

                }
            }, ResponseLogin.class).download(new RequestLogin(Session.username, Session.password, Session.prefcode));
        }
    }
}
