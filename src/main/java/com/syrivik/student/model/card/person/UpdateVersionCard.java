/*
 * Holds the version-check reply; it has only getters, so the private fields are filled by Gson
 * from JSON keys of the same names.
 */
package com.syrivik.student.model.card.person;

/**
 * desc: 版本检测 (v1/edu/checkUpdate); isForceOrNot 是否强制升级
 */
public class UpdateVersionCard {

    private String lastestVersion;
    private String downloadUrl;
    private boolean isForceOrNot;
    private String content;

    public String getLastestVersion() {
        return lastestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isForceOrNot() {
        return isForceOrNot;
    }

    public String getContent() {
        return content;
    }
}
