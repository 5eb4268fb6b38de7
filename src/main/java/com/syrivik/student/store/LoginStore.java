/*
 * Handles login actions: getLoginData copies phone and password out of the builder's map into a
 * JSONObject and sends it through zdApi.userLogin. When the reply code equals STATE_SUCSSCE, it
 * saves the user info and sid in LoginPreferences, emits the change and shows the login_win
 * string. Otherwise it shows the server's error message, or the login_error string when the call
 * itself fails.
 */
package com.syrivik.student.store;

import com.syrivik.student.R;
import com.syrivik.student.action.LoginAction;
import com.syrivik.student.app.App;
import com.syrivik.student.base.Action;
import com.syrivik.student.base.Store;
import com.syrivik.student.utils.LoginPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录的store
 */
public class LoginStore extends Store {

    @Override
    public StoreChangeEvent changeEvent(String type) {
        return new LoginStoreEvent(type);
    }

    @Override
    public void onAction(Action action) {
        final String type = action.getType();
        switch (type) {
            case LoginAction.LOGIN_ACTION:
                getLoginData((LoginAction.LoginActionEntitry) action.getData(), type);
                break;
        }
    }

    /**
     * 用户登录
     */
    private void getLoginData(LoginAction.LoginActionEntitry data, String type) {
        // The builder's map uses the key phonenum while the request body uses phone, so the values
        // are copied into a new object rather than the map being sent as is.
        zdApi.userLogin(getParamsToJson(data.getLogin().get("phonenum"),data.getLogin().get("password")))
                .subscribe(result -> {
                    if(STATE_SUCSSCE.equals(result.getCode())){
                        // Both values are written before emitStoreChange is called, so a listener
                        // that reads LoginPreferences while handling the event finds the new info
                        // and sid.
                        LoginPreferences.putUserLogin(result.getResult().getInfo());
                        LoginPreferences.putToken(result.getResult().getSid());
                        emitStoreChange(type);
                        showToast(App.getContext().getResources().getString(R.string.login_win));
                    }else {
                        showToast(result.getError().getMessage());
                    }
                },e -> showToast(App.getContext().getResources().getString(R.string.login_error)));
    }

    /**
     * 将用户和密码转成JSONObject
     */
    private JSONObject getParamsToJson(String telNum,String password){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone",telNum);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    public class LoginStoreEvent extends StoreChangeEvent{
        public LoginStoreEvent(String type){
            super(type);
        }
    }
}
