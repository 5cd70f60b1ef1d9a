/*
 * Groups one folder's name, its list of images and a count that starts at zero.
 */
package activity.gallery.base;

import java.util.List;

/**
 * 文件夹内的图片列表
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
