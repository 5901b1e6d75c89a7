/*
 * Names the two SSL authentication modes that can be chosen.
 */
package com.android.lib.communicate.netty.utils;

public enum SSLMODE {
    //单向认证
    CA,
    //双向认证
    CSA
}
