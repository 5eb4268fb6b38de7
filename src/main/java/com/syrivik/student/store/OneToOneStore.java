/*
 * Store that handles one action type by querying a personal list from the API and caching the
 * entries. On success it replaces the cache and sets isNetSucssce. Codes 32, 64 and 128 clear the
 * saved login, and any other code shows a toast. A change event fires when the request completes
 * or fails, and listeners then read getListdata.
 */
package com.syrivik.student.store;

import com.syrivik.student.action.OneToOneAction;
import com.syrivik.student.base.Action;
import com.syrivik.student.base.Store;
import com.syrivik.student.model.OneToOneResult;
import com.syrivik.student.utils.LoginPreferences;

import java.util.ArrayList;
import java.util.List;

public class OneToOneStore extends Store {

  private List<OneToOneResult.ResultBean> listdata=new ArrayList<>();

  @Override public StoreChangeEvent changeEvent(String type) {
    return new OneToOneStoreEvent(type);
  }

  @Override public void onAction(Action action) {
    String type = action.getType();
    switch (type) {
      case OneToOneAction.GET_CLASS_DATA:
        // Reset before the request, so a listener checking the flag after the event sees true only
        // if this request succeeded.
        isNetSucssce=false;
        zdApi.queryPersonalList(((OneToOneAction.OneToOneEntitry) action.getData()).getClassListParams())
                .subscribe(result -> {
              if (STATE_SUCSSCE.equals(result.getCode())) {
                // Cleared before adding, so repeated loads replace the entries rather than append
                // to them.
                listdata.clear();
                listdata.addAll(result.getResult());
                isNetSucssce=true;
              }else if (result.getCode()==32||result.getCode()==64||result.getCode()==128){
                LoginPreferences.clearLoginInfo();
              } else {
                showToast("请求数据失败");
              }
            }, throwable -> emitStoreChange(type),()-> emitStoreChange(type));
        break;
    }
  }

  public class OneToOneStoreEvent extends StoreChangeEvent{

    public OneToOneStoreEvent(String type) {
      super(type);

    }
  }

  public List<OneToOneResult.ResultBean> getListdata() {
    return listdata;
  }
}
