/*
 * Drives the main VPN screen: it picks a layout and ads by region, lists server locations, mirrors
 * the VPN service state and starts or stops connections. onCreate applies the saved language and
 * falls back to the splash screen when config.splashFlag is false. It then finds the views, starts
 * and binds VpnStateService, and asks for a battery-optimization exemption. Once the service is
 * bound, its state listener calls updateVpnView. That method swaps the connect button's images,
 * animation and click action and runs the connection timer. onStart reloads locations and user
 * details from the server each time. A chosen location goes through MyDialog into updateLocationUI
 * and is saved in Config, which this class and its callbacks share.
 */
package com.mivenia.xspeed

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.logic.CharonVpnService
import com.mivenia.xspeed.logic.VpnStateService
import com.mivenia.xspeed.logic.VpnStateService.ErrorState
import com.mivenia.xspeed.logic.VpnStateService.LocalBinder
import com.mivenia.xspeed.logic.VpnStateService.State
import com.mivenia.xspeed.logic.VpnStateService.VpnStateListener
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.LocationVo
import com.mivenia.xspeed.model.UserVo
import com.mivenia.xspeed.model.VersionVo
import com.mivenia.xspeed.utils.FlagUtil
import com.mivenia.xspeed.utils.SharedPreferencesUtils
import com.mivenia.xspeed.utils.SkyUtil
import com.mivenia.xspeed.view.DialogListener
import com.mivenia.xspeed.view.HorizonScrollTextView
import com.mivenia.xspeed.view.MyDialog
import java.util.ArrayList
import java.util.Locale

/**
 * Ad unit passed to AdLoader.Builder whenever refreshAd requests a native ad.
 */
const val ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
/**
 * Holds the native ad now on screen so it can be destroyed when a newer ad replaces it or when the
 * activity is destroyed.
 */
var currentNativeAd: UnifiedNativeAd? = null

