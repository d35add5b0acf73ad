/*
 * Shows a full-width dialog near the bottom of the screen listing the payment configurations from
 * Config, and forwards each tapped entry to the DialogListener given at construction. onCreate
 * inflates the layout and positions the window. onStart reloads the list and binds a fresh
 * adapter, so each showing reflects the current Config. The close image cancels the dialog, and so
 * does a touch outside it.
 */
package com.mivenia.xspeed.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.mivenia.xspeed.R;
import com.mivenia.xspeed.adapter.PayConfigAdapter;
import com.mivenia.xspeed.adapter.PayConfigListener;
import com.mivenia.xspeed.model.Config;
import com.mivenia.xspeed.model.PayConfigVo;
import com.mivenia.xspeed.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayListDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "PayConfigActivity";
    private static Config config;

    /**
     * Synchronized because this same list object is given to the adapter and is cleared and
     * refilled in place rather than replaced.
     */
    private List<PayConfigVo> payConfigList = Collections.synchronizedList(new ArrayList<PayConfigVo>());
    private ListView payConfigListView;
    private PayConfigAdapter payConfigAdapter;
    private ImageView close;
    private Activity activity;
    private DialogListener dialogListener;

    public PayListDialog(Activity activity,DialogListener dialogListener) {
        super(activity,R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_config_dialog);
        setViewLocation();
        setCanceledOnTouchOutside(true);//设置点击其他地方关闭对话框
    }

    @Override
    protected void onStart() {
        super.onStart();
        initView();
    }

    private void initView() {
        // Called from every onStart, so the list must be cleared before addAll, or each reshow
        // would repeat all entries.
        config = Config.get(activity);
        //初始化支付配置列表
        payConfigList.clear();
        payConfigList.addAll(config.getPayConfigList());
        //列表视图
        payConfigListView = (ListView) findViewById(R.id.listLocation);
        //数据适配器
        payConfigAdapter = new PayConfigAdapter(activity, payConfigList, new PayConfigListener() {
            @Override
            public void payConfigOnClick(PayConfigVo payConfig) {
                // Unlike the location dialog, a tap only forwards the entry; the dialog stays open
                // until it is closed or touched outside.
                dialogListener.onClick(payConfig);
            }
        });
        //绑定适配器
        payConfigListView.setAdapter(payConfigAdapter);
        close = findViewById(R.id.close_dialog);
        close.setOnClickListener(this);
    }


    private void setViewLocation() {
        DisplayMetrics dm = new DisplayMetrics();     //屏幕信息（宽高）包含在DisplayMetrics上
        //获取窗口管理器
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int standingY = dm.heightPixels;//获取高度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        // Setting the vertical offset to the display height in pixels, for example 1920 on a
        // 1080x1920 screen, pushes the window toward the bottom edge.
        lp.y = standingY;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//设置宽
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//设置高
        onWindowAttributesChanged(lp);
    }

    @Override
    public void onClick(View view) {
        LogUtil.d("关闭");
        // Any click is logged, but only the close image cancels the dialog.
        if (view.getId() == R.id.close_dialog) {
            LogUtil.d("点击关闭按钮");
            cancel();
        }
    }

}
