/*
 * Gson type token for deserializing a JSON array into an ArrayList of ProductVo.
 */
package com.mivenia.xspeed

import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.model.ProductVo

import java.util.ArrayList

internal class ProductListType : TypeToken<ArrayList<ProductVo>>()
