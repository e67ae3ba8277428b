/*
 * Lets the ad page set the user's age and gender, passing only valid values to the host as string
 * fields and silently dropping the rest.
 */
package app.mraid.bridge;

import android.webkit.JavascriptInterface;

import ad.banner.AdBridgeHost;

public class UserInfoBridge {
  public enum UserField {
    GENDER("gender"),
    AGE("age");

    final String fieldName;
    UserField(String name) {
      fieldName = name;
    }

    public String getName() {
      return fieldName;
    }

  }

  private AdBridgeHost host;

  public UserInfoBridge(AdBridgeHost host) {
    this.host = host;
  }

  /**
   * Inclusive range, so 1 and 130 pass and 0 is rejected.
   */
  private boolean isValidAge(int age) {
    return 1 <= age && age <= 130;
  }

  /**
   * Exact, case-sensitive match, so "Male" is rejected.
   */
  private boolean isValidGender(String gender) {
    return gender.equals("male") || gender.equals("female");
  }

  @JavascriptInterface
  public void setAge(int age) {
    if (isValidAge(age)) {
      host.setUserField(UserField.AGE.getName(), Integer.toString(age));
    }
  }

  @JavascriptInterface
  public void setGender(String gender) {
    if (isValidGender(gender)) {
      host.setUserField(UserField.GENDER.getName(), gender);
    }
  }
}
