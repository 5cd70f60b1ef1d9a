package activity.gallery.base;

/**
 * One picture of an ImageBucket. Nothing reads its fields yet.
 */
public class ImageItem {
}
