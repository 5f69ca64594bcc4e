/*
 * Models one object in a user's sync bucket, optionally backed by a local file, and keeps its
 * metadata as a JSON object sent to and refreshed from the cloud REST API. Title, size, mime type
 * and thumbnail are derived from the local file. saveLocal then creates or updates the remote
 * object and uploads the body. The bucket name's prefix decides the trashed flag. Trashing,
 * restoring and deleting rewrite both the flag and the bucket name, so later URLs target the right
 * bucket. After a delete, clearState wipes the identity and marks the instance stale.
 */
package com.brivelor.cloud.acl;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import com.brivelor.cloud.task.CloudRequest;
import com.brivelor.cloud.b.callback.ProgressInfo;
import com.brivelor.cloud.b.error.ServiceRuntimeException;
import com.brivelor.cloud.b.httperror.HttpErrorException;
import com.brivelor.cloud.b.httperror.NotFoundException;
import com.brivelor.cloud.b.http.HttpResult;
import com.brivelor.cloud.b.http.KiiHttpClient;
import com.brivelor.cloud.b.http.ProgressFileEntity;
import com.brivelor.cloud.image.AppLogger;
import com.brivelor.cloud.image.ImageResizer;
import com.brivelor.cloud.image.MimeTypes;
import com.brivelor.cloud.image.ValidationUtils;

public final class KiiFile {

	/**
	 * Holds the keys sent as the request body on create and update: size, mimetype, title,
	 * thumbnail, and _id once the server assigns one.
	 */
	private JSONObject metadata;
	/**
	 * -1 means no server timestamp yet; clearState resets both timestamps to 0.
	 */
	private long modifiedAt = -1;
	private long createdAt = -1;
	private boolean trashed = false;
	/**
	 * Set only by clearState, after the remote object has been deleted.
	 */
	private boolean stale = false;
	private String filePath = null;
	private String objectId;
	private String bucketName;
	private KiiUser user;

	KiiFile(Uri uri) {
		checkUri(uri);

		metadata = new JSONObject();
		List<String> paths = uri.getPathSegments();
		this.objectId = uri.getLastPathSegment();
		this.bucketName = paths.get(2);
		// Only the user name is known from the URI, and it is all the URL builders need.
		this.user = KiiUser.builder().setUserName(paths.get(0)).build();
		this.setTrashed(checkBucketName(this.bucketName));

	}

	/**
	 * Fills metadata from the file straight away, so a first save already sends title, size, mime
	 * type and thumbnail.
	 */
	KiiFile(KiiUser owner, File file, String bucketName) {
		this(owner, bucketName);
		if (file == null || !file.isFile()) {
			throw new IllegalArgumentException(
					"Path can not be null or empty string");
		}

		this.filePath = file.getAbsolutePath();

		checkLocalFile();
		loadFileMetadata();
	}

	KiiFile(KiiUser owner, String bucketName) {
		// Validates the name and reads its trash prefix before any field is set, so an invalid
		// name leaves no half-built object.
		boolean isTrashed = checkBucketName(bucketName);

		metadata = new JSONObject();
		this.bucketName = bucketName;
		this.trashed = isTrashed;
		user = owner;
	}

	public static KiiFile fromUri(Uri uri) {
		return new KiiFile(uri);
	}

	/**
	 * Needs an existing object id, so it runs only after createRemote or updateRemote has
	 * succeeded.
	 */
	private void uploadBody(final CloudRequest request) throws IOException, HttpErrorException {

		if (TextUtils.isEmpty(getBucketName())) {
			throw new IllegalStateException("Missing entity type");
		}
		if (TextUtils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}

		// PUT /buckets/{bucketID}/objects/{objectID}/body
		String path = objectUrl();
		path = ValidationUtils.joinPath(path, "body");
		HttpPut httpput = new HttpPut(path);
		KiiHttpClient.addAuthHeader(httpput);
		httpput.setHeader("X-Kii-AppID", KiiApp.getAppId());
		httpput.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
		File file = new File(filePath);
		// Streams the file and reports byte progress through the request while the body is sent.
		ProgressFileEntity entity = new ProgressFileEntity(file,
				"binary/octet-stream", request);
		httpput.setEntity(entity);
		httpput.setHeader("Content-Type", this.getMimeType());

		// Sends the listener a zero-progress event before the PUT starts.
		if (request != null) {
			request.notifyListener(new ProgressInfo(2, 0L, 0L));
		}

		HttpResult result = KiiHttpClient.execute(httpput);
		try {
			JSONObject json = new JSONObject(result.body);
			// optLong keeps the current value when the response lacks a timestamp.
			createdAt = json.optLong("createdAt", createdAt);
			modifiedAt = json.optLong("modifiedAt", modifiedAt);

		} catch (JSONException e) {
			throw new ServiceRuntimeException(e.getMessage());
		}

	}

