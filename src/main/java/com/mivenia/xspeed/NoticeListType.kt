/*
 * Gson type token for deserializing a JSON array into a List of NoticeVo.
 */
package com.mivenia.xspeed

import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.model.NoticeVo

internal class NoticeListType : TypeToken<List<NoticeVo>>()
