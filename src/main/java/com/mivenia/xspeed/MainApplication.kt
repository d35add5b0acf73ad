/*
 * Sets up process-wide services when the app starts. It registers DeviceID and initializes
 * FlagUtil, then configures the image loader with a three-thread pool, a disk cache in the app's
 * cache directory and simple default display options. On the first run it adds the common allowed
 * apps to Config and marks that step done, so it is not repeated. It then initializes
 * SharedPreferencesUtils before updateConfiguration, because that method reads the saved language.
 * Finally it applies the saved language to the app's resources.
 */
package com.mivenia.xspeed

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics

import com.github.gzuliyujiang.oaid.DeviceID
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import com.nostra13.universalimageloader.utils.StorageUtils
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.utils.FlagUtil
import com.mivenia.xspeed.utils.SharedPreferencesUtils

import java.util.Locale

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        //在MainApplication类里重写onCreate()方法，并完成SDK注册
        DeviceID.register(this)

        FlagUtil.init(this)
        val cacheDir = StorageUtils.getCacheDirectory(this)
        // NORM_PRIORITY-2 is 5-2, so loader threads run at priority 3, below normal.
        val builder: ImageLoaderConfiguration.Builder = ImageLoaderConfiguration.Builder(this)
            .threadPoolSize(3)
            .threadPriority(Thread.NORM_PRIORITY-2)
            .denyCacheImageMultipleSizesInMemory()
            .diskCacheSize(100)
            .diskCache(UnlimitedDiskCache(cacheDir))
            .imageDownloader(BaseImageDownloader(this))
            .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
        val config = builder.build()
        ImageLoader.getInstance().init(config)

        // Runs only once, because setAllowAppInit marks the step as done.
        if (!Config.get(this).isAllowAppInit) {
            Config.get(this).addCommonAllowApp()
            Config.get(this).setAllowAppInit()
        }
        SharedPreferencesUtils.init(this)
        updateConfiguration(this)
    }

    /**
     * Starts from the device locale, then overrides it with "zh" or "en" when that language is
     * saved; any other or missing value keeps the device locale.
     */
    private fun updateConfiguration(context: Context) {
        val language: String? = SharedPreferencesUtils.getString("application_language", null)
        //获取应用的资源
        val resources: Resources = context.resources
        //获取资源的配置
        val configuration: Configuration = resources.configuration
        //获取资源的显示信息
        val dm: DisplayMetrics = resources.displayMetrics
        configuration.setLocale(Locale.getDefault())
        language?.let {
            when (it) {
                "zh" -> configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
                "en" -> configuration.setLocale(Locale.ENGLISH)
            }
        }
        //根据配置重新设置资源配置信息
        resources.updateConfiguration(configuration, dm)
    }
}