	/**
	 * A null file keeps the current path and metadata, and a null or empty mime type keeps the
	 * detected one.
	 */
	public void saveLocal(CloudRequest req, File file, String mimeType) throws IOException, HttpErrorException {
		final String oldPath = getFilePath();
		boolean success = false;
		if (file != null) {
			setFilePath(file);
			loadFileMetadata();
		}

		if (!TextUtils.isEmpty(mimeType)) {
			setMimeType(mimeType);
		}

		if (req != null) {
			req.notifyListener(new ProgressInfo(1, 0L, 0L));
		}
		try {
			// The object must exist remotely before the body can be uploaded, because the body URL
			// contains the object id.
			if (TextUtils.isEmpty(getObjectId())) {
				createRemote();
			} else {
				updateRemote();
			}
			// Success if nothing thrown.
			if (hasLocalFile()) {
				uploadBody(req);
			}
			success = true;
		} finally {
			// On any failure the previous path is restored and the metadata is recomputed from it.
			// The mime type passed in may then be replaced by the one detected from that file.
			if (!success) {
				this.filePath = oldPath;
				loadFileMetadata();
			}
		}
	}

	private void setTrashed(boolean trashed) {
		this.trashed = trashed;
	}

	private void setSize(long size) {
		try {
			this.metadata.put("size", size);
		} catch (JSONException e) {
			// This can not happen.
			throw new RuntimeException("Unexpected error!", e);
		}
	}

	private void checkUri(Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException("Input uri is null");
		}

		String scheme = uri.getScheme();
		List<String> paths = uri.getPathSegments();

