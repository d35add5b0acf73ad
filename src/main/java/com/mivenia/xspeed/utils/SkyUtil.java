/*
 * Static helpers for formatting speed, size and cost strings, building order ids, reading the
 * package version and manifest metadata, reading the VPN log file, listing apps that open http
 * links, and converting dp to pixels. Channel and alias are cached in Config, and the manifest is
 * read only while the stored value is empty. The formatting methods are synchronized because they
 * share DecimalFormat instances, which are not thread-safe.
 */
package com.mivenia.xspeed.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.TypedValue;

import com.mivenia.xspeed.logic.CharonVpnService;
import com.mivenia.xspeed.model.Config;
import com.mivenia.xspeed.model.ProductVo;
import com.mivenia.xspeed.model.UserVo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SkyUtil {
    /**
     * "0.##" keeps up to two decimals and drops trailing zeros, so 2.50 prints as "2.5".
     */
    private static final DecimalFormat df = new DecimalFormat("0.##");
    private static final DecimalFormat dfCost = new DecimalFormat("0.00");

    public static synchronized String formatSpeed(double speed) {
        // Both thresholds are strict: exactly 1048576 takes the Kbps branch and prints "1024
        // Kbps", while zero or a negative value prints the placeholder.
        if(speed > 1048576) {
            return df.format(speed/1048576) + " Mbps";
        }
        if(speed > 0) {
            return df.format(speed/1024) + " Kbps";
        }
        return "-- Kbps";
    }
    public static synchronized String formatSize(long size) {
        if(size > 1024*1024*8) {
            // 20000000 / 1024 / 1024 / 8 gives 2.38, shown as "2.38 MB".
            double sizeInMB = size / 1024.0 / 1024 / 8;
            return df.format(sizeInMB) + " MB";
        }
        if(size > 0) {
            // For example, 4096 gives 4096 / 1024 / 8 = 0.5, shown as "0.5 KB".
            double sizeInKB = size / 1024.0 / 8;
            return df.format(sizeInKB) + " KB";
        }
        return "--";
    }

    public static String generateOrderId(UserVo user, ProductVo product) {
        return user.getUsername() + ":" + product.getId() + ":" + DateUtil.getDateSecond();
    }

    public static synchronized String formatCost(Float cost) {
        // A null cost gives an empty string; otherwise the value always has two decimals, so 3.5
        // becomes "3.50".
        return cost == null ? "" : dfCost.format(cost);
    }

    public static int getVersion(Context context) {
        int version = 0;
        try {
            // get app version code
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        // Stays 0 if the package lookup fails.
        return version;
    }

    public static String getChannel(Context context) {
        Config config = Config.get(context);
        String channel = config.getChannel();
        // An empty string means nothing is cached yet; the metadata value is stored whatever it
        // is, and it may be null if the key is absent.
        if(channel.length() == 0) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    channel = ai.metaData.getString("CHANNEL");
                    config.setChannel(channel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return channel;
    }

    public static String getAlias(Context context) {
        Config config = Config.get(context);
        String alias = config.getAlias();
        // Same lazy caching as getChannel, using the ALIAS metadata key.
        if(alias.length() == 0) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    alias = ai.metaData.getString("ALIAS");
                    config.setAlias(alias);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return alias;
    }

    public static String readLog(Context context) {
        try {
            String fName = context.getFilesDir().getAbsolutePath() + File.separator + CharonVpnService.LOG_FILE;
            File file = new File(fName);
            if(file.exists()) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(file));

                String line;
                int count = 0;

                // Skipped lines still count toward the limit, so at most 401 lines are read: count
                // reaches 401 after the 401st line and the loop stops.
                while ((line = br.readLine()) != null) {
                    if(!line.contains("keep alive")) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    count += 1;
                    if(count > 400) break;
                }
                br.close();
                return sb.toString();
            } else {
                return "no error log";
            }
        } catch (Exception e) {
            // Any read error returns the exception message as the log text, which may be null.
            return e.getMessage();
        }
    }

    public static List<String> getBrowserApp(Context context) {
        List<String> apps = new ArrayList<>();
        String scheme = "http://";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // A bare http URI with the default and browsable categories matches activities that open
        // web links.
        intent.setDataAndType(Uri.parse(scheme), null);

        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolvers = pm.queryIntentActivities(intent,
                    PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo info : resolvers) {
                String pkgName = info.activityInfo.packageName;
                apps.add(pkgName);
                System.out.println(pkgName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apps;
    }

    public static float dp2px(Context context, float val) {
        // Scales by the display density, so 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val,
                context.getResources().getDisplayMetrics());
    }
}
