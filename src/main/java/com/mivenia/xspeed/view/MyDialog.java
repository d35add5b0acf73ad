/*
 * Shows a full-width dialog near the bottom of the screen listing the locations held in Config,
 * and passes the tapped one to the DialogListener given at construction. onCreate inflates the
 * layout and places the window. onStart then reloads the list and rebinds the adapter, so each
 * showing reflects the current Config. Tapping a row records it as the current location, reports
 * it and cancels the dialog; the close image only cancels it.
 */
package com.mivenia.xspeed.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.mivenia.xspeed.R;
import com.mivenia.xspeed.adapter.LocationAdapter;
import com.mivenia.xspeed.adapter.LocationListener;
import com.mivenia.xspeed.model.Config;
import com.mivenia.xspeed.model.LocationVo;
import com.mivenia.xspeed.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "LocationActivity";
    private static Config config;

    /**
     * Synchronized because this same list object is handed to the adapter and refilled in place on
     * each start rather than replaced.
     */
    private List<LocationVo> locationList = Collections.synchronizedList(new ArrayList<LocationVo>());
    private ListView locationListView;
    private LocationAdapter locationAdapter;
    private LocationVo currentLocation;
    private ImageView close;
    private boolean speedTesting = false;
    private double maxSpeed;
    private HandlerThread speedThread = new HandlerThread("speed");
    private Handler speedHandler;
    private Handler handler;
    private Activity activity;
    private DialogListener dialogListener;

    public MyDialog(Activity activity,DialogListener dialogListener) {
        super(activity,R.style.ActionSheetDialogStyle);
        // The thread has to be started before getLooper can return the looper that speedHandler is
        // built on.
        speedThread.start();
        speedHandler = new Handler(speedThread.getLooper());
        // With no argument, the Handler binds to the looper of the thread constructing the dialog.
        handler = new Handler();
        this.activity = activity;
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_dialog);
        setViewLocation();
        setCanceledOnTouchOutside(true);//设置点击其他地方关闭对话框
    }

    @Override
    protected void onStart() {
        super.onStart();
        initView();
    }

    private void initView() {
        // Runs on every onStart, so the list is cleared before refilling it from Config; without
        // the clear, each reshow would duplicate every row.
        config = Config.get(activity);
        //初始化地址列表
        locationList.clear();
        locationList.addAll(config.getLocationList());
        //初始化当前选中的地址
        currentLocation = config.initSavedLocation(locationList);
        //列表视图
        locationListView = (ListView) findViewById(R.id.listLocation);
        //数据适配器
        locationAdapter = new LocationAdapter(activity, locationList, new LocationListener() {
            @Override
            public void onLocationChanged(LocationVo locationVo) {
                // Records the tapped row, reports it to the caller, then dismisses the dialog.
                currentLocation = locationVo;
                dialogListener.onClick(currentLocation);
                cancel();
            }
        });
        //绑定适配器
        locationListView.setAdapter(locationAdapter);
        close = findViewById(R.id.close_dialog);
        close.setOnClickListener(this);
    }


    private void setViewLocation() {
        DisplayMetrics dm = new DisplayMetrics();     //屏幕信息（宽高）包含在DisplayMetrics上
        //获取窗口管理器
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The vertical offset is set to the full display height in pixels, for example 1920 on a
        // 1080x1920 screen, pushing the window toward the bottom edge while it spans the full
        // width.
        int standingY = dm.heightPixels;//获取高度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = standingY;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//设置宽
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//设置高
        onWindowAttributesChanged(lp);
    }

    @Override
    public void onClick(View view) {
        LogUtil.d("关闭");
        // Every click is logged, but only the close image cancels the dialog.
        if (view.getId() == R.id.close_dialog) {
            LogUtil.d("点击关闭按钮");
            cancel();
        }
    }

    private void updateUI() {
        // Posting through handler makes the adapter get notified on the constructing thread,
        // whichever thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                locationAdapter.notifyDataSetChanged();
            }
        });
    }

}
