/*
 * Holds one push notification as a Serializable bean that Gson reads from and writes to JSON. The
 * fields cover title, body, label, type, deep link, badge, receive time, image and sound.
 * getPushData takes the pending push JSON saved in the app preferences, clears it and parses it,
 * so a stored push is handed out once. linkLoad uses inAppLink to choose between loading the deep
 * link in a given WebView and handing it to another app through an ACTION_VIEW intent.
 */
package com.elmetec.v1.nbkorea.data;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.app.NbApplication;

import java.io.Serializable;

public class PushMessageData implements Serializable {
  /// 푸시메세지를 수신하는 앱타이틀
  private String appTitle;
  /// 푸시 메세지 ID
  private String msgTag;
  private int img;
  /// 제목
  private String title;
  /// 본문
  private String message;
  /// 푸시라벨
  private String labelCode;
  /// 푸시유형
  private String code;
  /// 딥링크데이터
  private String weblink;
  /// 배지번호
  private int badge;
  /// 수신시간
  private long time;
  // 웹뷰에서 오픈여부
  private String inApp = "Y";
  // 이미지 url
  private String imgUrl;
  // 사운드
  private String sound;

  /**
   * Returns null when no JSON is stored. A second call for the same push returns null, because the
   * stored copy is emptied on the first.
   */
  public static PushMessageData getPushData() {
    NbApplication app = NbApplication.getInstance();
    String jsonStr = app.getPreferences().getPushJson();
    PushMessageData data = null;

    if(!TextUtils.isEmpty(jsonStr)) {
      // Cleared before parsing, so even if fromJson throws, later calls see an empty string and
      // return null.
      app.getPreferences().setPushJson("");
      data = new Gson().fromJson(jsonStr, PushMessageData.class);
      long time = data.getTime();
    }

    return data;
  }

  public String getAppTitle() {
    return appTitle;
  }

  public int getBadge() {
    return badge;
  }

  public String getCode() {
    return code;
  }

  public int getImg() {
    return img;
  }

  public String getImgUrl() {
    return imgUrl;
  }

  public String getInApp() {
    return inApp;
  }

  public String getLabelCode() {
    return labelCode;
  }

  public String getMessage() {
    return message;
  }

  public String getMsgTag() {
    return msgTag;
  }

  public String getSound() {
    return sound;
  }

  public long getTime() {
    return time;
  }

  public String getTitle() {
    return title;
  }

  public String getWebLink() {
    return weblink;
  }

  /**
   * True only when the link is http or https, its host equals UrlConfig's mobile host name, and
   * inApp is exactly "Y". For example, an https link on the mobile host with inApp "Y" gives true.
   * The same link with inApp "N", or any link with another scheme or host, gives false.
   */
  public boolean inAppLink() {
    String inApp = getInApp();

    try {
      Uri uri = Uri.parse(weblink);
      String scheme = uri.getScheme();
      String host = uri.getHost();

      if ((scheme.equals("http") || scheme.equals("https")) && host != null && host.equals(UrlConfig.getMobileHostName()) && inApp.equals("Y")) {
        return true;
      }
    } catch (NullPointerException ne) {
      ne.printStackTrace();
    }
    return false;
  }

  /**
   * Does nothing when there is no link. In-app links replace the WebView's page. Any other link is
   * opened through an ACTION_VIEW intent, after first loading the mobile home page if the WebView
   * has no URL yet, so the WebView then holds that page instead of none.
   */
  public void linkLoad(WebView webView) {
    String link = getWebLink();

    if (link != null) {
      if (inAppLink()) {
        webView.loadUrl(link);
      } else {
        if (webView.getUrl() == null) {
          webView.loadUrl(UrlConfig.getMobileHost());
        }

        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
          webView.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ae) {
          ae.printStackTrace();
        }
      }
    }
  }

  public void setAppTitle(String appTitle) {
    this.appTitle = appTitle;
  }

  public void setBadge(int badge) {
    this.badge = badge;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setImg(int img) {
    this.img = img;
  }

  public void setImgUrl(String imgUrl) {
    this.imgUrl = imgUrl;
  }

  public void setInApp(String inApp) {
    this.inApp = inApp;
  }

  public void setLabelCode(String labelCode) {
    this.labelCode = labelCode;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setMsgTag(String msgTag) {
    this.msgTag = msgTag;
  }

  public void setSound(String sound) {
    this.sound = sound;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setWeblink(String weblink) {
    this.weblink = weblink;
  }

  @Override
  public String toString() {
    // Renders all non-transient fields as Gson JSON, the same format that getPushData parses.
    return new Gson().toJson(this);
  }
}
