package de.brabevia.android;

import android.preference.PreferenceManager;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP request to upload log file to server.
 * Sends POST request with log content and device information.
 */
public class LogUploadRequest extends IHttpRequest<LogUploadResponse> {
    
    private final String deviceId;
    private final String logContent;
    private final boolean isCompressed;
    /**
     * Relative path appended to HOST.
     */
    private static final String UPLOAD_ENDPOINT = "LogUploadService.svc/UploadLogs";
    
    /**
     * Sends the log as uncompressed.
     */
    public LogUploadRequest(String deviceId, String logContent) {
        this(deviceId, logContent, false);
    }
    
    public LogUploadRequest(String deviceId, String logContent, boolean isCompressed) {
        this.deviceId = deviceId;
        this.logContent = logContent;
        this.isCompressed = isCompressed;
    }
    
    @Override
    public HttpRequestBase createRequest() {
        try {
            // HOST is concatenated as given, so any '/' before the path must come from HOST.
            HttpPost request = new HttpPost(HOST + UPLOAD_ENDPOINT);
            
            // Create payload with JSONObject for safety
            JSONObject payload = new JSONObject();
            // With org.json, putting a null value removes the key, so a null deviceId or
            // logContent is omitted. On a JSONException, the keys already put are still sent.
            try {
                payload.put("deviceId", deviceId);
                payload.put("logContent", logContent);
                payload.put("appVersion", "2.6.17");
                // Epoch milliseconds at request creation, not at sending.
                payload.put("timestamp", System.currentTimeMillis());
                payload.put("isCompressed", isCompressed);
            } catch (JSONException jsonException) {
                ZLog.e("Error creating JSON payload: " + jsonException.getMessage());
            }
            
            // Set content type and entity
            request.setHeader("Content-Type", "application/json");
            // If this throws UnsupportedCharsetException, createRequest returns null, and callers
            // must handle that.
            request.setEntity(new StringEntity(payload.toString(), "UTF-8"));
            
            // Add headers safely with null checks
            addHeadersSafely(request);
            
            ZLog.d("Creating log upload request to " + request.getURI().toString());
            return request;
        } catch (java.nio.charset.UnsupportedCharsetException unsupportedEncodingException) {
            ZLog.e("Error creating request: " + unsupportedEncodingException.getMessage());
            return null;
        }
    }
    
    /**
     * Add headers safely with null checks for all Session data.
     */
    private void addHeadersSafely(HttpRequestBase request) {
        // Check if user is logged in
        if (!Session.isLoggedIn()) {
            // Add minimal headers even if not logged in
            request.addHeader(HEADER_ID, "0");
            // Without a session, ID "0" and empty credentials are sent, so the header set is the
            // same in both branches.
            request.addHeader(HEADER_CODE, "");
            request.addHeader(HEADER_PASSWORD, "");
            request.addHeader(HEADER_LOGIN, "");
            request.addHeader(HEADER_ISMULTIJOB, "Unknown");
            ZLog.w("Adding log headers without active user session");
        } else {
            // Add user headers safely with null checks
            request.addHeader(HEADER_ID, String.valueOf(Session.userid));
            request.addHeader(HEADER_CODE, Session.prefcode != null ? Session.prefcode : "");
            request.addHeader(HEADER_PASSWORD, Session.password != null ? Session.password : "");
            request.addHeader(HEADER_LOGIN, Session.username != null ? Session.username : "");
            
            // Fall back to "Unknown" when no user model is present
            if (Session.modelUser != null) {
                // The enum constant name of the user's type is sent as the multijob header.
                request.addHeader(HEADER_ISMULTIJOB, Session.modelUser.getType().name());
            } else {
                request.addHeader(HEADER_ISMULTIJOB, "Unknown");
            }
        }
        
        // Always add terminal name (doesn't depend on Session)
        String terminalName = PreferenceManager.getDefaultSharedPreferences(BrabeviaApplication.getContext())
                .getString("de.brabevia.prefs.TerminalName", null);
        // Missing, empty or over-long names become "n/a". For example, a 51-character name is sent
        // as "n/a".
        if (terminalName == null || terminalName.isEmpty() || terminalName.length() > 50) {
            terminalName = "n/a";
        }
        // setHeader replaces any terminal header already present, unlike the addHeader calls
        // above.
        request.setHeader(HEADER_TERMINAL, terminalName);
    }
    
    @Override
    public boolean writeToCache() {
        // Don't cache log upload results
        return false;
    }
    
    @Override
    public IHttpResponse getResponseFromCache() {
        // Don't cache log upload results
        return null;
    }
    
    @Override
    public void writeResponseToCache(LogUploadResponse response) {
        // Don't cache log upload results
    }
}
