/*
 * Backs a list of applications, where each row shows the app's icon, its label and a checkbox tied
 * to the allow set held in Config. getView asks Config.containAllowApp whether to tick the box.
 * The box's click handler writes the change back through addAllowApp or removeAllowApp, then tells
 * the optional AppChangeListener. The list passed to the constructor is kept as the same object,
 * and updateAppList refills it in place and refreshes the rows.
 */
package com.mivenia.xspeed.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivenia.xspeed.R;
import com.mivenia.xspeed.model.AppInfo;
import com.mivenia.xspeed.model.Config;

import java.util.List;

public class AppAdapter extends BaseAdapter {
    private Context context;
    private PackageManager pm;
    private LayoutInflater inflater;
    private List<AppInfo> appList;
    private AppChangeListener listener;
    private Config config;

    public AppAdapter(Context context, List<AppInfo> appInfos) {
        this.context = context;
        config = Config.get(context);
        pm = context.getPackageManager();
        // Kept by reference, not copied, so updateAppList clears and refills the caller's own list
        // object.
        this.appList = appInfos;
        inflater = LayoutInflater.from(context);
    }

    public void setAppChangeListener(AppChangeListener appChangeListener) {
        this.listener = appChangeListener;
    }

    public int getCount() {
        return appList.size();
    }

    public Object getItem(int position) {
        return appList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView,
                        ViewGroup parent) {
        // A recycled row still carries the previous position's icon, name, checked state and click
        // handler, so each of them is set again below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_item, null);
        }
        ImageView imgIcon = (ImageView) convertView
                .findViewById(R.id.imgIcon);
        TextView txtName = (TextView) convertView
                .findViewById(R.id.txtName);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkApp);

        final AppInfo appInfo = appList.get(position);
        final ApplicationInfo app = appInfo.app;
        imgIcon.setImageDrawable(app.loadIcon(pm));
        txtName.setText(appInfo.label);
        // The checked state is read from Config on every bind rather than kept in the view, so a
        // recycled checkbox shows this package's entry.
        if (config.containAllowApp(app.packageName)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        // A click listener is used, so the setChecked calls above never write back to Config. By
        // the time onClick runs the box has already toggled, so isChecked gives the new state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox box = (CheckBox) v;
                if (box.isChecked()) {
                    config.addAllowApp(app.packageName);
                } else {
                    config.removeAllowApp(app.packageName);
                }
                // The listener is optional and is told only after Config has been updated.
                if (listener != null) {
                    listener.onAppChanged();
                }
            }
        });
        return convertView;
    }

    public void updateAppList(List<AppInfo> appInfos) {
        appList.clear();
        appList.addAll(appInfos);
        notifyDataSetChanged();
    }

    /**
     * Callback fired after a row's checkbox has changed the allow set in Config.
     */
    public interface AppChangeListener {
        public void onAppChanged();
    }
}
