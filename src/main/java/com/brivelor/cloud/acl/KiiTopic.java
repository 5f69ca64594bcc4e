/*
 * Builds the REST URL of a named topic under the app, a user or a group, chosen from the
 * package-set scope field.
 */
package com.brivelor.cloud.acl;

import com.brivelor.cloud.image.ValidationUtils;

/**
 * A Kii Cloud capable topic.
 * 
 */
public class KiiTopic {
    Scope scope;
    String topicName;

    /**
     * App scope gives apps/<appId>/topics/<name>; a user or group scope inserts users/<id> or
     * groups/<id> before "topics". The result is then joined to the server URL.
     */
    String getUrl() {
        ValidationUtils.checkClientReady(false);
        String pathStr = null;
        if (scope == null) {
            pathStr = ValidationUtils.joinPath("apps", KiiApp.getAppId(), "topics", topicName);

        } else if (scope instanceof KiiUser) {
            KiiUser kiiUser = (KiiUser) scope;
            pathStr = ValidationUtils.joinPath("apps", KiiApp.getAppId(), "users",
                    kiiUser.getUserId(), "topics", topicName);

        } else if (scope instanceof KiiGroup) {
            KiiGroup kiiGroup = (KiiGroup) scope;
            pathStr = ValidationUtils.joinPath("apps", KiiApp.getAppId(), "groups",
                    kiiGroup.getGroupId(), "topics", topicName);
        }

        return ValidationUtils.joinPath(KiiApp.getServerUrl(), pathStr);
    }

    String getTopicName() {
        return topicName;
    }
}
