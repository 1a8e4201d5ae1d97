/*
 * Checks a non-public app-op code for this app's uid and package by calling
 * AppOpsManager.checkOpNoThrow(int, int, String) through reflection.
 */
package com.ralvifen.icalendar;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import java.lang.reflect.Method;

/**
 * 桌面快捷方式（添加小组件）权限
 */
public class ShortcutPermission {
    /** 定制系统的"创建桌面快捷方式"权限 */
    private static final int OP_INSTALL_SHORTCUT = 10017;

    /**
     * 0 为允许，其余为拒绝；系统没有该权限项时视为允许
     */
    public static int check(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Method checkOp = appOpsManager.getClass().getMethod("checkOpNoThrow", int.class, int.class, String.class);
            return (Integer) checkOp.invoke(appOpsManager, OP_INSTALL_SHORTCUT, Process.myUid(), context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure, including a null result failing to unbox, falls back to
            // MODE_ALLOWED, so callers treat an unsupported system as permitted.
            return AppOpsManager.MODE_ALLOWED;
        }
    }
}
