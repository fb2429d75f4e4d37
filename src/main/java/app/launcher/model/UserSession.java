/*
 * Mutable session state filled by AuthManager: the device tag id, a server expiry compared with
 * currentTimeMillis, and the session's user.
 */
package app.launcher.model;

import zuga.com.bainu.ad.sdk.bean.User;

public class UserSession
{
  public String tagId;
  public long expireTime;

  public User user;
}
