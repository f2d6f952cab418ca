/*
 * Lifecycle and record-toggle calls that a floating record window manager must provide.
 */
package com.miui.audiomonitor.voiprecord.view;

public interface FloatingViewManager {
    //销毁悬浮窗口资源
    void destroy();
    //悬浮窗口显示
    void showLayout();
    //悬浮窗口隐藏
    void hiddenLayout();

    void setViewStart(boolean changeToStart);
}
