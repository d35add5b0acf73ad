/*
 * Handles the server's location-list reply for MainActivity. It first switches the screen from
 * loading to content, whatever the result. On success it reads the required locations, products
 * and shareBean entries, plus the optional version, noticeBeans and notViewed entries. It then
 * merges the locations into the activity and picks the saved location from the merged list. It
 * stores products and share settings in config, redraws the chosen location, and passes the update
 * details on. A failed result changes nothing beyond the wrapper swap.
 */
package com.mivenia.xspeed

import com.mivenia.xspeed.api.ApiResult
import com.mivenia.xspeed.model.ShareVo
import com.mivenia.xspeed.model.VersionVo

class InitLocationsCallback (val activity: MainActivity) : (ApiResult) -> Unit {

    override fun invoke(result: ApiResult) {
        activity.showMainWrapper()
        if (result.isSuccess) {
            // The locations, products and shareBean keys are read without checks, so a success
            // reply must contain all three.
            val locationVos = result.getData(result.jsonNode!!.getAsJsonArray("locations"), LocationListType())
            val productVos = result.getData(result.jsonNode!!.getAsJsonArray("products"), ProductListType())
            val shareVo = result.getData(result.jsonNode!!.getAsJsonObject("shareBean"), ShareVo::class.java)
            var updateVersionVo : VersionVo? = null
            // The version entry is optional; when it is missing or JSON null, updateVersionVo
            // stays null and no update dialog follows.
            if (result.jsonNode!!.has("version") && !result.jsonNode!!["version"].isJsonNull) {
                updateVersionVo = result.getData(result.jsonNode!!.getAsJsonObject("version"), VersionVo::class.java)
            }
            if (result.jsonNode!!.has("noticeBeans") && !result.jsonNode!!["noticeBeans"].isJsonNull) {
                activity.config!!.setNoticeVos(result.getData(result.jsonNode!!.getAsJsonArray("noticeBeans"), NoticeListType()))
            }
            // Defaults to false when the reply has no notViewed key.
            var isNotViewed = false
            if (result.jsonNode!!.has("notViewed")) {
                isNotViewed = result.jsonNode!!["notViewed"].asBoolean
            }
            // The merge must come first, because initSavedLocation reads activity.locationList,
            // which mergeLocation has just refilled.
            activity.mergeLocation(locationVos)
            //默认选择最后一次使用的位置
            activity.currentLocation = activity.config!!.initSavedLocation(activity.locationList)
            //加载价格列表
            activity.config!!.setProductList(productVos)
            activity.config!!.setShareVo(shareVo)
            // Runs after the config updates so the redraw sees the new list and the saved location
            // name.
            activity.showSelectedLocation()
            // Hands the update info and the viewed flag to VersionUpdateTask on the UI thread.
            activity.runOnUiThread (VersionUpdateTask(this, updateVersionVo, isNotViewed))
        }
    }
}
