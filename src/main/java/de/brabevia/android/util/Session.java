package de.brabevia.android.util;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.license.LicenseHelper;
import de.brabevia.android.models.ModelUser;

import java.util.Set;

/**
 * All state is static and shared by the whole process.
 */
public class Session {
    /**
     * If -1 the user didn't login at all.
     * If "0" the user has a multi/global Brabevia code.
     */
    public static int userid = -1;

    /**
     * An organisation to which the user belongs.
     */
    public static int userorg;
    public static String username, password, prefcode;
    public static LicenseHelper userLicense;
    public static ModelUser modelUser;

    /**
     * Checks if he has login data inside his preferences
     */
    public static boolean isLoggedIn(){
        // -1 means no session is loaded in this process yet, so one is restored from preferences.
        if (userid == -1){
            password = PreferenceHelper.getPass();

            // An empty stored password counts as no saved login.
            if (password.length() != 0){
                username = PreferenceHelper.getUsername();
                prefcode = PreferenceHelper.getPrefCode();
                userid = PreferenceHelper.getUserId();
                userorg = PreferenceHelper.getUserOrg();
                modelUser = PreferenceHelper.getUserModel();
                setUserFeatures(PreferenceHelper.getFeatures());

                // The fields above, except userid, stay assigned even when this returns false.
                if (modelUser == null) {
                    userid = -1;
                    return false;
                }

                String webserviceUrl =  PreferenceHelper.getWebserviceUrl();
                // use the stored web-service URL only if it is non-empty and valid
                if (!webserviceUrl.isEmpty() && IHttpRequest.isSelfHostedWebServiceUrl(webserviceUrl)) {
                    IHttpRequest.setSelfHostedWebServiceUrl(webserviceUrl);
                }

                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    /**
     * Saves the logged in user inside the preferences
     */
    public static void saveSession(){
        PreferenceHelper.saveSession();
    }

    public static void setUserFeatures(Set<String> featureCodes){
        userLicense = new LicenseHelper(featureCodes);
    }

    public static boolean isMultiOrGlobalMode() {
        // When userid is not 0, modelUser must be non-null.
        return userid == 0 || modelUser.getType() == ModelUser.USER_TYPE.MULTIJOB;
    }

    /**
     * prefcode and userorg keep their values.
     */
    public static void clearSession(){
        password = username = "";
        userid = -1;
        modelUser = null;
        userLicense = null;
        PreferenceHelper.clearSession();
    }
}
