/*
 * Builds absolute image URLs by appending warning-image, thumbnail, user-picture and job-picture
 * paths to IHttpRequest.HOST.
 */
package de.brabevia.android.downloader.image;

import de.brabevia.android.downloader.request.IHttpRequest;

public class ImagePathFactory {

	/**
	 * These paths follow the current IHttpRequest.HOST, read on each call, so a later
	 * setSelfHostedWebServiceUrl changes them too.
	 */
	private static final String IMAGE_PATH = "WarningService.svc/image?id=";

	private static final String THUMBNAIL_PATH = "WarningService.svc/thumb?id=";
	
	/**
	 * Filled in order id then size; e.g. userPictureFromId(7, 128) gives HOST +
	 * "UserService.svc/image?id=7&size=128".
	 */
	private static final String USER_IMAGE_PATH = "UserService.svc/image?id=%d&size=%d";
	
	private static final String JOB_IMAGE_PATH = "UserService.svc/image_job?id=%d&size=%d";

	public static String imageFromId(final int id) {
		// This is plain concatenation, so HOST must end with a slash, as the default does; e.g.
		// imageFromId(42) gives HOST + "WarningService.svc/image?id=42".
		return IHttpRequest.HOST + IMAGE_PATH + id;
	}

	public static String thumbnailFromId(final int id) {
		return IHttpRequest.HOST + THUMBNAIL_PATH + id;
	}

	public static String userPictureFromId(final int id, final int size) {
		return IHttpRequest.HOST + String.format(USER_IMAGE_PATH, id, size);
	}

	public static String jobPictureFromId(final int id, final int size) {
		return IHttpRequest.HOST + String.format(JOB_IMAGE_PATH, id, size);
	}

	
}
