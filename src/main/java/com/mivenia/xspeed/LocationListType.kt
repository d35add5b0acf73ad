package com.mivenia.xspeed

import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.model.LocationVo

import java.util.ArrayList

/**
 *
 * @Description json转list<LocationVo>
 */
internal class LocationListType : TypeToken<ArrayList<LocationVo>>()
