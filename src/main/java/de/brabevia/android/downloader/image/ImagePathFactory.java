package de.brabevia.android.downloader.image;

import de.brabevia.android.downloader.request.IHttpRequest;

public class ImagePathFactory {

	/**
	 * These paths are built once when the class loads, so a later setSelfHostedWebServiceUrl does
	 * not change them.
	 */
	private static final String IMAGE_PATH = IHttpRequest.HOST
			+ "WarningService.svc/image?id=";

	private static final String THUMBNAIL_PATH = IHttpRequest.HOST
			+ "WarningService.svc/thumb?id=";
	
	private static final String USER_IMAGE_PATH = IHttpRequest.HOST
			+ "UserService.svc/image?id=%d&size=%d";
	
	private static final String JOB_IMAGE_PATH = IHttpRequest.HOST
			+ "UserService.svc/image_job?id=%d&size=%d";

	public static String imageFromId(final int id) {
		return IMAGE_PATH + id;
	}

	public static String thumbnailFromId(final int id) {
		return THUMBNAIL_PATH + id;
	}

	/**
	 * For example, id 7 and size 64 give HOST followed by "UserService.svc/image?id=7&size=64".
	 */
	public static String userPictureFromId(final int id, final int size) {
		return String.format(USER_IMAGE_PATH, id, size);
	}

	public static String jobPictureFromId(final int id, final int size) {
		return String.format(JOB_IMAGE_PATH, id, size);
	}

	
}
