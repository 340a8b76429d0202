// Stand-in for the Baidu auto-update SDK: the callback of its own update dialog.
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {
    void onCheckComplete();
}
