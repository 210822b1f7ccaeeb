/*
 * Wires an activity's navigation drawer to one OnNavigationItemSelected listener. The constructor
 * hides menu entries for features the license lacks and installs click handlers on the menu, the
 * header and its two buttons. Each handler closes the drawer first and forwards to the listener
 * only if one is set, so clicks before setNavigationListener just close the drawer. The checked
 * menu item serves as the record of the current feature: switchToMainFeature and switchToFeature
 * set it, and getCurrentFeature reads it. setUserData fills the header with the user's name, a
 * letter avatar and, when available, a freshly loaded round profile picture.
 */
package de.brabevia.android.navigation;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.brabevia.android.R;
import de.brabevia.android.downloader.image.ImagePathFactory;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.license.LicenseHelper;
import de.brabevia.android.models.ModelUser;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.textDrawable.ColorGenerator;
import de.brabevia.android.view.textDrawable.TextDrawable;
import de.brabevia.zlog.ZLog;

public class NavigationManager {
    private AppCompatActivity parent;
    private LicenseHelper license;
    private OnNavigationItemSelected listener;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navView;
    private Button fbButton;
    private Button brabeviaButton;

    private ColorGenerator colorGenerator;
    private TextDrawable.IBuilder drawableBuilder;

    private ImageView userProfileImage;
    private TextView userProfileName;

    private int profileImageSize;
    private DisplayImageOptions profileImageOpts;

    public NavigationManager(AppCompatActivity parent, LicenseHelper license, DrawerLayout drawerLayout, NavigationView nav) {
        this.parent = parent;
        this.license = license;
        this.drawerLayout = drawerLayout;
        this.navView = nav;

        // Passing null turns off tinting, so each menu icon keeps its own colours.
        navView.setItemIconTintList(null);

        // The toggle follows drawer open and close events; setToolbar syncs its indicator with the
        // drawer.
        drawerToggle = new ActionBarDrawerToggle(parent, drawerLayout, R.string.menu_open, R.string.menu_close);
        drawerLayout.setDrawerListener(drawerToggle);

        colorGenerator = ColorGenerator.MATERIAL;
        // Letter avatars are drawn round; setUserData picks their colour through colorGenerator
        // from a name string.
        drawableBuilder = TextDrawable.builder().round();

        // All four views are looked up in header 0, so the header layout must contain these ids.
        userProfileImage = (ImageView) nav.getHeaderView(0).findViewById(R.id.user_profile_image);
        userProfileName = (TextView) nav.getHeaderView(0).findViewById(R.id.user_profile_name);
        fbButton = (Button) this.navView.getHeaderView(0).findViewById(R.id.fbButton);
        brabeviaButton = (Button) this.navView.getHeaderView(0).findViewById(R.id.brabeviaButton);
        // 110 dp converted to pixels for this device. It is both the picture size requested in
        // setUserData and the corner radius passed to the round displayer below.
        profileImageSize = UiHelper.convertDpToPixel(110, parent);

        // Pictures skip the memory cache and go to the disk cache. setUserData also evicts the URI
        // from both caches before each load.
        profileImageOpts = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(profileImageSize))
                .build();

