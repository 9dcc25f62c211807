package com.log.utils;

/**
 * Keys for the default SharedPreferences. PRE_NOTI_COUNT is a prefix followed by a notification
 * id.
 */
public interface SettingConfig {

    // 푸쉬 배지 (읽지 않은 개수)
    String PRE_NOTI_COUNT = "pre_noti_count";
    String PRE_NOTI_BADGE_COUNT = "badge_count";
    String PRE_NOTI_SOUND = "not_sound";
    String PRE_NOTI_WINDOW = "noti_window";

    String PRE_BASE_URL = "base_url";

    // 푸쉬 소리
    String PRE_SOUND_NAME = "pre_sound_name";

}
