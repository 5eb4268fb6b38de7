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
      case "get_one_to_one_class_action":
        // Reset before the request so the flag is true only after a successful response.
        isNetSucssce=false;
        zdApi.queryPersonalList(((OneToOneAction.OneToOneEntitry) action.getData()).getClassListParams())
                .subscribe(test -> {
              if (STATE_SUCSSCE.equals(test.getCode())) {
                // Cleared then refilled in place, so the list returned by getListdata always holds
                // only the latest result.
                listdata.clear();
                listdata.addAll(test.getResult());
                isNetSucssce=true;
              }else if (test.getCode()==32||test.getCode()==64||test.getCode()==128){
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