        // setupFeatures is only called here, so menu visibility reflects the license as it was
        // when this manager was built.
        setupFeatures();
        setupListeners();
    }

    /**
     * Locking the drawer closed stops the user from swiping it open; enable undoes this.
     */
    public void disable() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void enable() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * For each FEATURE that has a menu item with its id, the item is shown or hidden by license.
     * Features without a menu item, and menu items whose id matches no FEATURE, are left as they
     * are.
     */
    private void setupFeatures() {
        Menu menu = navView.getMenu();

        for (FEATURE feature : FEATURE.values()) {
            MenuItem item = menu.findItem(feature.getId());

            if (item != null) {
                item.setVisible(license.hasFeature(feature));
            }
        }
    }

    private void setupListeners() {
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                ZLog.e("onItemSelected");
                // The item is checked before any callback so that getCurrentFeature reports it.
                // The drawer closes whether or not a listener exists.
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                if (listener != null) {
                    // Logout is matched by id first. Any other id is mapped to a FEATURE, and the
                    // selection is ignored when no feature matches.
                    if (menuItem.getItemId() == R.id.nav_logout) {
                        listener.onNavigationItemLogout();
                    }
                    else {
                        FEATURE feature = FEATURE.fromId(menuItem.getItemId());
                        if (feature != null) {
                            listener.onNavigationItemSelected(feature);
                        }
                    }
                }
                // Returning true keeps the tapped item displayed as the selected one.
                return true;
            }
        });

        // Taps on the header that no child view consumes open the profile.
        navView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                if (listener != null) {
                    listener.onNavigationProfileSelected();
                }
            }
        });

        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                if (listener != null) {
                    listener.onNavigationFbClicked();
                }
            }
        });

        brabeviaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                if (listener != null) {
                    listener.onNavigationBrabeviaClicked();
                }
            }
        });
    }

    /**
     * vis is a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setFbButtonVisibility(int vis) {
        fbButton.setVisibility(vis);
    }

    /**
     * Does nothing without a listener. Otherwise it notifies even if the main feature is already
     * checked, unlike switchToFeature.
     */
    public void switchToMainFeature() {
        if (listener != null) {
            FEATURE mainFeature = license.getUserMainFeature();
            listener.onNavigationItemSelected(mainFeature);
            navView.getMenu().findItem(mainFeature.getId()).setChecked(true);
        }
    }

    /**
     * Scans only the top-level menu items. It returns the first checked one mapped to FEATURE, or
     * null when none is checked or the checked id maps to no FEATURE.
     */
    public FEATURE getCurrentFeature() {
        for (int i = 0; i < navView.getMenu().size(); i++) {
            MenuItem item = navView.getMenu().getItem(i);
            if (item.isChecked()) {
                return FEATURE.fromId(item.getItemId());
            }
        }
        return null;
    }

    public void setUserData(final ModelUser user) {
        userProfileName.setText(user.getFullName());
        String firstName = user.getName();

        if (TextUtils.isEmpty(firstName)) {
            ZLog.e("Incomplete staff data: staff id=" + user.getId() + " missing name");
        }

        // The avatar letter is the first character of the first name, or '?' when the name is
        // empty; for example "Anna" gives 'A'.
        char firstNameFirstLetter = TextUtils.isEmpty(firstName) ? '?' : firstName.charAt(0);
        String fullNameReverted = user.getRevertedFullName();
        // The colour key falls back to "Unknown" so the colour generator always gets a non-empty
        // string.
        if (TextUtils.isEmpty(fullNameReverted)) {
            fullNameReverted = "Unknown";
        }

        userProfileImage.setImageDrawable(drawableBuilder.build(String.valueOf(firstNameFirstLetter), colorGenerator.getColor(fullNameReverted)));
        // Only users with a picture get a network image; the letter drawable set just above stays
        // in the view until the load replaces it.
        if (user.hasPicture()) {
            String uri = null;

            // The USER type uses the user-picture path and any other type the job-picture path,
            // both requested at profileImageSize pixels.
            if (user.getType() == ModelUser.USER_TYPE.USER) {
                uri = ImagePathFactory.userPictureFromId(user.getId(), profileImageSize);
            }
            else {
                uri = ImagePathFactory.jobPictureFromId(user.getId(), profileImageSize);
            }
            // Evicting the URI from both caches forces a fresh download, so a changed picture
            // under the same URI is shown instead of a cached copy.
            MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
            DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());
            ImageLoader.getInstance().displayImage(uri, userProfileImage, profileImageOpts);
        }
    }

    /**
     * Returns false without notifying when no listener is set or the feature's item is already
     * checked. Otherwise it notifies, checks the item and returns true; calling it twice with the
     * same feature notifies only once.
     */
    public boolean switchToFeature(FEATURE feature) {
        if (listener != null) {
            MenuItem towork = navView.getMenu().findItem(feature.getId());
            if (towork.isChecked()) {
                return false;
            }
            listener.onNavigationItemSelected(feature);
            towork.setChecked(true);
            return true;
        }
        return false;
    }

    public void setNavigationListener(OnNavigationItemSelected listener) {
        this.listener = listener;
    }

    public void setToolbar(Toolbar toolbar) {
        // Syncs the drawer toggle's indicator with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    public void homeButtonClicked() {
        // Opens the drawer from the start edge, which is the left edge in left-to-right layouts.
        drawerLayout.openDrawer(GravityCompat.START);
    }
}
