/*
 * Answers from checkPermissions: success, or a failure code with message.
 */
package com.telveria.smartpen.connect;

/**
 * 蓝牙权限检测回调
 */
public interface CheckPermissionsListener {

    void requestPermissionsSuccess();

    void requestPermissionsFailure(int code, String message);
}
