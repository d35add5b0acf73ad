package com.mivenia.xspeed.model;

/**
 * Common superclass of the value objects. It has no fields, so it adds nothing to the Gson JSON
 * that Config stores for UserVo.
 */
public class BaseVo {
}