		// Each check rejects the URI with the same message. Segment 2 must also pass the
		// bucket-name rules.
		if (!"kiicloud".equals(scheme)) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}

		String authority = uri.getAuthority();
		if (!"users".equals(authority)) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}

		if (paths.size() != 5) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}

		if (!"buckets".equals(paths.get(1))) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}

		checkBucketName(paths.get(2));

		if (!"objects".equals(paths.get(3))) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
	}

	private void setFilePath(File file) {
		if (file != null) {
			this.filePath = file.getAbsolutePath();
		}
	}

	private void checkFileExists(File file) {
		if (file == null || (!file.exists())) {
			throw new IllegalArgumentException("Local file does not exists");
		}
	}

	/**
	 * Splits on ":" and reads the prefix. "sync:photos" gives false, "sync.trash:photos" or
	 * "sync_trash:photos" gives true (the case of the prefix is ignored), and "photos" or
	 * "other:photos" throws. The part after the first colon must be a safe path.
	 */
	private boolean checkBucketName(String bucketName) {
		boolean isTrash = false;
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalArgumentException("Bucket name empty");
		}
		String[] parts = bucketName.split(":");
		if (parts.length < 2) {
			throw new IllegalArgumentException("Invalid bucket name"
					+ bucketName);
		}
		if (parts[0].equalsIgnoreCase("sync.trash") || parts[0].equalsIgnoreCase("sync_trash")) {
			isTrash = true;
		} else if (parts[0].equalsIgnoreCase("sync")) {
			isTrash = false;
		} else {

			throw new IllegalArgumentException("Invalid bucket name"
					+ bucketName);
		}

		if (!ValidationUtils.isSafePath(parts[1])) {
			throw new IllegalArgumentException("Invalid bucket name"
					+ bucketName);
		}

		return isTrash;

	}

	/**
	 * Builds the object endpoint from the owner's bucket URL, the "objects" segment and the object
	 * id. It depends on the current bucketName, so trash moves change its result.
	 */
	private String objectUrl() {
		String url = KiiBucket.buildBucketUrl(this.user, this.bucketName);
		url = ValidationUtils.joinPath(url, "objects", objectId);
		return url;
	}

	private boolean hasLocalFile() {
		String filePath = getFilePath();
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			return file.exists() && file.isFile();
		}
		return false;
	}

	private void checkLocalFile() {
		String filePath = getFilePath();
		if (TextUtils.isEmpty(filePath)) {
			throw new IllegalArgumentException("File does not exist in path");
		}
		File file = new File(filePath);
		if (!file.exists() || !file.isFile()) {
			throw new IllegalArgumentException("File does not exist in path");
		}

	}

	/**
	 * With no path, or a path to nothing, only size is reset to 0. The title, mime type and any
	 * thumbnail already in metadata stay as they were.
	 */
	private void loadFileMetadata() {
		boolean hasLocal = false;
		String filePath = getFilePath();
		File file = null;
		if (!TextUtils.isEmpty(filePath)) {
			file = new File(filePath);
			hasLocal = file.exists();
		}

		if (hasLocal) {
			// The title is the text after the last "/", so "/sdcard/a.jpg" becomes "a.jpg".
			setTitle(getFilePath().substring(
					getFilePath().lastIndexOf("/") + 1));
			setSize(file.length());
			String mimeType = MimeTypes.getMimeType(file);
			setMimeType(mimeType);

			if (this.getMimeType() != null
					&& this.getMimeType().startsWith("image")) {
				// Image thumbnails are stored only when resizing returns bytes.
				byte[] thumbnail = ImageResizer.toResizedJpeg(file
						.getAbsolutePath());
				if (thumbnail != null) {
					this.setThumbnail(thumbnail);
				}

			} else if (this.getMimeType() != null
					&& this.getMimeType().startsWith("video")) {

				Bitmap thumbBitmap = null;
				// Video thumbnails are made only on API levels above ECLAIR_MR1. On older devices
				// the metadata has no video thumbnail.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					thumbBitmap = ThumbnailUtils.createVideoThumbnail(
							file.getPath(),
							android.provider.MediaStore.Video.Thumbnails.MICRO_KIND);
				}
				if (thumbBitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so Android ignores the quality value 80.
					thumbBitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);

					this.setThumbnail(stream.toByteArray());
					try {
						stream.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}

		} else {
			this.setSize(0);
		}
	}

	/**
	 * POSTs the whole metadata as the new object. The server's objectID becomes the identity and
	 * is also stored in metadata under "_id".
	 */
	private void createRemote() throws IOException, HttpErrorException {
		ValidationUtils.checkClientReady(false);
		String bucketName = this.getBucketName();
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}

		String path = KiiBucket.buildBucketUrl(this.user, bucketName);
		path = ValidationUtils.joinPath(path, "objects");

		HttpPost httppost = new HttpPost(path);
		KiiHttpClient.addAuthHeader(httppost);
		httppost.setHeader("X-Kii-AppID", KiiApp.getAppId());
		httppost.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
		String requestBody = this.metadata.toString();
		AppLogger.debug("KiiFile", "request body: " + requestBody);

		StringEntity entity = new StringEntity(requestBody, "UTF8");
		entity.setContentType("application/vnd.kii.KiiFile+json");
		httppost.setEntity(entity);

		HttpResult result = KiiHttpClient.execute(httppost);

		JSONObject json;
		try {
			json = new JSONObject(result.body);

			// getString throws when objectID is missing, and that is reported as
			// ServiceRuntimeException.
			String objectId = json.getString("objectID");
			this.objectId = objectId;
			if (objectId != null) {

				metadata.put("_id", objectId);
			}

			createdAt = json.getLong("createdAt");
			// A newly created object has not been modified yet, so both timestamps start equal.
			modifiedAt = createdAt;

		} catch (JSONException e) {
			throw new ServiceRuntimeException(e.getMessage());
		}

	}

	private void updateRemote() throws IOException, HttpErrorException {
		ValidationUtils.checkClientReady(false);
		// - if obj.objectId does not exist, raise Error
		// - if obj.objectId exists, update it
		String objectId = getObjectId();
		if (TextUtils.isEmpty(objectId)) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.");
		}

		String bucketName = this.getBucketName();
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}

		// A trashed object can't be updated in place; it must be restored first.
		if (isTrashed()) {
			throw new IllegalStateException(
					"Update Trash File is not allowed. Restore it from trash before it can be updated");
		}

		String path = objectUrl();

		HttpPut httpput = new HttpPut(path);
		KiiHttpClient.addAuthHeader(httpput);
		httpput.setHeader("X-Kii-AppID", KiiApp.getAppId());
		httpput.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
		String requestBody = this.metadata.toString();
		AppLogger.debug("KiiFile", "request body: " + requestBody);

		StringEntity entity = new StringEntity(requestBody, "UTF8");
		entity.setContentType("application/vnd.kii.KiiFile+json");
		httpput.setEntity(entity);
		HttpResult result = KiiHttpClient.execute(httpput);

		JSONObject json;
		try {
			json = new JSONObject(result.body);
			createdAt = json.optLong("createdAt", createdAt);
			modifiedAt = json.optLong("modifiedAt", modifiedAt);

		} catch (JSONException e) {
			throw new ServiceRuntimeException(e.getMessage());
		}

	}

	/**
	 * A 404 counts as success, so the local state is cleared whether or not the object still
	 * existed.
	 */
	private void deleteRemote() throws IOException, HttpErrorException {
		ValidationUtils.checkClientReady(false);
		String bucketName = this.getBucketName();

		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}
		if (TextUtils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}

		String path = objectUrl();
		HttpDelete httpDelete = new HttpDelete(path);
		KiiHttpClient.addAuthHeader(httpDelete);
		httpDelete.setHeader("X-Kii-AppID", KiiApp.getAppId());
		httpDelete.setHeader("X-Kii-AppKey", KiiApp.getAppKey());

		try {
			KiiHttpClient.execute(httpDelete);
		} catch (NotFoundException e) {
			// already gone, nothing to do.
		}
		this.clearState();
	}

	/**
	 * Changes "sync:x" into "sync.trash:x" so that later URLs address the trash bucket. A name
	 * that is already a trash name is left as it is.
	 */
	private void updateTrashBucket() {
		String bucketName = this.getBucketName();
		if (TextUtils.isEmpty(bucketName)) {
			return;
		}
		String subBucketName = null;

		if (!checkBucketName(bucketName)) {
			String prefix = "sync:";
			subBucketName = bucketName.substring(prefix.length());
			if (!TextUtils.isEmpty(subBucketName)) {
				this.bucketName = "sync.trash:"
						+ subBucketName;
			}
		}
		AppLogger.debug("KiiFile", "mBucket: " + this.bucketName);
	}

	private String getBucketName() {
		return this.bucketName;
	}

	/**
	 * Gives other classes the object URL, but only once the object exists remotely.
	 */
	String requireObjectUrl() {
		if (TextUtils.isEmpty(this.getObjectId())) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud.");
		}

		return objectUrl();
	}

	/**
	 * @param expiresAt
	 *            public url will be expired after this time
	 */

	public String getPublicUrl(long expiresAt) throws IOException, HttpErrorException {

		ValidationUtils.checkClientReady(false);
		String objectId = getObjectId();
		if (TextUtils.isEmpty(objectId)) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.");
		}

		String bucketName = this.getBucketName();
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}

		String path = objectUrl();
		path = ValidationUtils.joinPath(path, "body", "publish");

		HttpPost postPublish = new HttpPost(path);
		KiiHttpClient.addAuthHeader(postPublish);
		postPublish.setHeader("X-Kii-AppID", KiiApp.getAppId());
		postPublish.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
		postPublish.setHeader("Content-Type",
				"application/vnd.kii.ObjectBodyPublicationRequest+json");
		JSONObject json = new JSONObject();
		try {
			json.put("expiresAt", expiresAt);
		} catch (JSONException e) {
			// can't happen
			throw new RuntimeException("Unexpected error!", e);
		}

		String requestBody = json.toString();
		AppLogger.debug("KiiFile", "request body: " + requestBody);
		StringEntity postEntity = new StringEntity(requestBody, "UTF8");
		postEntity
				.setContentType("content-type:application/vnd.kii.ObjectBodyPublicationRequest+json");
		postPublish.setEntity(postEntity);

		HttpResult rawResult = KiiHttpClient.execute(postPublish);
		try {
			json = new JSONObject(rawResult.body);
			return json.getString("url");
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e.getMessage());
		}
	}

	/**
	 * Requires the file to exist, then takes the full saveLocal path with no progress listener and
	 * the detected mime type.
	 */
	public void uploadFile(File file) throws IOException, HttpErrorException {
		checkFileExists(file);
		saveLocal(null, file, null);
	}

	// Metadata Related.
	public void setMimeType(String mimeType) {
		if (TextUtils.isEmpty(mimeType)) {
			throw new IllegalArgumentException("mime type is null or empty");
		}
		try {
			metadata.put("mimetype", mimeType);
		} catch (JSONException e) {
			throw new ServiceRuntimeException(
					"Can't accespt this mime type" + mimeType, e);
		}
	}

	public void setThumbnail(byte[] thumbnail) {
		if (thumbnail == null) {
			throw new IllegalArgumentException("thumbnail bytes can not be null");
		}

		try {
			// Stored as Base64 text so the bytes fit in the JSON request body.
			metadata.put("thumbnail",
					Base64.encodeToString(thumbnail, Base64.DEFAULT));
		} catch (JSONException e) {
			// this case can not happen
			throw new RuntimeException("Unexpected error.", e);
		}
	}

	/**
	 * Returns null while the object has no id; it does no network call.
	 */
	public Uri getUri() {
		ValidationUtils.checkClientReady(false);
		String objectId = getObjectId();
		if (TextUtils.isEmpty(objectId)) {
			return null;
		} else {
			String bucketName = this.getBucketName();
			if (TextUtils.isEmpty(bucketName)) {
				throw new IllegalStateException("Missing entity type");
			}

			String url = ValidationUtils.joinPath("kiicloud://",
					"users",
					KiiBucket.requireUserName(this.user),
					"buckets", bucketName,
					"objects", objectId);

			return Uri.parse(url);
		}
	}

	public void setTitle(String title) {
		if (title == null) {
			throw new IllegalArgumentException("given title is null");
		}

		try {
			metadata.put("title", title);
		} catch (JSONException e) {
			throw new ServiceRuntimeException("Can't accespt this title"
					+ title, e);
		}
	}

	public boolean isTrashed() {
		return this.trashed;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getMimeType() {
		return metadata.optString("mimetype", null);
	}

	protected String getObjectId() {
		return objectId;
	}

	/**
	 * Saves the metadata and re-uploads the body of the current local file, if one exists.
	 */
	public void saveMetadata() throws IOException, HttpErrorException {
		saveLocal(null, null, null);
	}

	/**
	 * Same create-or-update choice as saveLocal, but it leaves out the body upload and the
	 * rollback.
	 */
	public void saveRemote() throws IOException, HttpErrorException {
		if (TextUtils.isEmpty(getObjectId())) {
			createRemote();
		} else {
			updateRemote();
		}
	}

	/**
	 * Replaces the whole metadata with the server's JSON. The timestamps are read from the
	 * "created" and "modified" keys and keep their old values when those keys are absent.
	 */
	public void fetchMetadata() throws IOException, HttpErrorException {
		ValidationUtils.checkClientReady(false);
		String objectId = getObjectId();
		if (objectId == null) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.");
		}

		String bucketName = this.getBucketName();
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}
		// GET /buckets/{bucketID}/objects/{objectID}
		String path = objectUrl();
		HttpGet httpget = new HttpGet(path);
		KiiHttpClient.addAuthHeader(httpget);
		httpget.setHeader("X-Kii-AppID", KiiApp.getAppId());
		httpget.setHeader("X-Kii-AppKey", KiiApp.getAppKey());

		HttpResult result = KiiHttpClient.execute(httpget);
		try {
			JSONObject json = new JSONObject(result.body);
			this.createdAt = json.optLong("created", createdAt);
			this.modifiedAt = json.optLong("modified", modifiedAt);
			this.metadata = json;
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e.getMessage());
		}

	}

	/**
	 * A 404 on the first DELETE means the object is already gone, so only the local state is
	 * cleared.
	 */
	public void delete() throws IOException, HttpErrorException {
		ValidationUtils.checkClientReady(false);
		String bucketName = this.getBucketName();
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}
		if (TextUtils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}

		String path = objectUrl();
		HttpDelete httpDelete = new HttpDelete(path);
		KiiHttpClient.addAuthHeader(httpDelete);
		httpDelete.setHeader("X-Kii-AppID", KiiApp.getAppId());
		httpDelete.setHeader("X-Kii-AppKey", KiiApp.getAppKey());

		try {
			KiiHttpClient.execute(httpDelete);
		} catch (NotFoundException e) {
			this.clearState();
			return;
		}

		// A file in the sync bucket goes through two DELETEs: one on its sync URL, then one on its
		// trash URL after the bucket name is switched.
		if (!isTrashed()) {
			// delete it again from the trash bucket
			this.setTrashed(true);
			this.updateTrashBucket();
			this.deleteRemote();
		} else {
			this.clearState();
			// logically delete;
		}

	}

	/**
	 * After the DELETE succeeds, the flag and bucket name switch to the trash form. If the request
	 * throws, both stay unchanged.
	 */
	public void moveToTrash() throws IOException, HttpErrorException {
		ValidationUtils.checkClientReady(false);
		if (isTrashed()) {
			throw new IllegalStateException("File already in trash");
		}
		String bucketName = this.getBucketName();
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}
		if (TextUtils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}

		String path = objectUrl();
		HttpDelete httpDelete = new HttpDelete(path);
		KiiHttpClient.addAuthHeader(httpDelete);
		httpDelete.setHeader("X-Kii-AppID", KiiApp.getAppId());
		httpDelete.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
		KiiHttpClient.execute(httpDelete);
		this.setTrashed(true);
		this.updateTrashBucket();
	}

	/**
	 * PUTs {"trashed": false} to the object's URL in the trash bucket.
	 */
	public void restoreFromTrash() throws IOException, HttpErrorException {
		ValidationUtils.checkClientReady(false);
		String bucketName = this.getBucketName();
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}

		if (TextUtils.isEmpty(getObjectId())) {
			throw new IllegalStateException("Missing entity type");
		}
		if (!isTrashed()) {
			throw new IllegalStateException("It is a working file.");
		}

		String path = objectUrl();
		HttpPut httpput = new HttpPut(path);
		KiiHttpClient.addAuthHeader(httpput);
		httpput.setHeader("X-Kii-AppID", KiiApp.getAppId());
		httpput.setHeader("X-Kii-AppKey", KiiApp.getAppKey());

		JSONObject json = new JSONObject();

		try {
			json.put("trashed", false);

		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error!", e);
		}

		StringEntity entity = new StringEntity(json.toString(), "UTF8");
		httpput.setEntity(entity);

		HttpResult httpResult = KiiHttpClient.execute(httpput);
		try {
			JSONObject respJson = new JSONObject(httpResult.body);
			long modifiedAt = respJson.optLong("modifiedAt", -1);
			// -1 marks a missing modifiedAt, so the old value is kept.
			if (modifiedAt != -1) {
				this.modifiedAt = modifiedAt;
			}

		} catch (JSONException e) {
			throw new ServiceRuntimeException(e.getMessage());
		}
		this.setTrashed(false);
		String deletePrefix = "sync.trash:";
		// Strips the 11-character "sync.trash:" prefix, so "sync.trash:photos" becomes
		// "sync:photos".
		String updateBucketName = bucketName.substring(deletePrefix.length());
		this.bucketName = "sync:" + updateBucketName;

	}

	/**
	 * Unlike getPublicUrl, it posts no body and so sets no expiry.
	 */
	public String getPublishedUrl() throws IOException, HttpErrorException {
		ValidationUtils.checkClientReady(false);
		String objectId = getObjectId();
		if (TextUtils.isEmpty(objectId)) {
			throw new IllegalStateException(
					"KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.");
		}

		String bucketName = this.getBucketName();
		if (TextUtils.isEmpty(bucketName)) {
			throw new IllegalStateException("Missing entity type");
		}

		String path = objectUrl();
		path = ValidationUtils.joinPath(path, "body", "publish");

		HttpPost postPublish = new HttpPost(path);
		KiiHttpClient.addAuthHeader(postPublish);
		postPublish.setHeader("X-Kii-AppID", KiiApp.getAppId());
		postPublish.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
		HttpResult rawResult = KiiHttpClient.execute(postPublish);
		try {
			JSONObject json = new JSONObject(rawResult.body);
			return json.getString("url");
		} catch (JSONException e) {
			throw new ServiceRuntimeException(e.getMessage());
		}
	}

	boolean isStale() {
		return stale;
	}

	/**
	 * With a null bucket name and object id, later remote calls throw IllegalStateException.
	 */
	void clearState() {
		this.objectId = null;
		this.metadata = new JSONObject();
		this.bucketName = null;
		this.stale = true;
		this.createdAt = 0;
		this.modifiedAt = 0;
	}

	public AclBatch getAcl() {
		return new AclBatch(this);
	}

}
