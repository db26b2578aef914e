/*
 * Callback reporting login success with a level, or failure with a code.
 */
package com.dalrira.e1196.Service;

public interface EAccessLoginCallback {
    // 登陆成功
    void onLoginSucceed(int iPermissionLevel);
    
    // 登陆失败
    void onLoginFailed(int iErrorCode);
}
