package de.brabevia.android.downloader;

/**
 * The error object of a failed webservice answer, {code, message}. Responses also build one
 * locally with their own codes, for example -1 for an answer that could not be read.
 */
public class ModelHttpError {

    private int code;
    private String message;

    public ModelHttpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
