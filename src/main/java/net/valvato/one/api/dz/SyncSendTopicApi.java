/*
 * Reuses SyncRegisterApi's parsing into SyncRegisterModel, replacing only the command with
 * SYNC_TO_PC after the parent constructor has set its own.
 */
package net.valvato.one.api.dz;

/**
 * @Description ():推送主题接口
 */
public class SyncSendTopicApi  extends SyncRegisterApi {

    public SyncSendTopicApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = SYNC_TO_PC;
    }
}
