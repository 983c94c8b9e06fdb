/*
 * Stores and reads a session token, user id and phone number in one private SharedPreferences file
 * for Weex scripts. Each call opens that file afresh from the page context; getters answer through
 * the callback and do nothing when it is null.
 */
package com.dratalia.ebike.weex.Module;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class WXLocalData extends WXModule {
  private SharedPreferences sharedPreferences;
  private final String SHARE_PREFERENCES = "SHARE_PREFERENCES";
  public final String LC_SESSIONTOKEN = "lcSession";
  public static final String LC_USRID = "lc_user_objectId";
  public static final String USER_PHONE_NUM = "user_phone_num";

  @JSMethod
  public void getLCSessionToken(JSCallback callback) {
    sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
    // A token never set reads as the empty string.
    if(callback != null) {
      callback.invoke(sharedPreferences.getString(LC_SESSIONTOKEN, ""));
    }
  }

  @JSMethod
  public void setLCSessionToken(String token) {
    sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
    // apply() writes to disk in the background but updates the in-memory value at once, so a
    // getter called right after sees the new token.
    sharedPreferences.edit().putString(LC_SESSIONTOKEN, token).apply();
  }

  @JSMethod
  public void getUserPhone(JSCallback callback) {
    sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
    if(callback != null) {
      // Unlike the other getters, a missing phone number yields a fixed non-empty default rather
      // than "".
      callback.invoke(sharedPreferences.getString(USER_PHONE_NUM, "10000000000"));
    }
  }

  @JSMethod
  public void setUserPhoneNum(String num) {
    sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
    sharedPreferences.edit().putString(USER_PHONE_NUM, num).apply();
  }

  @JSMethod
  public void getLcUserId(JSCallback callback) {
    sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
    if(callback != null) {
      callback.invoke(sharedPreferences.getString(LC_USRID, ""));
    }
  }

  @JSMethod
  public void setLcUserId(String id) {
    sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
    sharedPreferences.edit().putString(LC_USRID, id).apply();
  }
}
