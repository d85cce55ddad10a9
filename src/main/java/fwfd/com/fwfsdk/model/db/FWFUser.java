/*
 * Holder of the user's identity. The scalar fields have getters but no setters here. custom and
 * attributes start empty and the getters return the live maps, so callers add entries by changing
 * what they get back.
 */
package fwfd.com.fwfsdk.model.db;

import java.util.HashMap;

/**
 * The user the flags are evaluated for; its attributes travel with a single-feature request.
 */
public class FWFUser {
  private String userId;
  private String email;
  private String googleClientId;
  private HashMap<String, String> custom = new HashMap<>();
  private HashMap<String, String> attributes = new HashMap<>();

  public String getUserId() {
    return userId;
  }

  public String getEmail() {
    return email;
  }

  public String getGoogleClientId() {
    return googleClientId;
  }

  public HashMap<String, String> getCustom() {
    return custom;
  }

  public HashMap<String, String> getAttributes() {
    return attributes;
  }
}
