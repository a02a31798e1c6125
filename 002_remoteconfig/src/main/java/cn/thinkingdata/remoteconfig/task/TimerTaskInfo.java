/*
 * Identifies one scheduled fetch by app id and template code. isDebug is mutable and ignored by
 * equality, so list remove and contains treat debug and normal entries for the same template as
 * one task.
 */
package cn.thinkingdata.remoteconfig.task;

import android.text.TextUtils;

/**
 * 定时拉取配置任务实体
 */
public class TimerTaskInfo {

    public String appId;
    public String tempCode;

    public boolean isDebug;

    public TimerTaskInfo(String appId, String tempCode) {
        this.appId = appId;
        this.tempCode = tempCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TimerTaskInfo) {
            TimerTaskInfo item = (TimerTaskInfo) obj;
            //AppId 和 Code一样，则判断为相同
            return TextUtils.equals(appId, item.appId)
                    && TextUtils.equals(tempCode, item.tempCode);
        }
        return false;
    }
}