class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Signed-in user taken from config and reloaded by setUserInfo; many methods dereference it
     * with !!, so it must be set before initView runs.
     */
    @JvmField
    var userVo: UserVo? = null
    private lateinit var newDeepLink: Uri

    /**
     * Starts the infinite rotation on btn_1 only once; the inAnimation flag keeps repeated
     * connecting or disconnecting updates from restarting it.
     */
    private fun startAnimation() {
        if (!inAnimation) {
            inAnimation = true
            btn_1!!.startAnimation(connectRotation)
        }
    }

    private var inAnimation = false
    /**
     * Clears the flag together with the animation, so the next startAnimation call can run it
     * again.
     */
    private fun stopAnimation() {
        inAnimation = false
        btn_1!!.clearAnimation()
    }

    /**
     * Location list shown by this screen; mergeLocation replaces its contents in place and assigns
     * the same list back to config.
     */
    var locationList: ArrayList<LocationVo> =
        ArrayList()
    /**
     * Set from the saved location after each server refresh and on each selection; beginConnectVpn
     * checks its vip flag.
     */
    var currentLocation: LocationVo? = null
    /**
     * Connection start time, copied by startTimeTicker from the service's lastConnectionTime.
     */
    var lastConnectTime: Long = 0
    lateinit var badge: TextView

    private lateinit var freeVip: TextView
    private lateinit var share: ImageView
    private lateinit var btnConnect: ImageView
    private lateinit var btn_1: ImageView
    private lateinit var btn_2: ImageView
    private lateinit var switchBtn: ImageView
    private lateinit var vpnStatus: TextView
    lateinit var expireTime: TextView
    lateinit var config: Config
    private var locationName: TextView? = null
    private var locationFlag: ImageView? = null
    private var locationLayout: RelativeLayout? = null
    private var vipLeftPrefix: TextView? = null
    private var vipEndPrefix: TextView? = null
    private var headerWrapper: LinearLayout? = null
    private var vipEndPrefixWrapper: LinearLayout? = null
    private var vipLeftPrefixWrapper: LinearLayout? = null
    private var mainVipLeftPrefixWrapper: LinearLayout? = null
    private var vipLeftPrefixMain: TextView? = null

    private var usernameText: TextView? = null
    private var updatePasswordBtn: TextView? = null
    private var passwordText: TextView? = null

    private var connectRotation: Animation? = null
    private var loadingWrapper: LinearLayout? = null
    private var mainWrapper: LinearLayout? = null
    private var retryWrapper: LinearLayout? = null
    private var chargeMain: TextView? = null
    private var drawer: DrawerLayout? = null
    private var chargeText: TextView? = null
    private var chargeRecordLayout: LinearLayout? = null
    private var integralRecordLayout: LinearLayout? = null
    private var vipRecover: LinearLayout? = null
    private var smartRoute: LinearLayout? = null
    private var language: LinearLayout? = null
    private var website: LinearLayout? = null
    private var feedback: LinearLayout? = null
    private var ticket: LinearLayout? = null
    private var about: LinearLayout? = null
    private var gongGao: LinearLayout? = null
    private var gongGaoText: HorizonScrollTextView? = null
    /**
     * Request codes that onActivityResult tells apart.
     */
    private val PREPARE_VPN_CODE = 103
    private val SMART_ROUTE_CODE = 108
    private val UPDATE_PASSWORD = 109
    private var myDialog: MyDialog? = null
    /**
     * Runs the connection timer, the delayed fake-mode start and the service starts.
     * refreshHandler is kept apart for the VIP-time job, so onPause can cancel each one
     * separately.
     */
    var handler = Handler()
    var refreshHandler = Handler()
    /**
     * Location id picked by beginConnectVpn and read by prepareVpn, so it survives the trip
     * through the VPN consent screen.
     */
    private var selectedLocation: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 应用保存的语言设置
        setLanguage(
            SharedPreferencesUtils.getString(
                "application_language",
                null
            )
        )

        // 判断是否需要启动闪屏Activity
        config = Config.get(this@MainActivity)
        // Without the splash flag the splash screen opens instead; returning right after finish
        // keeps the rest of onCreate from touching views that were never inflated.
        if (!config.splashFlag) {
            val intent = Intent(this@MainActivity, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
            return
        }

        userVo = config.userVo
        // Mainland users get the layout without ads. Others start ad loading first, and its
        // callback later fills R.id.ad_frame in the inflated layout.
        if (userVo!!.isMainland) {
            setContentView(R.layout.activity_main_1)
        } else {
            initAd()
            setContentView(R.layout.activity_main)
        }

        // 如果是赠送, 则给出赠送提示!
        // When "isShow" is true, the "day" extra must be present, or day!! throws.
        val show = intent.getBooleanExtra("isShow", false)
        if (show) {
            val day = intent.getStringExtra("day")
            // Every %s in the template is replaced with the day extra; for example, day "7" shows
            // 7 in each place.
            val express = resources.getString(R.string.give_away_msg)
            AlertDialog.Builder(this).setTitle(R.string.tips)
                .setMessage(
                    express.replace("%s", day!!, false)
                )
                .setNegativeButton(R.string.navigation_drawer_close, OnCreateDialogClickListener)
                .create()
                .show()
        }

        // 连接中的旋转动画
        connectRotation = AnimationUtils.loadAnimation(
            this,
            R.anim.connect_loading
        )
        // The infinite repeat keeps the spinner turning until stopAnimation clears it.
        connectRotation!!.repeatCount = Animation.INFINITE

        // 初始化界面元素
        initView()

        // 合并已有的线路列表
        val locationList = config.locationList
        // Fills locationList from the cached config list; until the server refresh started in
        // onStart, this is all the screen has.
        mergeLocation(locationList)
        // Created after initView because its selection callback, updateLocationUI, writes to
        // locationFlag and locationName.
        initDialog()

        // 初始化拉出菜单
        initDrawerLayout()
        setToolbar()
        val context: Context = applicationContext
        // The started service gets INIT_SHOW_NOTIFY, while the separate bind intent below does not
        // carry it.
        var serviceIntent = Intent(context, VpnStateService::class.java)
        serviceIntent.putExtra(VpnStateService.INIT_SHOW_NOTIFY, true)
        // 启动后台服务
        context.startService(serviceIntent)
        // 绑定服务
        serviceIntent = Intent(context, VpnStateService::class.java)
        // Bound through the application context, so onDestroy unbinds through the same context;
        // mLocalService stays null until onServiceConnected runs.
        context.bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE)
        // Reads any dynamic link in the launch intent; a found link is only logged and shown in a
        // snackbar, with no other action taken.
        try {
            Firebase.dynamicLinks
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    // Get deep link from result (may be null if no link is found)
                    var deepLink: Uri? = null
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.link
                    }

                    // Log the deep link and show a hint if one was found
                    if (deepLink != null) {
                        Log.d("MainActivity", "获取到链接" + deepLink.host)
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            "获取到链接Found deep link!",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    } else {
                        Log.d("MainActivity", "获取到链接getDynamicLink: no link found")
                    }
                }
                .addOnFailureListener(
                    this,
                    DynamicLinkFailureListener
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //android 23以上需要申请使用忽略电池优化的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val powerManager =
                    getSystemService(Context.POWER_SERVICE) as PowerManager
                val hasIgnored = powerManager.isIgnoringBatteryOptimizations(packageName)
                if (!hasIgnored) {
                    val batteryIntent = Intent()
                    batteryIntent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    batteryIntent.data = Uri.parse("package:$packageName")
                    // Request code 110 matches no branch in onActivityResult, so the result of
                    // this settings screen is not acted on.
                    startActivityForResult(batteryIntent, 110)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 如果未跳过，显示省电弹窗
        if (!config.keyBatterySaveSkip) {
            AlertDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(resources.getString(R.string.battery_save_msg))
                .setNegativeButton(
                    R.string.navigation_drawer_close,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            config.keyBatterySaveSkip = true
                        }
                    }
                )
                .create()
                .show()
        }
    }

    /**
     * Builds a Firebase dynamic link for deepLink under DOMAIN, using the saved share settings and
     * minVersion, and returns its URI.
     */
    fun buildDeepLink(deepLink: Uri, minVersion: Int): Uri {
        val share = config.shareVo
        val dynamicLink = DeepLinkBuilderAction(
            this, DOMAIN,
            share, minVersion, deepLink
        )
        return Firebase.dynamicLinks.dynamicLink(dynamicLink).uri
    }

    /**
     * Opens the system share chooser with deepLink as plain text and a fixed subject.
     */
    private fun shareDeepLink(deepLink: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, "Firebase Deep Link")
        intent.putExtra(Intent.EXTRA_TEXT, deepLink)
        startActivity(intent)
    }

    /**
     * Starts Mobile Ads SDK initialization and requests the first native ad right away, without
     * waiting for the initialization callback.
     */
    private fun initAd() {
        MobileAds.initialize(this@MainActivity, InitAdListener)
        refreshAd()
    }

    /**
     * Populates a [UnifiedNativeAdView] object with data from a given
     * [UnifiedNativeAd].
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView          the view to be populated
     */
    private fun populateUnifiedNativeAdView(
        nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView
    ) {
        // The previous ad is destroyed before the new one is kept, so only one native ad is held
        // at a time.
        currentNativeAd?.destroy()
        currentNativeAd = nativeAd

        // Set the media view.
        adView.mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)


        (adView.headlineView as TextView?)!!.text = nativeAd.headline

        // Set the media content.
        adView.mediaView!!.setMediaContent(nativeAd.mediaContent)

        // Set other ad assets.
        if (nativeAd.body == null) {
            adView.bodyView!!.visibility = View.INVISIBLE
        } else {
            adView.bodyView!!.visibility = View.VISIBLE
            (adView.bodyView as TextView?)!!.text = nativeAd.body
        }
        if (nativeAd.callToAction == null) {
            adView.callToActionView!!.visibility = View.INVISIBLE
        } else {
            adView.callToActionView!!.visibility = View.VISIBLE
            (adView.callToActionView as Button?)!!.text = nativeAd.callToAction
        }
        if (nativeAd.icon == null) {
            adView.iconView!!.visibility = View.GONE
        } else {
            (adView.iconView as ImageView?)!!.setImageDrawable(
                nativeAd.icon!!.drawable
            )
            adView.iconView!!.visibility = View.VISIBLE
        }
        if (nativeAd.price == null) {
            adView.priceView!!.visibility = View.INVISIBLE
        } else {
            adView.priceView!!.visibility = View.VISIBLE
            (adView.priceView as TextView?)!!.text = nativeAd.price
        }
        if (nativeAd.store == null) {
            adView.storeView!!.visibility = View.INVISIBLE
        } else {
            adView.storeView!!.visibility = View.VISIBLE
            (adView.storeView as TextView?)!!.text = nativeAd.store
        }
        if (nativeAd.starRating == null) {
            adView.starRatingView!!.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar?)!!.rating = nativeAd.starRating!!
                .toFloat()
            adView.starRatingView!!.visibility = View.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            adView.advertiserView!!.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView?)!!.text = nativeAd.advertiser
            adView.advertiserView!!.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad. The SDK will populate the adView's MediaView
        // with the media content from this native ad.
        adView.setNativeAd(nativeAd)
        // Only ads with video content get the lifecycle callback.
        val vc = nativeAd.videoController
        if (vc.hasVideoContent()) {
            vc.videoLifecycleCallbacks = VideoEndCallback()
        }
    }

    /**
     * Requests one native ad with video starting muted. On load, a fresh ad view is inflated,
     * filled and placed in ad_frame after the frame's old children are removed, so only one ad
     * shows. On failure, a toast shows the error code.
     */
    private fun refreshAd() {
        val builder = AdLoader.Builder(
            this@MainActivity, ADMOB_AD_UNIT_ID
        )
        builder.forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { nativeAd ->
            // OnUnifiedNativeAdLoadedListener implementation.
            val adView = layoutInflater
                .inflate(R.layout.ad_unified, null) as UnifiedNativeAdView
            populateUnifiedNativeAdView(nativeAd, adView)
            findViewById<FrameLayout>(R.id.ad_frame).removeAllViews()
            findViewById<FrameLayout>(R.id.ad_frame).addView(adView)
        })
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()
        builder.withNativeAdOptions(adOptions)
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Toast.makeText(
                    this@MainActivity, "Failed to load native ad: "
                            + errorCode, Toast.LENGTH_SHORT
                ).show()
            }
        }).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * The dialog hands back the picked item, which is cast to LocationVo and applied by
     * updateLocationUI.
     */
    private fun initDialog() {
        myDialog = MyDialog(
            this@MainActivity,
            DialogListener { obj -> updateLocationUI(obj as LocationVo) })
    }

    /**
     * Adds the drawer toggle as a listener, and syncState makes it match the drawer's current open
     * state.
     */
    private fun initDrawerLayout() {
        drawer = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this,
            drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer!!.addDrawerListener(toggle)
        toggle.syncState()
    }

    /**
     * Finds the views and sends their clicks to this activity's onClick. It reads userVo!! for the
     * username and password, so userVo must already be loaded. The closing calls fill the notice,
     * location and VIP text from what config holds now.
     */
    private fun initView() {
        badge = findViewById(R.id.badge)
        freeVip = findViewById(R.id.freeVip)
        freeVip.setOnClickListener(this)
        share = findViewById(R.id.share)
        share.setOnClickListener(this)
        btnConnect = findViewById(R.id.btn_connect)
        btn_1 = findViewById(R.id.btn_1)
        btn_2 = findViewById(R.id.btn_2)
        switchBtn = findViewById(R.id.switch_btn)
        vpnStatus = findViewById(R.id.vpn_status)
        expireTime = findViewById(R.id.expire_time)
        headerWrapper = findViewById(R.id.header_wrapper)
        vipEndPrefixWrapper = findViewById(R.id.vip_end_prefix_wrapper)
        vipLeftPrefixWrapper = findViewById(R.id.vip_left_prefix_wrapper)
        mainVipLeftPrefixWrapper = findViewById(R.id.main_vip_left_prefix_wrapper)
        vipEndPrefix = findViewById(R.id.vip_end_prefix)
        vipLeftPrefix = findViewById(R.id.vip_left_prefix)
        usernameText = findViewById(R.id.username_text)
        usernameText!!.setOnClickListener(this)
        passwordText = findViewById(R.id.password_text)
        updatePasswordBtn = findViewById(R.id.update_password)
        updatePasswordBtn!!.setOnClickListener(this)
        usernameText!!.text = userVo!!.username
        passwordText!!.text = userVo!!.getPassword()
        loadingWrapper = findViewById(R.id.loading_wrapper)
        mainWrapper = findViewById(R.id.main_wrapper)
        retryWrapper = findViewById(R.id.retry_wrapper)
        vipLeftPrefixMain = findViewById(R.id.vip_left_prefix_main)
        chargeMain = findViewById(R.id.charge_main)
        chargeMain!!.setOnClickListener(this)
        locationLayout = findViewById(R.id.location_layout)
        locationLayout!!.setOnClickListener(this)
        chargeText = findViewById(R.id.charge)
        chargeText!!.setOnClickListener(this)
        chargeRecordLayout = findViewById(R.id.charge_record_layout)
        chargeRecordLayout!!.setOnClickListener(this)
        integralRecordLayout = findViewById(R.id.integral_record_layout)
        integralRecordLayout!!.setOnClickListener(this)
        vipRecover = findViewById(R.id.vip_recover)
        vipRecover!!.setOnClickListener(this)
        smartRoute = findViewById(R.id.smart_route)
        smartRoute!!.setOnClickListener(this)
        language = findViewById(R.id.language_layout)
        language!!.setOnClickListener(this)
        website = findViewById(R.id.website_layout)
        website!!.setOnClickListener(this)
        feedback = findViewById(R.id.feedback_layout)
        feedback!!.setOnClickListener(this)
        ticket = findViewById(R.id.ticket_layout)
        ticket!!.setOnClickListener(this)
        about = findViewById(R.id.about_layout)
        about!!.setOnClickListener(this)
        gongGao = findViewById(R.id.gong_gao_layout)
        gongGao!!.setOnClickListener(this)
        gongGaoText = findViewById(R.id.gong_gao_text)
        setNotice()
        locationFlag = findViewById(R.id.location_flag)
        locationName = findViewById(R.id.location_name)
        adFrame = findViewById(R.id.ad_frame)
        showSelectedLocation()
        setUserInfo()
    }

    /**
     * Shows the first notice title, or the default text when config has none. It then starts the
     * marquee, with init called before the listener is set and scrolling starts.
     */
    fun setNotice() {
        val noticeVos = config.noticeVos
        if (noticeVos != null && noticeVos.isNotEmpty()) {
            gongGaoText!!.text = noticeVos[0].title
        } else {
            gongGaoText!!.setText(R.string.default_notice)
        }

        gongGaoText!!.init(windowManager)

        // 开启滚动公告
        gongGaoText!!.setTextScrollListener(10, NoticeScrollListener())
        gongGaoText!!.startScroll()
    }

    private var adFrame: FrameLayout? = null
    /**
     * Reloads userVo from config, so any change saved there, such as the lowered VIP time, is
     * shown. It makes the VIP wrappers visible and writes the end time and the time left to both
     * labels.
     */
    fun setUserInfo() {
        userVo = config.userVo

        // 设置其他用户信息
        vipLeftPrefixWrapper!!.visibility = View.VISIBLE
        mainVipLeftPrefixWrapper!!.visibility = View.VISIBLE

        vipEndPrefixWrapper!!.visibility = View.VISIBLE
        vipEndPrefix!!.text = userVo!!.vipEndTimeStr
        val locale = Locale.getDefault()
        // Falls back to the device language when none is saved, so only a saved or device language
        // of "zh" keeps the Chinese units.
        val lang = SharedPreferencesUtils.getString(
            "application_language", locale.language
        )
        var left = userVo!!.vipTimeLeftTimeStr
        // Other languages get English units; for example, "3天5小时" becomes "3 day 5 hour ".
        if ("zh" != lang) {
            left = userVo!!.vipTimeLeftTimeStr.replace("天", " day ", false)
                .replace(
                    "小时",
                    " hour ",
                    false
                ).replace(
                    "分钟",
                    " min",
                    false
                )
        }
        vipLeftPrefix!!.text = left
        vipLeftPrefixMain!!.text = left
    }

    /**
     * Rebuilds locationList in the server's order. Entries missing from vos are dropped, and new
     * ones are added as given. An existing equal entry keeps its object but takes id, location,
     * country, name, nameLocale and vip from the update.
     */
    fun mergeLocation(vos: List<LocationVo>) {
        val newList: MutableList<LocationVo> =
            ArrayList()
        // Example: the old list is [A, B] and vos is [B', C]. The result is [B with B' fields, C],
        // and A is gone.
        for (update in vos) {
            val vo = getSrcVo(update)
            if (vo != null) {
                vo.id = update.id
                vo.location = update.location
                vo.country = update.country
                vo.name = update.name
                vo.nameLocale = update.nameLocale
                vo.vip = update.vip
                newList.add(vo)
                continue
            }
            newList.add(update)
        }
        // Cleared only after the loop, because getSrcVo looks up old entries while newList is
        // being built.
        locationList.clear()
        locationList.addAll(newList)
        config.locationList = locationList
    }

    /**
     * Returns the existing entry that LocationVo equality matches to update, or null when there is
     * none.
     */
    private fun getSrcVo(update: LocationVo): LocationVo? {
        val index = locationList.indexOf(update)
        return if (index != -1) {
            locationList[index]
        } else null
    }

    /**
     * Shows either the loading or the content wrapper, then asks the server for locations;
     * InitLocationsCallback applies the reply.
     */
    private fun initLocations(showLoading: Boolean) {
        // 展示等待框或者直接显示内容
        if (showLoading) {
            showLoadingWrapper()
        } else {
            showMainWrapper()
        }

        // 获取最新的线路列表
        val request = ApiRequest.get(this)
        request.loadLocationList(InitLocationsCallback(this))
    }

    /**
     * 版本升级
     */
    fun versionUpdate(version: VersionVo?) {
        // A null version means the reply had none, so nothing is shown.
        if (null != version) {
            val currentVersionCode = packageManager.getPackageInfo(packageName, 0).versionCode
            // Only a server version above the installed versionCode shows the dialog; for example,
            // 12 against 11 shows it, while 11 or lower does nothing.
            if (version.version > currentVersionCode) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.tips)
                // Only mainland users get an upgrade button; others see the
                // new_release_google_play message with just the close button.
                if (userVo!!.isMainland) {
                    builder.setMessage(R.string.new_release)
                    builder.setPositiveButton(
                        R.string.btn_upgrade,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                upgrade(version.url!!)
                            }
                        }
                    )
                } else {
                    builder.setMessage(R.string.new_release_google_play)
                }
                builder.setNegativeButton(
                    R.string.navigation_drawer_close, VersionUpdateClickListener
                )
                builder.create().show()
            }
        }
    }

    /**
     * The ".apk" check is case-sensitive. For example, a URL ending in ".apk" is downloaded by
     * ApkInstaller, while one ending in ".APK" opens in a browser.
     */
    private fun upgrade(url: String) {
        if (url.endsWith(".apk", false)) {
            //apk下载
            ApkInstaller(this@MainActivity, url).startDownload()
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    /**
     * Uses the selected id only as a gate: when the list is non-empty, it matches entries by
     * config.currentLocationName and shows the first match's name and flag.
     */
    fun showSelectedLocation() {
        val locationId = getSelectedLocation()
        if (locationId != null) {
            val selectedLocation = config.currentLocationName

            // 更新选择的地区，只取第一个匹配的地区
            for (location in locationList) {
                if (location.name == selectedLocation) {
                    runOnUiThread {
                        locationName!!.text = selectedLocation
                        locationFlag!!.setImageDrawable(
                            FlagUtil.get(location.country)
                        )
                    }
                    break
                }
            }
        }
    }

    /**
     * Returns the saved location id when the list holds an entry equal to a probe carrying that
     * id. Otherwise it returns the first entry's id, or null for an empty list.
     */
    private fun getSelectedLocation(): String? {
        var locationId: String? = config.currentLocation
        val location = LocationVo()
        location.id = locationId
        if (!locationList.contains(location)) {
            locationId = if (locationList.size > 0) {
                locationList[0].id
            } else {
                null
            }
        }
        return locationId
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val menu = findViewById<ImageView>(R.id.menu)
        menu.setOnClickListener(this)
    }

    private var alertDialog: AlertDialog? = null
    /**
     * Applies a picked location to the label and flag and saves it to config, unless the VIP check
     * below rejects it.
     */
    private fun updateLocationUI(locationvo: LocationVo) {
        val vip: Boolean? = locationvo.vip
        if (vip == true) {
            // Only remaining time of exactly 0 blocks a VIP location; the alert opens and the
            // choice is neither kept nor saved.
            if (userVo!!.vipTimeLeft == 0L) {
                showAlertDialog()
                return
            }
        }
        currentLocation = locationvo
        config.saveCurrentLocation(locationvo)
        locationFlag!!.setImageDrawable(
            FlagUtil.get(locationvo.country)
        )
        locationName!!.text = locationvo.name
    }

    /**
     * Builds the alert once and reuses it on later calls; its charge button opens ProductActivity.
     */
    private fun showAlertDialog() {
        if (alertDialog == null) {
            alertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.vip_location_err_msg)
                .setNegativeButton(R.string.navigation_drawer_close, AlertDialogClickListener)
                .setPositiveButton(R.string.charge, AlertProductClickListener(
                    this
                ))
                .create()
        }
        alertDialog?.show()
    }

    /**
     * Both wrapper switches post through runOnUiThread, so callbacks can call them from any
     * thread.
     */
    fun showMainWrapper() {
        runOnUiThread {
            loadingWrapper!!.visibility = View.GONE
            retryWrapper!!.visibility = View.GONE
            mainWrapper!!.visibility = View.VISIBLE
        }
    }

    private fun showLoadingWrapper() {
        runOnUiThread {
            loadingWrapper!!.visibility = View.VISIBLE
            retryWrapper!!.visibility = View.GONE
            mainWrapper!!.visibility = View.GONE
        }
    }

    /**
     * Opens the matching screen for each clicked view. Most drawer entries also close the drawer.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.charge -> {
                startActivity(Intent(this@MainActivity, ProductActivity::class.java))
                drawer!!.closeDrawers()
            }
            R.id.charge_main -> startActivity(Intent(this@MainActivity, ProductActivity::class.java))
            R.id.freeVip -> {
                startActivity(Intent(this@MainActivity, IntegralRecordActivity::class.java))
            }
            // Joins the share content and link with a space and replaces every %s with the
            // username. For example, content "Try %s" with username u1 gives "Try u1 <link>".
            // shareVo must already be loaded.
            R.id.share -> {
              val shareVo = config.shareVo
              var deepLink = StringBuilder().append(shareVo!!.content).append(' ').append(shareVo.link).toString()
              deepLink = deepLink.replace("%s", userVo!!.username, false)
              shareDeepLink(deepLink)
            }
            R.id.integral_record_layout -> {
                startActivity(Intent(this@MainActivity, IntegralRecordActivity::class.java))
            }
            R.id.charge_record_layout -> {
                startActivity(Intent(this@MainActivity, ChargeRecordActivity::class.java))
                drawer!!.closeDrawers()
            }
            R.id.vip_recover -> {
                startActivity(Intent(this@MainActivity, VipRecoverActivity::class.java))
                drawer!!.closeDrawers()
            }
            R.id.smart_route -> {
                startActivityForResult(
                    Intent(
                        this@MainActivity,
                        SmartRouteActivity::class.java
                    ), SMART_ROUTE_CODE
                )
                drawer!!.closeDrawers()
            }
            R.id.language_layout -> {
                startActivity(Intent(this@MainActivity, LanguageActivity::class.java))
                drawer!!.closeDrawers()
            }
            R.id.website_layout -> {
                startActivity(Intent(this@MainActivity, WebsiteActivity::class.java))
                drawer!!.closeDrawers()
            }
            R.id.feedback_layout -> {
                startActivity(Intent(this@MainActivity, QuestionActivity::class.java))
                drawer!!.closeDrawers()
            }
            R.id.ticket_layout -> {
                startActivity(Intent(this@MainActivity, TicketActivity::class.java))
                drawer!!.closeDrawers()
            }
            R.id.about_layout -> {
                startActivity(Intent(this@MainActivity, AboutActivity::class.java))
                drawer!!.closeDrawers()
            }
            R.id.gong_gao_layout -> {
                startActivity(Intent(this@MainActivity, NoticeActivity::class.java))
            }
            // Location choice opens only while disabled or disconnecting; connecting or connected
            // shows a toast instead. mLocalService!! throws if the service is not bound yet.
            R.id.location_layout -> when (mLocalService!!.state) {
                VpnStateService.State.CONNECTED -> Toast.makeText(
                    this@MainActivity,
                    R.string.disconnect_first,
                    Toast.LENGTH_SHORT
                ).show()
                VpnStateService.State.DISABLED -> {
                    myDialog!!.show()
                }
                VpnStateService.State.CONNECTING -> Toast.makeText(
                    this@MainActivity,
                    R.string.disconnect_first,
                    Toast.LENGTH_SHORT
                ).show()
                VpnStateService.State.DISCONNECTING -> {
                    myDialog!!.show()
                }
                else -> {}
            }
            // Toggles the left drawer.
            R.id.menu -> if (drawer!!.isDrawerOpen(Gravity.LEFT)) {
                drawer!!.closeDrawer(Gravity.LEFT)
            } else {
                drawer!!.openDrawer(Gravity.LEFT)
            }
            R.id.update_password -> {
                startActivityForResult(
                    Intent(this@MainActivity, UpdatePasswordActivity::class.java),
                    UPDATE_PASSWORD
                )
                drawer!!.closeDrawers()
            }
            // Copies the username to the clipboard and confirms with a toast.
            R.id.username_text -> {
                val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val data = ClipData.newPlainText(
                    resources.getString(R.string.username_input),
                    userVo!!.username
                )
                clipboardManager.setPrimaryClip(data)
                Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Bound VPN state service; it is null before binding and after an unexpected disconnect, and
     * every use checks or dereferences it.
     */
    private var mLocalService: VpnStateService? = null
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            mLocalService = null
        }

        // Registers for state changes and draws the current state at once, so the screen matches
        // the service without waiting for a change.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mLocalService = (service as LocalBinder).service
            mLocalService!!.registerListener(vpnStateListener)
            updateVpnView()
        }
    }
    private val vpnStateListener: VpnStateListener = object : VpnStateListener {
        override fun stateChanged() {
            updateVpnView()
        }
    }

    /**
     * Maps the service state to one of the four UI setters, then handles any error, then syncs the
     * connection timer.
     */
    private fun updateVpnView() {
        val state = mLocalService!!.state
        val error = mLocalService!!.errorState
        when (state) {
            State.DISABLED -> setIdleUI()
            State.CONNECTING -> setConnectingUI()
            State.CONNECTED -> setConnectedUI(mLocalService!!.isUsingSmartRoute)
            State.DISCONNECTING -> setDisconnectingUI()
            else -> {}
        }
        // Any error disconnects the service and shows the error status. A VIP_EXPIRED error is
        // also cleared in the service.
        if (error !== ErrorState.NO_ERROR) {
            setErrorUI()
            if (error === ErrorState.VIP_EXPIRED) {
                if (mLocalService != null) {
                    mLocalService!!.clearVipExpiredState()
                }
            } else if (error === ErrorState.GENERIC_ERROR) {
                val log = SkyUtil.readLog(this@MainActivity)
                // Only this log text gets its own toast; other generic errors show just the error
                // status.
                if (log != null && log.contains("failed to build TUN device")) {
                    Toast.makeText(this@MainActivity, R.string.tun_error, Toast.LENGTH_LONG).show()
                }
            }
        }

        // 更新连接计时
        updateTimeTicker()
    }

    /**
     * Idle look: default button images, hidden timer and no animation. Only this state wires the
     * button to start a connection.
     */
    private fun setIdleUI() {
        runOnUiThread {
            btn_1!!.setImageResource(R.drawable.btn_1)
            btn_2!!.setImageResource(R.drawable.btn_2)
            vpnStatus!!.setText(R.string.vpn_idle)
            expireTime!!.visibility = View.GONE
        }
        stopAnimation()
        btnConnect!!.setOnClickListener {
            // 这里表示手动执行连接
            beginConnectVpnClick()
        }
    }

    /**
     * Starts the spinner and removes the button's click action, so taps do nothing until the state
     * changes.
     */
    private fun setConnectingUI() {
        runOnUiThread {
            btn_2!!.setImageResource(R.drawable.btn_2)
            startAnimation()
            vpnStatus!!.setText(R.string.vpn_connecting)
            expireTime!!.visibility = View.GONE
        }
        btnConnect!!.setOnClickListener(null)
    }

    /**
     * Shows the connected images and timer; a tap on the button now disconnects.
     */
    private fun setConnectedUI(isUsingSmartRoute: Boolean) {
        runOnUiThread {
            btn_1!!.setImageResource(R.drawable.btn_6)
            btn_2!!.setImageResource(R.drawable.btn_7)
            stopAnimation()
            vpnStatus!!.setText(R.string.vpn_connected)
            expireTime!!.visibility = View.VISIBLE
        }
        btnConnect!!.setOnClickListener { disconnect() }
    }

    /**
     * Spins while disconnecting and removes the click action, as in the connecting state.
     */
    private fun setDisconnectingUI() {
        runOnUiThread {
            startAnimation()
            btn_2!!.setImageResource(R.drawable.btn_2)
            vpnStatus!!.setText(R.string.vpn_disconnecting)
            expireTime!!.visibility = View.GONE
        }
        btnConnect!!.setOnClickListener(null)
    }

    /**
     * Disconnects the service, then shows the idle look with an error status. On the UI thread,
     * runOnUiThread inside setIdleUI runs at once, so the error text set afterwards stays.
     */
    private fun setErrorUI() {
        if (mLocalService != null) {
            mLocalService!!.disconnect()
        }
        setIdleUI()
        vpnStatus!!.setText(R.string.vpn_error)
    }

    /**
     * Unbound shows zeros; connected starts the ticker from the service's start time; any other
     * state stops the ticker and shows zeros.
     */
    private fun updateTimeTicker() {
        if (mLocalService == null) {
            runOnUiThread { expireTime!!.text = "00:00:00" }
        } else if (mLocalService!!.state == State.CONNECTED) {
            startTimeTicker(mLocalService!!.lastConnectionTime)
        } else {
            stopTimeTicker()
            runOnUiThread { expireTime!!.text = "00:00:00" }
        }
    }

    /**
     * Removes the job before posting it, so only one copy is ever queued, even when this runs
     * again on repeated state changes.
     */
    private fun startTimeTicker(beginTime: Long) {
        lastConnectTime = beginTime
        handler.removeCallbacks(connectTimeTickerJob)
        handler.post(connectTimeTickerJob)
    }

    private fun stopTimeTicker() {
        handler.removeCallbacks(connectTimeTickerJob)
    }

    /**
     * Timer job built with this activity; it is posted and removed on handler.
     */
    private val connectTimeTickerJob = ConnectTimeTickerJob(this@MainActivity)

    /**
     * Removed from refreshHandler in onPause so it does not run while the screen is paused.
     */
    val refreshLeftVipJob = RefreshLeftVipJob(this@MainActivity)

    /**
     * 这里表示手动发起的连接操作
     */
    private fun beginConnectVpnClick() {
        // In fake mode the service is started without a location and the UI shows connecting;
        // after 2500 ms the service is started again with the fake-mode flag.
        if (config.isFakeMode) {
            // 启动服务
            startCharonService()
            setConnectingUI()
            handler.postDelayed({ showFake() }, 2500)
        } else {
            beginConnectVpn()
        }
    }

    /**
     * 发起连接操作
     */
    private fun beginConnectVpn() {
        // 获取当前选择的线路
        selectedLocation = getSelectedLocation()
        if (selectedLocation == null) {
            Toast.makeText(
                this@MainActivity,
                R.string.select_location_first,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // A VIP location with exactly 0 time left stops here with the alert.
        if (currentLocation != null && currentLocation!!.vip == true && userVo!!.vipTimeLeft == 0L) {
            showAlertDialog()
            return
        } else if (userVo!!.vipTimeLeft == 0L) {
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.tips)
                .setMessage("成为VIP 获取更好的服务")
                .setNegativeButton(R.string.navigation_drawer_close, ConnectVpnClickListener)
                .create()
                .show()
        }
        // prepare returns an intent when the user must consent, or null when consent already
        // exists. A thrown error means VPN is unsupported, so the method stops.
        val intent = try {
            VpnService.prepare(this@MainActivity)
        } catch (e: Exception) {
            Toast.makeText(this@MainActivity, R.string.error_vpn_support, Toast.LENGTH_LONG).show()
            return
        }
        // After consent, onActivityResult calls this method again; prepare then returns null and
        // prepareVpn runs.
        if (intent != null) {
            try {
                startActivityForResult(intent, PREPARE_VPN_CODE)
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, R.string.error_vpn_support, Toast.LENGTH_LONG).show()
            }
        } else {
            prepareVpn()
        }
    }

    /**
     * Shows connecting first, then asks the service to connect to the selected location.
     */
    private fun prepareVpn() {
        setConnectingUI()
        startVpnService(selectedLocation!!)
    }

    /**
     * Starts the VPN service with the location id, posted through handler.
     */
    private fun startVpnService(location: String) {
        handler.post(Runnable {
            val serviceIntent = Intent(
                this@MainActivity,
                CharonVpnService::class.java
            )
            serviceIntent.putExtra(CharonVpnService.KEY_LOCATION, location)
            startService(serviceIntent)
        })
    }

    /**
     * Starts the VPN service with only the start-only flag.
     */
    private fun startCharonService() {
        val intent = Intent(this, CharonVpnService::class.java)
        intent.putExtra(CharonVpnService.KEY_START_ONLY, true)
        startService(intent)
    }

    /**
     * Starts the VPN service again with the fake-mode flag; it is run 2500 ms after
     * startCharonService.
     */
    private fun showFake() {
        // 启动服务
        val intent = Intent(this, CharonVpnService::class.java)
        intent.putExtra(CharonVpnService.KEY_FAKE_MODE, true)
        startService(intent)
    }

    /**
     * Does nothing when the service is not bound.
     */
    private fun disconnect() {
        if (mLocalService != null) {
            mLocalService!!.disconnect()
        }
    }

    override fun onStart() {
        super.onStart()
        // When the service is already bound, this re-registers and redraws. On the first start the
        // binding is not ready yet, and onServiceConnected does it instead.
        if (mLocalService != null) {
            mLocalService!!.registerListener(vpnStateListener)
            updateVpnView()
        }
        // 每次回来都刷新一下列表
        initLocations(config.currentLocation == null)
        // Draws the location from the list as it stands now; InitLocationsCallback draws it again
        // once the server list arrives.
        showSelectedLocation()
        getUserDetail()
    }

    override fun onResume() {
        super.onResume()
        // Restarts or resets the timer after onPause stopped it.
        updateTimeTicker()
    }

    /**
     * Requests fresh user details; UserDetailCallback handles the reply.
     */
    private fun getUserDetail() {
        val request = ApiRequest.get(this)
        request.getUserDetail(UserDetailCallback(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PREPARE_VPN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Consent was given, so running beginConnectVpn again now gets null from prepare
                // and connects.
                beginConnectVpn()
            }
        } else if (requestCode == SMART_ROUTE_CODE) {
            Toast.makeText(this, R.string.smart_return_msg, Toast.LENGTH_SHORT).show()
        } else if (requestCode == UPDATE_PASSWORD) {
            // Redisplays the password from config after the password screen returns.
            runOnUiThread {
                val userVo = config.userVo
                passwordText!!.text = userVo!!.getPassword()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops both repeating jobs while the screen is paused; onResume restarts only the timer.
        stopTimeTicker()
        refreshHandler.removeCallbacks(refreshLeftVipJob)
    }

    override fun onDestroy() {
        // The ad is destroyed before super.onDestroy. The service is unbound only while
        // mLocalService is set, since only onServiceConnected sets it.
        currentNativeAd?.destroy()
        super.onDestroy()
        if (mLocalService != null) {
            applicationContext.unbindService(mServiceConnection)
        }
    }

    /**
     * Null uses the device locale, while "en" and "zh" force English or Simplified Chinese; other
     * values leave the locale as it is. onCreate calls this before setContentView, so layouts
     * inflate in the chosen language.
     */
    private fun setLanguage(language: String?) {
        val configuration = resources.configuration
        val displayMetrics = resources.displayMetrics
        if (language == null) {
            configuration.setLocale(Locale.getDefault())
        } else if (language == "en") {
            configuration.setLocale(Locale.ENGLISH)
        } else if (language == "zh") {
            configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
        }
        resources.updateConfiguration(configuration, displayMetrics)
        Log.e("MainActivity", "language:$language")
    }

    /**
     * DOMAIN is the link domain that buildDeepLink passes to DeepLinkBuilderAction.
     */
    companion object {
        const val DOMAIN = "https://deeplink.example"
    }
}
