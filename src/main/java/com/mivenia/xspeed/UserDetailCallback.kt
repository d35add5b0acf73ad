package com.mivenia.xspeed

import com.mivenia.xspeed.api.ApiResult
import com.mivenia.xspeed.model.UserVo
import com.mivenia.xspeed.utils.LogUtil

/**
 *
 * @Description 调用接口获取用户信息后回调
 */
internal class UserDetailCallback(val activity: MainActivity) : (ApiResult) -> Unit {
    /**
     * On success, user fields change only when appEndTime is non-null. Other successes update
     * nothing and schedule no refresh.
     */
    override fun invoke(result: ApiResult) {
        var it: ApiResult = result
        if (it.isSuccess) {
            val userVo: UserVo = activity.config!!.userVo
            if (!(it.jsonNode!!["appEndTime"].isJsonNull())) {
                LogUtil.d("会员结束时间：" + it.jsonNode!!["appEndTime"].asString)
                userVo.vipEndTimeStr = it.jsonNode!!["appEndTime"].asString
                // Assumes vipTimeLeft is present whenever appEndTime is. A JSON null here throws.
                userVo.vipTimeLeft = it.jsonNode!!["vipTimeLeft"].asLong
                if(!it.jsonNode!!["invitationCode"].isJsonNull()){
                    userVo.invitationCode = it.jsonNode!!["invitationCode"].asString
                }else{
                    userVo.invitationCode = null
                }
                if(!it.jsonNode!!["integral"].isJsonNull()){
                    userVo.integral = it.jsonNode!!["integral"].asInt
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
            // On failure, the error toast shows and the user info is still redrawn from unchanged
            // fields.
            activity.runOnUiThread(ShowErrorToast(this, it))
            activity.runOnUiThread(SetUserInfoOnFailure(this))
        }

        return Unit
    }

}
