/*
 * Response wrapper pairing the inherited Result fields with one UserInfos payload.
 */
package com.syrivik.student.model.UerLogin;

import com.syrivik.student.model.Result;

public class UserResult extends Result {
  private UserInfos result;

  public UserInfos getResult() {
    return result;
  }

  public void setResult(UserInfos result) {
    this.result = result;
  }

}
