// Stand-in for the Baidu auto-update SDK: an update already downloaded and ready to install.
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {

    private String installPath;

    public String getInstallPath() {
        return installPath;
    }
}
