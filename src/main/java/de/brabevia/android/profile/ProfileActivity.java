/*
 * Shows the signed-in user's profile together with contact and support shortcuts. onCreate binds
 * every view, starts the header animation and then creates a ProfilePresenter. The presenter fills
 * the screen through fillViews, setProfilePicture and getProfileImage, so binding has to happen
 * before presenter.onActivityCreated. The click handlers start dial, browser, email and support
 * actions and only log ActivityNotFoundException when no app can handle one. A separate button
 * starts an immediate log upload. Back navigation depends on the feature that was selected last.
 */
package de.brabevia.android.profile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.util.LogSyncHelper;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.UiHelper;
import de.brabevia.zlog.ZLog;

public class ProfileActivity extends AppCompatActivity {

    private ImageView userImage;
    private TextView userName;
    private TextView userLogin;
    private TextView startDate;
    private TextView orgName;
    private View startDateContainer;
    private View orgContainer;
    private TextView databaseName;
    private View emailView;
    private ProfilePresenter presenter;
    private View hotlineView;
    private View webView;
    private View supportView;
    private View versionView;
    private View forceLogSyncView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // These lookups must come before presenter.onActivityCreated, which writes into these
        // fields through fillViews and setProfilePicture.
        userImage = (ImageView) findViewById(R.id.user_profile_image);
        userName = (TextView) findViewById(R.id.user_profile_name);
        userLogin = (TextView) findViewById(R.id.profile_login_name);
        startDate = (TextView) findViewById(R.id.profile_date_name);
        orgName = (TextView) findViewById(R.id.profile_org_name);
        startDateContainer = findViewById(R.id.profile_date_container);
        orgContainer = findViewById(R.id.profile_org_container);
        hotlineView = findViewById(R.id.profile_hotline);
        webView = findViewById(R.id.profile_web);
        emailView = findViewById(R.id.profile_email);
        databaseName = (TextView) findViewById(R.id.profile_database_name);
        supportView = findViewById(R.id.profile_support);
        versionView = findViewById(R.id.profile_version);
        forceLogSyncView = findViewById(R.id.btn_profile_force_log_sync);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar that was set on the previous line, so the call
        // has an action bar to act on.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The animation starts before the presenter fills the views. userImage and userName become
        // visible only when the header animation ends.
        startAnimations();

        BrabeviaApplication application = (BrabeviaApplication) this.getApplication();
        // The presenter receives 110 dp converted to pixels. It uses this one size for the rounded
        // image corners and for the picture URL.
        presenter = new ProfilePresenter(this, application.getDownloaderFactory(), (int) UiHelper.convertDpToPixel(110, this));
        presenter.onActivityCreated();

        hotlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call. If no dialer exists, the tap only logs the exception.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + getString(R.string.profile_hot_line_number)));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.profile_web_address)));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SENDTO with a mailto URI offers only email apps. The address is also put in
                // EXTRA_EMAIL, and the subject is filled in from a resource.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.profile_email_address), null));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.profile_email_address)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.profile_email_default_subject));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        supportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    onlineSupport();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // Force log upload when the user taps the button
        forceLogSyncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZLog.i("Manual log upload requested from profile screen");
                CharSequence message = "Uploading logs to server...";
                // The toast appears before syncLogsNow is called, so it does not report the result
                // of the upload.
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                LogSyncHelper.syncLogsNow(ProfileActivity.this);
            }
        });
    }

    /**
     * The presenter can call this twice, once with the cached user and again after a refresh. Each
     * branch therefore sets visibility explicitly so that a second call can show or hide rows
     * again.
     */
    public void fillViews(String userNamefill, String login, String organisationName, String startDateText, String databaseNameText) {
        ZLog.d("start date: " + startDateText);
        this.userName.setText(userNamefill);
        this.userLogin.setText(login);
        // The organisation row is hidden when the name is empty, null, or the literal text "null".
        if (!TextUtils.isEmpty(organisationName) && !organisationName.equals("null")) {
            this.orgContainer.setVisibility(View.VISIBLE);
            this.orgName.setText(organisationName);
        } else {
            this.orgContainer.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty counts null as empty, so the null the presenter passes for a missing
        // start date hides the row.
        if (TextUtils.isEmpty(startDateText)) {
            this.startDateContainer.setVisibility(View.GONE);
        } else {
            this.startDateContainer.setVisibility(View.VISIBLE);
            this.startDate.setText(startDateText);
        }

        this.databaseName.setText(databaseNameText);
    }

    public void setProfilePicture(Drawable drawable) {
        userImage.setImageDrawable(drawable);
    }

    public ImageView getProfileImage() {
        return userImage;
    }

    private void startAnimations() {

        final View toolbarLayout = findViewById(R.id.toolbar_layout);
        final float initialHeight = UiHelper.getScreenHeight(this);
        // Worked example: if the screen height is 1920 px and 240 dp converts to 720 px, then
        // finalHeight is 1200. Here it is the distance to shrink, not a target height.
        final float finalHeight = initialHeight - UiHelper.convertDpToPixel(240, this);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height goes from initialHeight at time 0 to initialHeight - finalHeight at
                // time 1. Using the numbers above, time 0.5 gives 1920 - 600 = 1320 px and time 1
                // gives 720 px, which is 240 dp.
                toolbarLayout.getLayoutParams().height = (int) (initialHeight - finalHeight * interpolatedTime);
                toolbarLayout.requestLayout();

                // The animation cancels itself on the frame where interpolated time reaches 1, and
                // the layout keeps the last height it was given.
                if (interpolatedTime == 1) {
                    this.cancel();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Returning true tells the framework that this animation changes the view's
                // bounds, which is true because it resizes the layout height.
                return true;
            }
        };
        a.setDuration(400);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                userImage.setVisibility(View.VISIBLE);
                // The image grows from 0 to full size around its centre with an overshoot.
                // fillAfter keeps the final full-size state once the animation ends.
                Animation a1 = new ScaleAnimation(0, 1, 0, 1,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                a1.setFillAfter(true);
                a1.setDuration(400);
                a1.setInterpolator(new OvershootInterpolator());
                userImage.startAnimation(a1);
                userName.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        toolbarLayout.startAnimation(a);
    }

    public void onlineSupport() {
        // The user name and database are read back from the views, so they match whatever
        // fillViews last displayed. The device description joins the manufacturer, the model and
        // the Android release.
        String userNameString = userName.getText().toString();
        String dbName = databaseName.getText().toString();
        String userInfo = userNameString + " (" + dbName + ")";
        String systemInfo = Build.MANUFACTURER + " (" + Build.MODEL.toString() + ") - Android: " + Build.VERSION.RELEASE;
    }

    public void showChangelog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.update_installed_version, getString(R.string.app_version)));
        WebView wv = new WebView(this);
        WebSettings webSettings = wv.getSettings();
        // LOAD_NO_CACHE makes each opening of the dialog load the changelog page again. Overriding
        // URL loading keeps links inside this WebView instead of handing them to another app.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.loadUrl(getString(R.string.update_changelog_new_url));
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        alertDialog.setView(wv);
        // The OK listener is empty; the dialog closes by itself when the button is clicked.
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialog.show();
    }


    @Override
    public void onBackPressed() {
        // When WARNING was the last feature, the activity finishes and asks the main activity's
        // navigation manager, reached through a static field, to go home. Any other feature uses
        // the normal back behaviour.
        FEATURE feature = PreferenceHelper.getLastSelectedFeature();
        if (feature == FEATURE.WARNING) {
            finish();
            MainActivity.mainActivity.getNavigationManager().homeButtonClicked();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow runs the same logic as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
