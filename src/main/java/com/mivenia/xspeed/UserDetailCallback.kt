/*
 * On success, it copies membership fields from the JSON into the config's UserVo, gives the
 * activity the same object, redraws the UI and schedules refreshLeftVipJob. On failure, it shows
 * the error and redraws the old user info.
 */
package com.mivenia.xspeed

import com.mivenia.xspeed.api.ApiResult
import com.mivenia.xspeed.model.UserVo
import com.mivenia.xspeed.utils.LogUtil

/**
 *
 * @Description 调用接口获取用户信息后回调
 */
internal class UserDetailCallback(val activity: MainActivity) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        if (result.isSuccess) {
            val userVo: UserVo = activity.config!!.userVo
            // Fields are copied only when appEndTime is not JSON null. Otherwise nothing changes
            // and no refresh is scheduled.
            if (!(result.jsonNode!!["appEndTime"].isJsonNull())) {
                LogUtil.d("会员结束时间：" + result.jsonNode!!["appEndTime"].asString)
                userVo.vipEndTimeStr = result.jsonNode!!["appEndTime"].asString
                userVo.vipTimeLeft = result.jsonNode!!["vipTimeLeft"].asLong
                // A null invitationCode clears the stored code, and a null integral resets it to
                // 0, so values from an earlier response never remain.
                if(!result.jsonNode!!["invitationCode"].isJsonNull()){
                    userVo.invitationCode = result.jsonNode!!["invitationCode"].asString
                }else{
                    userVo.invitationCode = null
                }
                if(!result.jsonNode!!["integral"].isJsonNull()){
                    userVo.integral = result.jsonNode!!["integral"].asInt
                }else{
                    userVo.integral = 0
                }
                activity.config!!.userVo = userVo
                activity.userVo = userVo
                activity.runOnUiThread(SetUserInfoOnSuccess(this))
                //每隔一分钟查询一次
                activity.refreshHandler.removeCallbacks(activity.refreshLeftVipJob)
                activity.refreshHandler.postDelayed(activity.refreshLeftVipJob,60 * 1000L)
            }
        } else {
            // Both steps are queued on the UI thread in this order, so the toast appears before
            // the redraw.
            activity.runOnUiThread(ShowErrorToast(this, result))
            activity.runOnUiThread(SetUserInfoOnFailure(this))
        }
    }

}
