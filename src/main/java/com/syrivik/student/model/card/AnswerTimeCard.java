/*
 * Plain data holder with one URL and one integer time value, each with a getter and setter;
 * timeLong starts at 0.
 */
package com.syrivik.student.model.card;

public class AnswerTimeCard {

  /**url : string, //答疑时效url
   * timeLong : number //答疑剩余时间*/

  private int timeLong;
  private String url;

  public int getTimeLong() {
    return timeLong;
  }

  public void setTimeLong(int timeLong) {
    this.timeLong = timeLong;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }


}
