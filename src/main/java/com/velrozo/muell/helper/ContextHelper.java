package com.velrozo.muell.helper;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velrozo.muell.ApplicationData;

/**
 * The Application: gives the app context to classes without one, sets up the image loader and
 * loads the stored data.
 */
public class ContextHelper extends Application {

    private static Context context;

    // Options for the town icons in the lists
    public static DisplayImageOptions userimgoptions;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        userimgoptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ApplicationData.load();
    }

    public static Context getAppContext() {
        return context;
    }
}
