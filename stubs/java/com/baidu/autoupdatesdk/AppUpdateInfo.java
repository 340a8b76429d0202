// Stand-in for the Baidu auto-update SDK: an available update (the check here never finds one).
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {
}
