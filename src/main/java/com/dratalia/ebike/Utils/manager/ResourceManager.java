/*
 * A process-wide list of Closeable objects that release closes in order and then empties.
 */
package com.dratalia.ebike.Utils.manager;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the map and phone-login pages hand it, and frees it when such a page closes.
 */
public class ResourceManager {
  private static final ResourceManager instance = new ResourceManager();
  private final List<Closeable> resources = new ArrayList<>();

  public static ResourceManager getInstance() {
    return instance;
  }

  public void release() {
    for (Closeable resource : resources) {
      try {
        resource.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    resources.clear();
  }
}
