package com.ralretec.ipdisk.main.thumb;

/**
 * A video whose frame the file list shows. path is a local file path, or the box file as
 * "ftp://id:pw@host:port/folder/name" (id and pw URL-encoded, the path as it is), in bytes.
 * Glide caches by key, so two models with the same key are equal.
 */
public class VideoThumbnailModel {
	public final byte[] path;
	public final int width;
	public final int height;
	public final String key;

	public VideoThumbnailModel(byte[] path, int width, int height, String key) {
		this.path = path;
		this.width = width;
		this.height = height;
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof VideoThumbnailModel) && key.equals(((VideoThumbnailModel) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
