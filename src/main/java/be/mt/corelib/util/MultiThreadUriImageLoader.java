package be.mt.corelib.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Will load bitmaps form uri in muliple threads.
 *
 */
public class MultiThreadUriImageLoader {

    /**
     * Max number of threads to load bitmaps.
     */
    private static final int MAX_THREADS = 3;

    /**
     * Message code the handler uses to tell a finished bitmap load apart from any other message.
     */
    private static final int MSG_SET_BITMAP = 10;

    /**
     * Shared by all loader instances and created by the first constructor call; later instances
     * reuse it whatever their thread count would be.
     */
    private static ThreadPoolExecutor sThreadPool;

    /**
     * Provide some kind of cache to lookup loaded bitmaps. Important to implement a proper lookup!
     */
    private static HashMap<Uri, SoftReference<Bitmap>> sBitmapCache = new HashMap<Uri, SoftReference<Bitmap>>();

    // use mHandler to switch from a worker thread to the main thread
    private static Handler mHandler = new Handler() {
        // Runs on the thread that created this static handler, so cache writes and ImageView
        // updates happen there rather than on the worker threads.
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {

                case MSG_SET_BITMAP:
                    ResultHolder resultHolder = (ResultHolder) msg.obj;
                    // Caches through a SoftReference so the system may reclaim the bitmap under
                    // memory pressure; readers must expect null back.
                    sBitmapCache.put(resultHolder.uri, new SoftReference<Bitmap>(resultHolder.bmp));
                    setBitmap(resultHolder.imageView.get(), resultHolder.uri, resultHolder.bmp, resultHolder.animation);
                    break;
            }
        }

    };

    private ContentResolver mContentResolver;

    private boolean isCanceled = false;

    /**
     * Constructor, must get a ContentResolver to work with.
     *
     * @param resolver A ContentResolver
     */
    public MultiThreadUriImageLoader(ContentResolver resolver) {
        mContentResolver = resolver;

        // Size is the processor count capped at MAX_THREADS, e.g. 8 cores give 3 threads and 2
        // cores give 2.
        if (sThreadPool == null) {
            // determine amount of threads for the pool
            int threadNumber = Runtime.getRuntime().availableProcessors();

            if (threadNumber > MAX_THREADS) {
                threadNumber = MAX_THREADS;
            }

            sThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadNumber);
        }
    }

    /**
     * Set bitmap on ImageView. Must do a check if it is the correct imageView by
     * using the tag property.
     *
     * @param imageView
     * @param uri
     * @param bmp
     * @param animation
     */
    private static void setBitmap(ImageView imageView, Uri uri, Bitmap bmp, Animation animation) {
        // Check must be implemented to enshure it is still the correct placeholder
        if (imageView != null && imageView.getTag() != null && ((String) imageView.getTag()).equals(uri.toString())) {
            // The tag test above stops a recycled ImageView that now shows another uri from
            // receiving a late bitmap. A view with no tag never gets a bitmap.
            imageView.setImageBitmap(bmp);
            if (animation != null) {
                imageView.setAnimation(animation);
            }
        }
    }

    /**
     * Cancel loading bitmaps.
     */
    public void cancel() {
        // Affects only this instance's runnables, checked before and after the load; a task
        // already queued still runs but sets nothing.
        isCanceled = true;
    }

    /**
     * Get a bitmap out of the cache.
     *
     * @param uri Uri
     * @return bitmap or null
     */
    private Bitmap getBitmapFromMemoryCache(Uri uri) {
        SoftReference<Bitmap> bmpRef = sBitmapCache.get(uri);

        Bitmap bmp = null;

        if (bmpRef != null) {
            bmp = bmpRef.get();
        }

        return bmp;
    }

    /**
     * Will start loading a bitmap. If it is in cache, loading will not be done.
     *
     * @param uriToContact
     * @param imageView
     */
    public void loadImage(Uri uriToContact, ImageView imageView) {
        loadImageContact(uriToContact, imageView, null);
    }

    /**
     * Will start loading a bitmap with a fade transition. If it is in cache, loading will not be done.
     *
     * @param uriToContact
     * @param imageView
     */
    public void loadImageWithFadeInAnimation(Uri uriToContact, ImageView imageView) {
        // with fade effect
        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(500);
        loadImageContact(uriToContact, imageView, fadeInAnimation);
    }


    /**
     * Get the loaded image. if the image isn't there already it will get it and loadit
     * in the imageView
     *
     * @param contactUri
     * @param imageView
     * @param animation
     */
    private void loadImageContact(Uri contactUri, ImageView imageView, Animation animation) {

        // get picture from cache
        Bitmap bmp = getBitmapFromMemoryCache(contactUri);

        // A cached bitmap is set at once only when the view's tag matches the uri. Otherwise a
        // load is queued even if the bitmap was cached.
        if (bmp != null && imageView.getTag() != null && ((String) imageView.getTag()).equals(contactUri.toString())) {
            imageView.setImageBitmap(bmp);
            if (animation != null) {
                imageView.setAnimation(animation);
            }
        } else {
            // load and set picture
            sThreadPool.execute(new LoadImageContactRunnable(contactUri, imageView, animation));
        }

    }

    /**
     * Loads an image in a runnable
     */
    private class LoadImageContactRunnable implements Runnable {
        /**
         * Held weakly so a queued load does not keep a discarded view alive; the load is skipped
         * once the view is collected.
         */
        private WeakReference<ImageView> mImageViewRef;

        private Uri mUri;
        private Animation mAnimation;

        public LoadImageContactRunnable(Uri uri, ImageView imageView, Animation animation) {
            mUri = uri;
            mImageViewRef = new WeakReference<ImageView>(imageView);
            mAnimation = animation;
        }

        @Override
        public void run() {

            ImageView imageView = mImageViewRef.get();

            if (!isCanceled && imageView != null) {
                // load bitmap
                Bitmap bmp = null;

                try {
                    // A SecurityException, such as one from missing contacts permission, is logged
                    // and leaves bmp null, so nothing is posted.
                    InputStream contactPhotoStream = ContactsContract.Contacts.openContactPhotoInputStream(mContentResolver, mUri);
                    bmp = ImageUtils.loadBitmapFromInputStream(contactPhotoStream);
                } catch (SecurityException se) {
                    DebugLog.e("SecurityException in LoadImageContactRunnable", se);
                }


                // Cancellation is checked again because it may happen during the slow stream load.
                if (!isCanceled && bmp != null) {
                    // create a resultholder

                    ResultHolder resultHolder = new ResultHolder();
                    resultHolder.bmp = bmp;
                    resultHolder.uri = mUri;
                    resultHolder.animation = mAnimation;
                    // The result holds the view weakly too, since the message may wait in the
                    // queue after the view is gone.
                    resultHolder.imageView = new WeakReference<ImageView>(imageView);

                    // send resultholder to main thread using message
                    android.os.Message msg = new android.os.Message();
                    msg.what = MSG_SET_BITMAP;
                    msg.obj = resultHolder;
                    mHandler.sendMessage(msg);

                    Thread.yield();

                }
            }
        }
    }

    /**
     * Will hold the results of the bitmap load
     */
    private static class ResultHolder {
        /**
         * Filled on a worker thread and read only by the handler.
         */
        WeakReference<ImageView> imageView;
        Bitmap bmp;
        Uri uri;
        Animation animation;
    }

}
