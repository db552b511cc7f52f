/*
 * Loads images from JAR resources, with a static Hashtable that stores successful loads and also
 * remembers failed ones. loadSkinImage turns a name into a path under the folder for the current
 * AppConfig.skin and passes it to the cached loader. loadResImage loads directly with no caching.
 * clearCache empties the table, so both images and failure marks are loaded again on the next
 * request.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private static ImageCache instance = new ImageCache(); // 单例
    private static Hashtable imageCache = new Hashtable(); // 图片缓存表
    /**
     * The marker is compared by identity, so this empty array can never be confused with a real
     * cached Image.
     */
    private static final int[] missingMarker = new int[0]; // 缺失标记

    ImageCache() {
    }

    /**
     * 根据皮肤索引加载杂项 UI 图片
     * 皮肤索引：0=默认, 1=classic, 2=night
     * @param name 图片名称
     * @return 加载的 Image 对象
     */
    public static Image loadSkinImage(String name) {
        // An unknown skin value returns null before any cache lookup, so no failure mark is stored
        // for it.
        Image img = null;
        try {
            StringBuffer sb = new StringBuffer();
            switch (AppConfig.skin) {
                case 0:
                    sb.append(new StringBuffer().append("/res/skin_default/").append(name).toString()); break;
                case 1:
                    sb.append(new StringBuffer().append("/res/skin_classic/").append(name).toString()); break;
                case 2:
                    sb.append(new StringBuffer().append("/res/skin_night/").append(name).toString()); break;
                default:
                    return null;
            }
            img = loadCachedImage(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * 加载缓存图片，缺失图片使用 missingMarker 避免重复加载失败
     * @param name 图片资源路径
     * @return 加载的 Image 对象
     */
    public static Image loadCachedImage(String name) {
        Object cached;
        // There are three cases: a failure mark returns null, a miss loads and stores, and a hit
        // returns the stored Image. Example: a missing "/res/skin_night/x.png" costs one
        // createImage call, and later calls return null at once.
        if ((cached = imageCache.get(name)) == missingMarker) {
            return null;
        } else if (cached == null) {
            Image img = null;
            try {
                img = Image.createImage(name);
            } catch (IOException e) {
            }
            // The failure is recorded so the same path is not tried again until clearCache runs.
            if (img == null) {
                imageCache.put(name, missingMarker);
            } else {
                imageCache.put(name, img);
            }
            return img;
        }
        return (Image) cached;
    }

    /**
     * 加载资源图片
     * @param name 资源名
     * @return 加载的 Image 对象
     */
    public static Image loadResImage(String name) {
        // The result is not stored in the table, so each call decodes the image again.
        try {
            return Image.createImage(new StringBuffer().append("/res/").append(name).toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 清理所有缓存图片
     */
    public static void clearCache() {
        // Failure marks are removed too, so paths that failed before are retried after this.
        imageCache.clear();
    }
}
