// Stand-in for ShareSDK: a share platform, known by its name, and the parameters of one share.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static class ShareParams {

        private final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = new HashMap<String, Object>(params);
        }

        public void setTitle(String title) {
            params.put("title", title);
        }

        public HashMap<String, Object> toMap() {
            return params;
        }
    }
}
