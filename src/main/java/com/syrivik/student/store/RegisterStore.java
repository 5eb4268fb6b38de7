/*
 * Handles registration by posting the builder's JSONObject through zdApi.userRegister. Unlike the
 * other stores, it emits a change for every reply and records success in the isNetSucssce flag, so
 * listeners must check that flag; an error in the call shows a toast and emits nothing.
 */
package com.syrivik.student.store;

import com.syrivik.student.action.RegisterAction;
import com.syrivik.student.base.Action;
import com.syrivik.student.base.Store;

/**
 * 用户注册的store
 */

public class RegisterStore extends Store {
    @Override
    public StoreChangeEvent changeEvent(String type) {
        return new RegisterStoreEvent(type);
    }

    @Override
    public void onAction(Action action) {
        final String type = action.getType();
        switch (type) {
            case RegisterAction.REGISTER_ACTION:

                // Reset before each request, so a reply with any other code leaves it false
                // instead of keeping true from an earlier success.
                isNetSucssce = false;
                zdApi.userRegister(((RegisterAction.RegisterActionEntitry) action.getData()).getRegisterData()).subscribe(result -> {
                    if(STATE_SUCSSCE.equals(result.getCode())){
                        isNetSucssce = true;
                    }
                    emitStoreChange(type);
                },e -> showToast("注册失败"));
                break;
        }
    }

    public class RegisterStoreEvent extends Store.StoreChangeEvent{

        public RegisterStoreEvent(String type) {
            super(type);
        }
    }
}
