package util;

import android.graphics.Bitmap;

/**
 * 一张图片：编号、原图路径、缩略图路径和已有的位图（拍照或下载所得，相册选的没有）
 */
public class ImageItem {
	private String imageId;
	private String thumbnailPath;
	public String imagePath;
	private Bitmap bitmap;

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
