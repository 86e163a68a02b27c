/*
 * Sets up shared services when the process starts: the Volley request queue, the Universal Image
 * Loader singleton with its caches, four image display option sets, and Parse push registration on
 * one channel. All of these are kept in static fields. Static getters hand them to the rest of the
 * app and throw IllegalStateException if called before onCreate has filled them. The adapters read
 * the option sets while binding rows, so they rely on this setup having run.
 */
package com.rentavio.tudlo.ui.application;

import android.app.Application;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.activity.MainActivity;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Rentavio extends Application {

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;
    private static DisplayImageOptions mOptionsImage;
    private static DisplayImageOptions mOptionsEventImage;
    private static DisplayImageOptions mOptionsSingleEventImage;
    private static DisplayImageOptions mOptionsGalleryImage;

    public MainActivity ma;

    @Override
    public void onCreate() {
        super.onCreate();

        init();
    }

    /**
     * Runs from onCreate, before any activity is created, so the static fields are filled by the
     * time UI code reads them.
     */
    private void init() {
        initVolley();
        initImageLoader();
        initPush();
    }

    public void initVolley() {
        // A single queue is kept for the whole process, created with the application context so it
        // is not tied to any activity's lifetime.
        mRequestQueue = Volley.newRequestQueue(this);
    }

    /**
     * Registers the install with Parse under the "rentavio" channel; saving happens in the
     * background, so onCreate is not blocked.
     */
    public void initPush() {
        Parse.initialize(this);

        // Stored under the installation's channels key, so pushes sent to the rentavio channel
        // reach this install.
        final List<String> channels = new ArrayList<String>();
        channels.add("rentavio");

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");//tudlo sender id
        installation.put("channels", channels);
        installation.saveInBackground();
    }

    public void initImageLoader(){
        // Cached image files go to an unlimited disk cache in the directory StorageUtils returns
        // for this app.
        File cacheDir = StorageUtils.getCacheDirectory(this);

        // Loading runs on three threads at priority NORM_PRIORITY - 2, which is 3. Only one
        // decoded size per image is kept in memory, in an LRU cache of 2 * 1024 * 1024 = 2,097,152
        // bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .diskCacheSize(50 * 1024 * 1024)
                .threadPoolSize(3)
                .build();
        // init must run on the singleton before any displayImage call; getImageLoader returns this
        // same instance.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(config);

        // For avatars, the profile placeholder shows while loading, for an empty URI and on
        // failure. Images are cached in memory and on disk, rotated per EXIF data, decoded as
        // RGB_565 (2 bytes per pixel rather than 4) and faded in over 300 ms.
        mOptionsImage = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_no_profile_pic)
                .showImageForEmptyUri(R.mipmap.ic_no_profile_pic)
                .showImageOnFail(R.mipmap.ic_no_profile_pic)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();


        // Same settings as the avatar options but with the no-photo placeholder; the tweet adapter
        // uses these for media pictures.
        mOptionsEventImage = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_no_photo)
                .showImageForEmptyUri(R.mipmap.img_no_photo)
                .showImageOnFail(R.mipmap.img_no_photo)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Differs from the event options only by having no loading placeholder, so with the reset
        // the view stays blank until the image arrives.
        mOptionsSingleEventImage = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.img_no_photo)
                .showImageOnFail(R.mipmap.img_no_photo)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // No placeholder in any case and no EXIF rotation, so an empty or failed load leaves the
        // view blank.
        mOptionsGalleryImage = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }

    /**
     * Each getter returns the field filled by init and throws IllegalStateException while it is
     * still null, for example when called before Application.onCreate.
     */
    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static ImageLoader getImageLoader(){
        if(mImageLoader != null){
            return mImageLoader;
        }else{
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }

    public static DisplayImageOptions getImageOption(){
        if(mOptionsImage != null){
            return mOptionsImage;
        }else{
            throw new IllegalStateException("ImageOption not initialized");
        }
    }

    public static DisplayImageOptions getEventImageOption(){
        if(mOptionsEventImage != null){
            return mOptionsEventImage;
        }else{
            throw new IllegalStateException("ImageOption for event not initialized");
        }
    }

    public static DisplayImageOptions getEventSingleImageOption(){
        if(mOptionsSingleEventImage != null){
            return mOptionsSingleEventImage;
        }else{
            throw new IllegalStateException("ImageOption for event not initialized");
        }
    }

    public static DisplayImageOptions getGalleryImageOption(){
        if(mOptionsGalleryImage != null){
            return mOptionsGalleryImage;
        }else{
            throw new IllegalStateException("ImageOption for event not initialized");
        }
    }

}
