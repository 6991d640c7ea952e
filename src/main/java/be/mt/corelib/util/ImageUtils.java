/*
 * Loads, caches and resizes bitmaps through static methods that share static settings and caches.
 * getBitmap first looks a key up in a memory map of soft references, then in a file under the app
 * cache directory named after the URL-encoded key, and only then downloads the URL, writing the
 * result back to both caches. Decoding goes through loadBitmapFromInputStream, and its buffering
 * and the optional pixel-size limit are set by the static setters, so those setters affect every
 * later call. The icon helpers size a drawable to the platform app icon dimension, which is read
 * lazily once, and draw it centred into a new bitmap on one shared canvas.
 */
package be.mt.corelib.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.res.ResourcesCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class ImageUtils {

    /**
     * When true, streams go straight to BitmapFactory.decodeStream; when false,
     * loadBitmapFromInputStream first copies the whole stream into a byte array and decodes that.
     */
    private static boolean sFlagDecodeBitmapWithSkia = true;

    /**
     * Chunk size for every stream copy here, and the buffer size of the buffered decode path.
     */
    private static int sIOBufferSize = 4 * 1024; // 4 KB

    /**
     * Format and quality passed to Bitmap.compress when a decoded bitmap is written to disk, so
     * the cached file is a re-encoded copy and not the downloaded bytes.
     */
    private static Bitmap.CompressFormat sBitmapFormatOnDiskCache = Bitmap.CompressFormat.JPEG;

    private static int sBitmapQualityOnDiskCache = 100;

    /**
     * Byte limit compared with width × height × 4. For example, 1200×1000 needs 4,800,000 and
     * passes, while 1200×1100 needs 5,280,000 and is refused.
     */
    private static int sMaxBitmapSize = 5000000;

    private static boolean sCheckImageSizeBeforeDownload = false;

    /**
     * Being the constant true, getBitmap always goes on to disk and network after a memory miss.
     */
    private static final boolean FLAG_USE_DISK_CACHE = true;

    /**
     * Keyed by URL or ID. Soft references let the collector drop bitmaps under memory pressure;
     * the entry then stays but its get() returns null, which every reader treats as a miss.
     */
    private static final HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Subfolders of the cache dir, used only by the overloads that take aThumb; the other
     * overloads read and write the cache dir root.
     */
    private static final String DIR_IMAGES = "images";
    private static final String DIR_THUMBS = "thumbs";

    /**
     * -1 means the icon size has not been read yet; initStatics fills all four values on first
     * use.
     */
    private static int sIconWidth = -1;

    private static int sIconHeight = -1;

    private static int sIconTextureWidth = -1;

    private static int sIconTextureHeight = -1;

    /**
     * Scratch bounds and canvas reused by every createIconBitmap call, which is why that method
     * synchronizes on sCanvas.
     */
    private static final Rect sOldBounds = new Rect();

    private static final Canvas sCanvas = new Canvas();

    /**
     * Same effect as setDecodeBitmapWithSkia.
     */
    @Deprecated
    public static void setDecodeBitmapWithSkipa(boolean aValue) {
        sFlagDecodeBitmapWithSkia = aValue;
    }

    /**
     * Decode bitmaps directly from the stream with Skia instead of buffering the whole stream in memory first.
     */
    public static void setDecodeBitmapWithSkia(boolean aUseSkia) {
        sFlagDecodeBitmapWithSkia = aUseSkia;
    }

    public static void setBitmapCompressionFormatOnDisk(Bitmap.CompressFormat aBitmapFormat) {
        sBitmapFormatOnDiskCache = aBitmapFormat;
    }

    /**
     * Passed to Bitmap.compress, which takes 0 to 100 and ignores the value for PNG.
     */
    public static void setBitmapQualityOnDisk(int aQuality) {
        sBitmapQualityOnDiskCache = aQuality;
    }

    /**
     * In bytes, compared with width × height × 4; only applied after
     * checkBitmapSizeBeforeDownload(true).
     */
    public static void setMaxBitmap(int aMaxBitmapSize) {
        sMaxBitmapSize = aMaxBitmapSize;
    }

    /**
     * When enabled, both URL loaders read the image bounds first and return null instead of
     * decoding images at or above sMaxBitmapSize.
     */
    public static void checkBitmapSizeBeforeDownload(boolean aCheckImageSizeBeforeDownload) {
        sCheckImageSizeBeforeDownload = aCheckImageSizeBeforeDownload;
    }

    /**
     * Returns the first hit of memory, disk and network, or null if all three fail. A disk hit is
     * copied into memory; a downloaded bitmap is stored in both caches.
     */
    public static Bitmap getBitmap(String aUrl, Context aContext) {

        // First we check in the hashmap
        Bitmap bitmap = getImageFromMemoryCache(aUrl);
        if (bitmap == null) {
            if (FLAG_USE_DISK_CACHE) {
                // Then we check on disk if the file exists
                bitmap = getImageFromDiskCache(aUrl, aContext);
                if (bitmap == null) {
                    // Then we download the file
                    bitmap = loadBitmapFromUrl(aUrl);
                    if (bitmap != null) {
                        // We save it in memory cache
                        setImageInMemoryCache(aUrl, bitmap);
                        // We save it in the file cache
                        setImageInDiskCache(aUrl, bitmap, aContext);
                    }
                } else if (bitmap != null) {
                    // We save it in cache
                    setImageInMemoryCache(aUrl, bitmap);
                }
            }
        }

        return bitmap;
    }

    /**
     * Same lookup as getBitmap, but never touches the network.
     */
    public static Bitmap getImageFromCache(String aID, Context aContext) {
        return getImageFromCache(aID, aContext, true);
    }

    /**
     * With aUseDiskCache false, only the memory map is consulted; a disk hit is promoted into
     * memory.
     */
    public static Bitmap getImageFromCache(String aID, Context aContext, boolean aUseDiskCache) {
        Bitmap bitmap;

        // First we check in the hashmap
        bitmap = getImageFromMemoryCache(aID);
        if (bitmap == null) {
            if (aUseDiskCache) {
                // Then we check on disk if the file exists
                bitmap = getImageFromDiskCache(aID, aContext);
                if (bitmap != null) {
                    setImageInMemoryCache(aID, bitmap);
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns null both for an unknown key and for an entry whose bitmap has been reclaimed.
     */
    public static Bitmap getImageFromMemoryCache(String aUrl) {
        SoftReference<Bitmap> ref = imageCache.get(aUrl);
        Bitmap bitmap = null;
        if (ref != null) {
            bitmap = ref.get();
        }

        return bitmap;
    }

    public static void setImageInMemoryCache(String aUrl, Bitmap aBitmap) {
        imageCache.put(aUrl, new SoftReference<Bitmap>(aBitmap));
    }

    public static Bitmap getImageFromDiskCache(String aUrl, Context aContext) {
        Bitmap bitmap = null;

        File cache = aContext.getCacheDir();
        String filename = URLEncoder.encode(aUrl);
        File file = new File(cache, filename);
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            bitmap = loadBitmapFromInputStream(in);
        } catch (FileNotFoundException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Reads from the images or thumbs folder; if that folder was never created, opening fails and
     * null is returned.
     */
    public static Bitmap getImageFromDiskCache(String aUrl, Context aContext, boolean aThumb) {
        Bitmap bitmap = null;

        File cache = new File(aContext.getCacheDir(), aThumb ? DIR_THUMBS : DIR_IMAGES);
        String filename = URLEncoder.encode(aUrl);
        File file = new File(cache, filename);
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            bitmap = loadBitmapFromInputStream(in);
        } catch (FileNotFoundException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Overwrites any file for the same key. IO failures are swallowed, so callers get no signal
     * whether the write succeeded.
     */
    public static void setImageInDiskCache(String aUrl, Bitmap aBitmap, Context aContext) {
        File cache = aContext.getCacheDir();
        String filename = URLEncoder.encode(aUrl);
        File file = new File(cache, filename);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            aBitmap.compress(sBitmapFormatOnDiskCache, sBitmapQualityOnDiskCache, out);
            out.flush();
        } catch (IOException e) {

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * mkdir creates only the images or thumbs folder itself, relying on the cache dir already
     * existing.
     */
    public static void setImageInDiskCache(String aUrl, Bitmap aBitmap, Context aContext, boolean aThumb) {

        File cache = new File(aContext.getCacheDir(), aThumb ? DIR_THUMBS : DIR_IMAGES);
        if (!cache.exists()) {
            cache.mkdir();
        }

        String filename = URLEncoder.encode(aUrl);
        File file = new File(cache, filename);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            aBitmap.compress(sBitmapFormatOnDiskCache, sBitmapQualityOnDiskCache, out);
            out.flush();
        } catch (IOException e) {

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Save the file on disk, if the file is not a bitmap, will delete it and throw a run time exception
     */
    public static void setImageInDiskCache(String aUrl, Context aContext) {
        // Unlike the other writers, this copies the raw downloaded bytes without decoding them, so
        // the cached file keeps the server's format.
        InputStream in = null;
        OutputStream out = null;

        File cache = aContext.getCacheDir();
        String filename = URLEncoder.encode(aUrl);
        File file = new File(cache, filename);

        try {
            URL url = new URL(aUrl);
            in = url.openConnection().getInputStream();
            out = new FileOutputStream(file);

            byte[] b = new byte[sIOBufferSize];
            for (int read; (read = in.read(b)) != -1;) {
                out.write(b, 0, read);
            }

            out.flush();
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        // Check if the file is an image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only bounds are decoded, so no pixels are allocated. Because the IO errors above are
        // swallowed, a failed, empty or non-image download all end up here with non-positive
        // dimensions: the file is deleted and the method throws.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outHeight <= 0 || options.outWidth <= 0) {
            file.delete();
            throw new RuntimeException(aUrl + " is not a bitmap.");
        }
    }

    /**
     * Returns null on an IOException or undecodable data. It doesn't close aInputStream; each
     * caller closes its own stream.
     */
    public static Bitmap loadBitmapFromInputStream(InputStream aInputStream) {
        Bitmap bitmap = null;
        ByteArrayOutputStream dataStream;
        OutputStream out = null;

        try {
            // The buffered path holds the entire encoded image in memory before decoding.
            if (!sFlagDecodeBitmapWithSkia) {
                dataStream = new ByteArrayOutputStream();
                out = new BufferedOutputStream(dataStream, sIOBufferSize);
                byte[] b = new byte[sIOBufferSize];
                for (int read; (read = aInputStream.read(b)) != -1;) {
                    out.write(b, 0, read);
                }

                // The flush is needed because the BufferedOutputStream may still hold the last
                // chunk, which toByteArray would otherwise miss.
                out.flush();
                byte[] data = dataStream.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } else {
                bitmap = BitmapFactory.decodeStream(aInputStream);
            }

        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * When the size check is on, isImageSizeSmallEnough opens a second connection to read bounds
     * while this stream waits unread. A false result leaves the bitmap null.
     */
    public static Bitmap loadBitmapFromUrl(String aUrl) {
        Bitmap bitmap = null;
        InputStream in = null;

        try {
            URL url = new URL(aUrl);
            in = url.openConnection().getInputStream();
            if (!sCheckImageSizeBeforeDownload || isImageSizeSmallEnough(aUrl)) {
                bitmap = loadBitmapFromInputStream(in);
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Opens the URL twice: the first stream is consumed by the bounds-only decode, and a fresh one
     * is decoded with a sample size. The bounds pass runs even with the size check off, because
     * calculateInSampleSize needs outWidth and outHeight.
     */
    public static Bitmap loadBitmapFromUrl(String aUrl, int aReqWidth, int aReqHeight) {
        Bitmap bitmap = null;
        BufferedInputStream in = null;

        try {
            URL url = new URL(aUrl);
            in = new BufferedInputStream(url.openConnection().getInputStream());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            // Memory needed for the decoded bitmap at 4 bytes per pixel
            int requiredMemory = imageHeight * imageWidth * 4;
            if (!sCheckImageSizeBeforeDownload || requiredMemory < sMaxBitmapSize) {
                // The first stream is closed before the reference is replaced, so it is not left
                // open.
                if (in != null) {
                    in.close();
                }
                in = new BufferedInputStream(url.openConnection().getInputStream());
                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateInSampleSize(options, aReqWidth, aReqHeight);
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * IOExceptions go to the caller; loadBitmapFromUrl swallows them and returns null.
     */
    private static boolean isImageSizeSmallEnough(String aUrl) throws IOException {
        boolean isSmallEnough = true;
        URL url = new URL(aUrl);

        InputStream in = url.openConnection().getInputStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        // Memory needed for the decoded bitmap at 4 bytes per pixel
        int requiredMemory = imageHeight * imageWidth * 4;

        // A size equal to the limit counts as too large.
        if (requiredMemory >= sMaxBitmapSize) {
            isSmallEnough = false;
        }

        return isSmallEnough;
    }

    /**
     * Divides the shorter side by its requested size and rounds. For example, 2000×1000 with a
     * 500×500 request has width > height, so the result is round(1000/500) = 2, decoding about
     * 1000×500. An image within both requested sizes keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate the smallest ratio
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Removes the memory entry and the root-level disk file for aUrl. Files written by the aThumb
     * overloads under images or thumbs stay in place, and a missing file is not an error.
     */
    public static void clearImageInCache(Context aContext, String aUrl) {
        imageCache.remove(aUrl);

        File cache = aContext.getCacheDir();
        String filename = URLEncoder.encode(aUrl);
        File file = new File(cache, filename);
        file.delete();
    }

    /**
     * Reads a contact's full-size display photo through the contacts provider. An IOException,
     * such as a photo that can't be opened, gives null; a SecurityException is logged and also
     * gives null.
     */
    public static Bitmap openDisplayPhoto(Context aContext, long aContactID) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aContactID);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        Bitmap avatar = null;
        try {
            AssetFileDescriptor fd =
                    aContext.getApplicationContext().getContentResolver().openAssetFileDescriptor(photoUri, "r");
            try {
                avatar = BitmapFactory.decodeStream(fd.createInputStream());
            } finally {
                // Closing in finally releases the descriptor even if decoding throws.
                fd.close();
            }
        } catch (IOException e) {
        } catch (SecurityException aSE) {
            DebugLog.e("SecurityException in openDisplayPhoto", aSE);
        }

        return avatar;
    }

    /**
     * The bitmap is already icon-sized; resizeIconDrawable sets matching bounds, and filtering
     * smooths any scaling when it is drawn.
     */
    public static final FastBitmapDrawable createIconDrawable(Context aContext, int aResourceID) {
        FastBitmapDrawable d = new FastBitmapDrawable(createIconBitmap(aContext, aResourceID));
        d.setFilterBitmap(true);
        resizeIconDrawable(aContext, d);

        return d;
    }

    public static final FastBitmapDrawable createIconDrawable(Context aContext, Bitmap aBitmap) {
        FastBitmapDrawable d = new FastBitmapDrawable(aBitmap);
        d.setFilterBitmap(true);
        resizeIconDrawable(aContext, d);

        return d;
    }

    /**
     * Lazy initialisation is keyed on the -1 sentinel. Bounds are set in pixels, from
     * app_icon_size.
     */
    public static final void resizeIconDrawable(Context aContext, Drawable aIcon) {
        if (-1 == sIconWidth) {
            initStatics(aContext);
        }
        aIcon.setBounds(0, 0, sIconWidth, sIconHeight);
    }

    /**
     * Returns an app-icon-sized bitmap drawn from the given drawable resource.
     */
    public static final Bitmap createIconBitmap(Context aContext, int aResourceID) {
        return createIconBitmap(aContext,
                ResourcesCompat.getDrawable(aContext.getResources(), aResourceID, null));
    }

    /**
     * Returns an app-icon-sized bitmap with the drawable scaled proportionally and centered in it.
     */
    public static final Bitmap createIconBitmap(Context aContext, Drawable aIcon) {
        // Synchronized because sCanvas and sOldBounds are shared static scratch objects.
        synchronized (sCanvas) {

            if (-1 == sIconWidth) {
                initStatics(aContext);
            }

            int width = sIconWidth;
            int height = sIconHeight;

            // A PaintDrawable gets the icon size as its intrinsic size, so the scaling below
            // leaves it filling the icon.
            if (aIcon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) aIcon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (aIcon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) aIcon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                // A bitmap with no density would report its raw pixel size. Giving it the display
                // density makes getIntrinsicWidth/Height report screen-scaled values.
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(aContext.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = aIcon.getIntrinsicWidth();
            int sourceHeight = aIcon.getIntrinsicHeight();

            // Drawables with no intrinsic size (zero or less) skip scaling and fill the whole
            // icon.
            if (sourceWidth > 0 && sourceHeight > 0) {

                // Scale the icon proportionally to the icon dimensions
                if (width < sourceWidth || height < sourceHeight) {
                    final float ratio = (float) sourceWidth / sourceHeight;
                    if (sourceWidth > sourceHeight) {
                        height = (int) StrictMath.round(width / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        width = (int) StrictMath.round(height * ratio);
                    }
                } else if (sourceWidth < width && sourceHeight < height) {
                    width = sourceWidth;
                    height = sourceHeight;
                }
            }

            int textureWidth = sIconTextureWidth;
            int textureHeight = sIconTextureHeight;

            final Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = sCanvas;
            canvas.setBitmap(bitmap);

            // Centres the drawing in the texture: 48×32 in 48×48 gives left 0 and top 8, while
            // 24×16 gives left 12 and top 16.
            final int left = (textureWidth - width) >> 1;
            final int top = (textureHeight - height) >> 1;

            // The caller's drawable may be drawn elsewhere with its own bounds, so they are saved
            // and restored around the draw.
            sOldBounds.set(aIcon.getBounds());
            aIcon.setBounds(left, top, left + width, top + height);
            aIcon.draw(canvas);
            aIcon.setBounds(sOldBounds);

            return bitmap;
        }
    }

    /**
     * Reads app_icon_size in pixels, rounded. All four values share it, so the texture is a square
     * of the icon size and offsets come only from the scaling in createIconBitmap.
     */
    private static final void initStatics(Context aContext) {

        final Resources resources = aContext.getResources();
        sIconHeight = (int) StrictMath.round(resources.getDimension(android.R.dimen.app_icon_size));
        sIconWidth = sIconHeight;

        sIconTextureWidth = sIconTextureHeight = sIconWidth;
    }

}
