/*
 * Holds two fixed sets of Android package names, built once in the static initializer. One holds
 * torrent and download clients; the other holds common social, messaging, mail, map, office, store
 * and browser apps. The getters return the live sets themselves, so a change made by any caller is
 * seen by every other caller. Each set is wrapped with Collections.synchronizedSet, so single
 * calls such as contains or add are synchronized.
 */
package com.mivenia.xspeed.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SmartRouteUtil {
    /**
     * Matching is by exact package name, so a variant whose name is not listed, such as a
     * differently suffixed edition, is not in the set.
     */
    private static Set<String> torrentSet = Collections.synchronizedSet(new HashSet<String>());
    private static Set<String> commonAppSet = Collections.synchronizedSet(new HashSet<String>());
    static {
        // The initializer runs once, when the class is first used, so both sets are full before
        // either getter can return them.
        torrentSet.add("com.utorrent.client");
        torrentSet.add("com.delphicoder.flud");
        torrentSet.add("com.bittorrent.client");
        torrentSet.add("com.utorrent.client.pro");
        torrentSet.add("com.mobilityflow.torrent");
        torrentSet.add("com.bittorrent.client.pro");
        torrentSet.add("hu.tagsoft.ttorrent.lite");

        torrentSet.add("megabyte.tdm");
        torrentSet.add("com.teeonsoft.ztorrent");
        torrentSet.add("com.delphicoder.flud.paid");
        torrentSet.add("com.paolod.torrentsearch2");
        torrentSet.add("com.utorrent.web");
        torrentSet.add("com.akingi.torrent");
        torrentSet.add("com.vuze.android.remote");
        torrentSet.add("com.frostwire.android");
        torrentSet.add("com.oidapps.bittorrent");
        // Adding an entry a second time leaves one copy, because a set ignores duplicates.
        torrentSet.add("com.oidapps.bittorrent");
        torrentSet.add("com.gabordemko.torrnado");
        torrentSet.add("com.mobilityflow.tvp");
        torrentSet.add("org.transdroid.lite");
        torrentSet.add("bitking.torrent.downloader");

        torrentSet.add("com.DroiDownloader");
        torrentSet.add("tv.bitx.media");
        torrentSet.add("com.nebula.swift");
        torrentSet.add("com.brute.torrentolite");
        torrentSet.add("com.mobilityflow.torrent.prof");
        torrentSet.add("hu.bute.daai.amorg.drtorrent");
        torrentSet.add("com.epic.app.iTorrent");
        torrentSet.add("com.xunlei.downloadprovider"); //Thunder 迅雷

        // Entries from here on go into the second set; an entry placed in the wrong set changes
        // which group a package is reported under.
        commonAppSet.add("com.facebook.katana"); //facebook
        commonAppSet.add("com.facebook.lite"); //facebook lite
        commonAppSet.add("com.facebook.orca"); //facebook messager
        commonAppSet.add("com.facebook.mlite"); //facebook messager lite
        commonAppSet.add("com.twitter.android"); //Twitter
        commonAppSet.add("com.snapchat.android"); //Snapchat
        commonAppSet.add("com.instagram.android"); //Instagram

        commonAppSet.add("com.google.android.youtube"); //Youtube
        commonAppSet.add("com.pinterest"); //Pinterest
        commonAppSet.add("com.yahoo.mobile.client.android.flickr"); //Flickr
        commonAppSet.add("tv.periscope.android"); //Periscope
        commonAppSet.add("com.whatsapp"); //Whatsapp
        commonAppSet.add("org.telegram.messenger"); //Telegram
        commonAppSet.add("jp.naver.line.android"); //LINE

        commonAppSet.add("com.google.android.gm"); //Gmail
        commonAppSet.add("com.google.android.apps.inbox"); //Google Inbox
        commonAppSet.add("com.google.android.apps.maps"); //Google Maps
        commonAppSet.add("com.google.android.apps.photos"); //Google Photos
        commonAppSet.add("com.google.android.apps.translate"); //Google Translate
        commonAppSet.add("com.google.android.apps.plus"); //Google+
        commonAppSet.add("com.google.android.calendar"); //Google Calendar
        commonAppSet.add("com.google.android.keep"); //Google Keep
        commonAppSet.add("com.google.android.street"); //Google Street View

        commonAppSet.add("com.android.chrome"); //Chrome
        commonAppSet.add("com.tumblr"); //Tumblr

        commonAppSet.add("com.google.android.apps.docs"); //Google Drive
        commonAppSet.add("com.google.android.apps.docs.editors.docs"); //Google Docs
        commonAppSet.add("com.google.android.apps.docs.editors.sheets"); //Google Sheets
        commonAppSet.add("com.google.android.play.games"); //Google Play Games
        commonAppSet.add("com.google.android.apps.pdfviewer"); //Google PDF Viewer
        commonAppSet.add("com.google.android.music"); //Google Play Music
        commonAppSet.add("com.google.android.talk"); //Google Hangouts
        commonAppSet.add("com.android.vending"); //Google Play

        commonAppSet.add("com.android.browser"); //AOSP Browser
        commonAppSet.add("com.tencent.mtt"); //QQ Browser
        commonAppSet.add("org.mozilla.firefox"); //Firefox Browser
        commonAppSet.add("com.ksmobile.cb"); //CM Browser
        commonAppSet.add("com.uc.browser"); //UC Browser
        commonAppSet.add("com.opera.mini.native"); //Opera Mini
        commonAppSet.add("com.opera.browser"); //Opera Browser
        commonAppSet.add("mobi.mgeek.TunnyBrowser"); //Dolphin Browser

    }
    /**
     * Returns the shared instance rather than a snapshot; iterating it must be done inside
     * synchronized on the set, or a concurrent add can raise ConcurrentModificationException.
     */
    public static Set<String> getTorrentSet() {
        return torrentSet;
    }
    /**
     * Same sharing rule as getTorrentSet: callers that add or remove entries change the set for
     * the whole process until it restarts.
     */
    public static Set<String> getCommonAppSet() {
        return commonAppSet;
    }
}
