/*
 * Handles callbacks from the GT push SDK. Each transmitted message is acknowledged to the SDK
 * first. Its payload bytes are then decoded to a string, parsed as JSON into PushPayload and, when
 * an alert body is present, wrapped in an AlarmMessageInfo for the shared AlarmMessageDispatcher.
 * The client id is stored in PushTokenManager under 0 and the online state in the static
 * PushTokenManager.gtOnline. Command results are routed by action code to the set-tag or feedback
 * handlers, which only report what they received, and the notification arrival and click callbacks
 * dispatch nothing.
 */
package com.taltalia.eye.push.getui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.qing.mvpart.util.l;
import com.taltalia.eye.push.entity.AlarmMessageInfo;
import com.taltalia.eye.pushcenter.AlarmMessageDispatcher;
import com.taltalia.eye.pushcenter.PushTokenManager;

public class GTPushMessageService extends GTIntentService {

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {
        l.v("Push_GT",
                "onNotificationMessageArrived: taskId = " + message.getTaskId() + " messageId = " + message.getMessageId()
                        + " title = " + message.getTitle() + " content = " + message.getContent());
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage message) {
        l.v("Push_GT",
                "onNotificationMessageClicked: taskId = " + message.getTaskId() + " messageId = " + message.getMessageId()
                        + " title = " + message.getTitle() + " content = " + message.getContent());
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        l.v("Push_GT", "onReceiveClientId -> " + "clientId = " + clientId);
        // Using 0 keeps this client id apart from the FCM token stored under 1; a new client id
        // replaces the old one.
        PushTokenManager.getInstance().setPushToken(0, clientId);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        l.k("Push_GT", "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid
                + "\npkg = " + pkg + "\ncid = " + cid);

        // Sent before the payload is checked, so every transmitted message is acknowledged,
        // including ones with no payload or a rejected payload; the boolean result is used only in
        // the debug line below.
        boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        Log.d("Push_GT", "call sendFeedbackMessage = " + (result ? "SUCCESS" : "FAILED"));

        if (payload == null) {
            l.n("Push_GT", "receiver payload = null");
        } else {
            // new String(byte[]) decodes with the platform default charset.
            String data = new String(payload);
            l.k("Push_GT", "receiver payload = " + data);

            if (!TextUtils.isEmpty(data)) {
                // Dispatch happens only when the payload, aps, aps.alert and a non-empty alert
                // body all exist; for example {"aps":{"alert":{"body":"x"}}} passes, while a
                // payload without alert skips the dispatch.
                PushPayload pushPayload = JSON.parseObject(data, PushPayload.class);
                if (null != pushPayload && null != pushPayload.aps && null != pushPayload.aps.alert
                        && !TextUtils.isEmpty(pushPayload.aps.alert.body)) {
                    AlarmMessageDispatcher.getInstance().handleAlarmMessage(new AlarmMessageInfo(pushPayload));
                    // Returning here means the lines below run only for payloads that fail the
                    // check.
                    return;
                }
                l.n("Push_GT", "receive alarmMessage has error!");
            }
        }

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        l.v("Push_GT", "onReceiveOnlineState -> " + (online ? "online" : "offline"));
        // Written to a static field, so it keeps whichever state was reported last.
        PushTokenManager.gtOnline = online;
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        l.v("Push_GT", "onReceiveCommandResult -> " + cmdMessage);
        int action = cmdMessage.getAction();

        // The cast matches the action code: 10009 goes to set-tag handling and 10006 to feedback
        // handling, and any other action is not handled further.
        if (action == 10009) {
            handleSetTagResult((SetTagCmdMessage) cmdMessage);
        } else if (action == 10006) {
            handleFeedbackResult((FeedbackCmdMessage) cmdMessage);
        }
    }

    /**
     * 处理反馈消息
     *
     * @param cmdMessage 反馈命令信息
     */
    private void handleFeedbackResult(FeedbackCmdMessage cmdMessage) {
        String appid = cmdMessage.getAppid();
        String taskid = cmdMessage.getTaskId();
        String actionid = cmdMessage.getActionId();
        String result = cmdMessage.getResult();
        long timestamp = cmdMessage.getTimeStamp();
        String cid = cmdMessage.getClientId();

        l.k("Push_GT", "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = "
                + result + "\ncid = " + cid + "\ntimestamp = " + timestamp);
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        l.k("Push_GT", "onReceiveServicePid -> " + pid);
    }

    /**
     * 处理设置标签结果
     * @param cmdMessage 设置标签命令信息
     */
    private void handleSetTagResult(SetTagCmdMessage cmdMessage) {
        String sn = cmdMessage.getSn();
        String code = cmdMessage.getCode();

        int codeInt = Integer.valueOf(code);
        String text;
        // Maps each known set-tag result code to a readable text that is used only in the final
        // line; 0 is the only success code.
        switch (codeInt) {
            case 0:
                text = "设置标签成功";
                break;
            case 20001:
                text = "设置标签失败, tag数量过大, 最大不能超过200个";
                break;
            case 20002:
                text = "设置标签失败, 频率过快, 两次间隔应大于1s且一天只能成功调用一次";
                break;
            case 20003:
                text = "设置标签失败, 标签重复";
                break;
            case 20004:
                text = "设置标签失败, 服务未初始化成功";
                break;
            case 20005:
                text = "设置标签失败, 未知异常";
                break;
            case 20006:
                text = "设置标签失败, tag 为空";
                break;
            case 20008:
                text = "还未登陆成功";
                break;
            case 20009:
                text = "该应用已经在黑名单中,请联系售后支持!";
                break;
            case 20010:
                text = "已存 tag 超过限制";
                break;
            default:
                // Unknown codes share the 20005 text, so the raw code printed alongside is what
                // tells them apart.
                text = "设置标签失败, 未知异常";
                break;
        }

        l.k("Push_GT", "setTagResult  sn = " + sn + ", code = " + code + ", text = " + text);
    }

}
