/*
 * Uploads one file as a multipart POST part named "stream" through a caller-supplied HttpPost and
 * reports whether the server answered 200. upload throws NoFileException when the path isn't a
 * regular file; any other failure is logged and turns into false.
 */
package de.brabevia.android.downloader;

import de.brabevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUploader {

    private HttpPost post;
    private String imagePath;

    public ImageUploader(HttpPost post, String imagePath) {
        this.post = post;
        this.imagePath = imagePath;
    }

    public boolean upload() throws NoFileException {
        boolean success = true;

        File sdcardFile = new File(imagePath);
        if (!sdcardFile.isFile()) {
            throw new NoFileException();
        }
        InputStream is = null;

        try {
            is = new FileInputStream(new File(imagePath));

        } catch( Exception e ) {
            ZLog.e(e.getMessage());
        }

        try {

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.addPart("stream", new FileBody(sdcardFile));

            post.setEntity(builder.build());

            // A new default client is used per upload, with no timeouts set here.
            HttpResponse response = new DefaultHttpClient().execute(post);

            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole 200 response body is buffered and logged.
                response.getEntity().writeTo(out);
                out.close();

                ZLog.e(out.toString());

            } else {
                // Closes the connection.
                response.getEntity().getContent().close();
                // Caught below together with any other exception, so a non-200 status makes upload
                // return false.
                throw new IOException(statusLine.getReasonPhrase());
            }


        } catch (Exception e) {
            e.printStackTrace();
            ZLog.e(e.getMessage());
            success = false;
        }
        try {
        is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Inner class, not static, so it is created through an ImageUploader instance, as upload does.
     */
    public class NoFileException extends Exception {

    }
}
